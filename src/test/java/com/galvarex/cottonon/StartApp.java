/*
 * Runs the app rather than asserting anything. It starts the launcher activity against the backend
 * replacement, waits for the config, and dumps the screen as an indented list of views and a PNG
 * under target. With the start.signup system property set, it also fills in and submits the
 * sign-up form. It then starts the canvas from the intent the login activity fired and dumps that
 * screen too.
 */
package com.galvarex.cottonon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvarex.cottonon.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): App, then the manifest's launcher activity, against the backend
 * replacement; prints what the screen holds and saves a screenshot under target/. With
 * -Dstart.signup=true it goes on through the sign-up form to the canvas.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        TestSupport.pointAtBackend();
        Intent launch = App.CONTEXT.getPackageManager().getLaunchIntentForPackage(App.CONTEXT.getPackageName());
        Activity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        // An authUrl appearing in shared preferences is taken as the sign that the config has been
        // downloaded and stored.
        TestSupport.waitFor("the config", () -> App.getSharedPreferences().getString("authUrl", null) != null);
        TestSupport.idleFor(1500);
        show(activity, "login");

        if (Boolean.getBoolean("start.signup")) {
            activity.findViewById(R.id.signup_button).performClick();
            TestSupport.idleFor(1000);
            ((TextView) activity.findViewById(R.id.first_text_field)).setText("Alex");
            ((TextView) activity.findViewById(R.id.last_text_field)).setText("Sample");
            ((TextView) activity.findViewById(R.id.email_text_field)).setText("alex@example.com");
            Spinner country = (Spinner) activity.findViewById(R.id.country_text_field);
            // Finds Australia by matching the spinner's item values, so the order of the country
            // list does not matter.
            for (int i = 0; i < country.getCount(); i++) {
                if ("Australia".equals(country.getItemAtPosition(i)))
                    country.setSelection(i);
            }
            ((android.widget.CheckBox) activity.findViewById(R.id.privacy_accept_button)).setChecked(true);
            TestSupport.idleFor(500);
            show(activity, "signup");
            activity.findViewById(R.id.activate_button).performClick();

            final Activity login = activity;
            // Robolectric does not launch started activities, so the canvas is built by hand from
            // the intent the login activity started.
            TestSupport.waitFor("the canvas", () -> shadowOf(login).peekNextStartedActivity() != null);
            activity = Robolectric.buildActivity(CanvasActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
            TestSupport.idleFor(3000);
            show(activity, "canvas");
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== Screen: " + activity.getClass().getSimpleName() + " (" + name + ")");
        print(root, "");

        // Bitmap.createBitmap rejects a zero width or height, so a root that has no size still
        // gets a 1 by 1 bitmap. The NATIVE graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshot-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screenshot: " + file.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // A view that is not visible is skipped along with everything under it.
        if (view.getVisibility() != View.VISIBLE)
            return;
        String id = "";
        try {
            // Only ids whose top byte is 0x7f, the app's own resource range, are named; framework
            // ids and small generated ids are skipped.
            if (view.getId() > 0 && (view.getId() >>> 24) == 0x7f) id = " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException madeInCode) {
            // An id that the code makes, such as a tab's holder, which can fall in the app's range.
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String alpha = view.getAlpha() < 1f ? " alpha=" + view.getAlpha() : "";
        // A view is printed only when it has an id, text or some transparency. Its children are
        // walked either way, indented two more spaces.
        if (!id.isEmpty() || !text.isEmpty() || !alpha.isEmpty())
            System.out.println(indent + view.getClass().getSimpleName() + id + text + alpha);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
