/*
 * Robolectric tests drive the Play tab of CanvasActivity from start to finish, covering AR
 * tracking, link following, photo capture with labels, flash and camera flip, in-app web links, a
 * capture tap before AR is ready, and location locks on the overlay. Most tests call openPlayTab
 * first: it logs in, builds the activity, clicks the third tab-bar child and waits for the camera
 * and the AR download before touching any views. setUp clears CameraDevice targets and
 * deinitialises Vuforia so tracking state does not carry from one test to the next, and tearDown
 * destroys whichever controller the test built. The helpers find views under the tab's first view
 * fragment, either by class or by the drawable resource an ImageView was created from.
 */
package com.galvarex.cottonon.play;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ClipDrawable;
import android.hardware.Camera;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.galvarex.cottonon.App;
import com.galvarex.cottonon.CanvasActivity;
import com.galvarex.cottonon.NavigationFragment;
import com.galvarex.cottonon.R;
import com.galvarex.cottonon.TestSupport;
import com.galvarex.cottonon.CanvasActivityTest;
import com.galvarex.cottonon.handy.Archiver;
import com.galvarex.cottonon.model.ARContent;
import com.galvarex.cottonon.model.ContentItemList;
import com.galvarex.cottonon.views.ConceptualFragment;
import com.galvarex.cottonon.views.NestableImageView;
import com.galvarex.cottonon.views.SelectableImageView;
import com.galvarex.cottonon.views.WebViewFragment;
import com.qualcomm.vuforia.CameraDevice;
import com.qualcomm.vuforia.Vuforia;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlayFragmentTest {
    /**
     * Set by openPlayTab, or directly in captureBeforeArIsReadyDoesNothing; stays null if a test
     * fails before building the activity, which is why tearDown checks it.
     */
    private ActivityController<CanvasActivity> controller;
    private CanvasActivity activity;
    private NavigationFragment play;
    private ViewGroup root;

    @Before
    public void setUp() {
        CameraDevice.clearTargets();
        Vuforia.deinit();
        CanvasActivityTest.logIn();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
    }

    @Test
    public void playTabTracksTargetsAndFollowsTheirLinks() {
        openPlayTab();
        // The first-time guideline covers the screen once.
        View guideline = root.getChildAt(root.getChildCount() - 1);
        assertEquals(R.drawable.play_guideline, shadowOf(guideline.getBackground()).getCreatedFromResId());
        // The preference flag is what limits the guideline to the first time the tab opens.
        assertTrue(App.getSharedPreferences().getBoolean("PlayGuidelineShown", false));
        guideline.performClick();
        // Clicking the guideline detaches it from the hierarchy, not just hides it.
        assertNull(guideline.getParent());

        // The AR content came down with its progress shown to the end.
        assertTrue(new File(Archiver.getArchivePath() + "summer_poster_media.png").exists());
        // The view with this id holds the progress bar as its second child; openPlayTab has
        // already waited for that view to go GONE, so the bar shows the finished download.
        ProgressBar progress = (ProgressBar) ((ViewGroup) activity.findViewById(654321)).getChildAt(1);
        assertEquals(100, progress.getProgress());
        assertTrue(progress.getProgressDrawable() instanceof ClipDrawable);
        // A ProgressBar maps progress to drawable level as progress / max * 10000, so progress 100
        // of a max of 100 gives the full ClipDrawable level of 10000.
        assertEquals(10000, progress.getProgressDrawable().getLevel());

        // The archive's data set knows the poster: seeing it drops the chrome.
        CameraDevice.showTarget("summer_poster");
        TestSupport.idleFor(500);
        // A negative translationY means the tab bar has slid up out of view.
        assertTrue(activity.getTabBar().getTranslationY() < 0);

        // Tapping the poster follows its link, app://view/Shop.
        tapArView();
        // The tab's fragment stack grows from the AR screen alone to two entries.
        assertEquals(2, play.getViewFragments().size());
        assertTrue(play.getViewFragments().get(1) instanceof ConceptualFragment);
    }

    @Test
    public void emptyDataSetCaptureLabelSaveFlashAndFlip() {
        // Two cameras are registered so that the flip button has a front camera to switch to.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        Camera back = Camera.open(0);
        // The back camera reports the flash modes off and on, giving the flash button a torch to
        // toggle; releasing it afterwards leaves it free for the app to open.
        shadowOf(back.getParameters()).setSupportedFlashModes("off", "on");
        back.release();
        // Before its AR download lands the app tracks with the empty data set of that name in its assets.
        File dataSet = new File(Archiver.getArchivePath() + "ar_targets.xml");
        // Waiting until the file exists before deleting it keeps the delete from running ahead of
        // the write that creates it.
        TestSupport.waitFor("AR data set", dataSet::exists);
        dataSet.delete();
        openPlayTab();
        CameraDevice.showTarget("summer_poster");
        TestSupport.idleFor(500);
        // The translation stays at 0 (delta 0) because the empty data set recognises no targets,
        // so showing the poster leaves the chrome in place.
        assertEquals(0, activity.getTabBar().getTranslationY(), 0);

        // The flash button starts with its off icon, and one click turns the torch on.
        byImage(R.drawable.camera_flash_off).performClick();
        assertTrue(CameraDevice.getInstance().isFlashTorchOn());
        byImage(R.drawable.camera_flip).performClick();
        assertEquals(CameraDevice.CAMERA_DIRECTION.CAMERA_DIRECTION_FRONT, CameraDevice.getInstance().getCameraDirection());
        assertFalse(CameraDevice.getInstance().isFlashTorchOn());

        // Capture, put the first label on it, save it to the gallery.
        byImage(R.drawable.camera_button).performClick();
        TestSupport.idleFor(500);
        // A capture puts the frame into a NestableImageView under the root.
        NestableImageView captured = (NestableImageView) find(NestableImageView.class);
        assertNotNull(captured.getDrawable());
        byImage(R.drawable.camera_select_label).performClick();
        TestSupport.idleFor(500);
        // The first SelectableImageView in descendant order is the first label in the selector.
        find(SelectableImageView.class).performClick();
        // The chosen label is added as the captured image's last child.
        assertNotNull(((ImageView) captured.getChildAt(captured.getChildCount() - 1)).getDrawable());
        byImage(R.drawable.camera_overlay_save).performClick();
        // Saving inserts into MediaStore's external images; the test checks only the first insert.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri());
        AlertDialog saved = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Image saved", shadowOf(saved).getTitle());
        saved.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestSupport.idleFor(500);
        // The dialog's neutral button dismisses it, and after that the capture view has no
        // drawable.
        assertNull(captured.getDrawable());
    }

    @Test
    public void targetWithInAppWebLinkOpensAWebView() {
        // Module 301's link is replaced before the tab opens, so the tap on the poster uses this
        // test-server page.
        String link = TestSupport.SERVER.getBaseUrl() + "/files/pages/summer.html";
        ((ARContent) ContentItemList.getModuleByID("301").moduleData).link = link;
        openPlayTab();
        CameraDevice.showTarget("summer_poster");
        TestSupport.idleFor(500);
        tapArView();
        WebView web = ((WebViewFragment) play.getViewFragments().get(1)).getView().findViewById(R.id.web_view);
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void captureBeforeArIsReadyDoesNothing() {
        // Holding the stand-in SDK's lock keeps AR initialising until the tap is done.
        synchronized (Vuforia.class) {
            // Building and clicking inside the lock means the capture button still shows its
            // loading image when it is tapped.
            controller = Robolectric.buildActivity(CanvasActivity.class).setup();
            activity = controller.get();
            ((ViewGroup) activity.findViewById(R.id.tab_bar)).getChildAt(2).performClick();
            TestSupport.idleFor(200);
            root = ((NavigationFragment) activity.getCurrentTabFragment()).getViewFragments().get(0).getViewGroup();
            byImage(R.drawable.camera_button_loading).performClick();
        }
        // No NestableImageView exists, so the tap made no capture.
        assertTrue(TestSupport.descendants(root).stream().noneMatch(v -> v instanceof NestableImageView));
    }

    @Test
    public void overlayLockChangeRebuildsTheOneLabelSelector() {
        // The maps are copied into HashMap and ArrayList because Map.of and List.of return
        // immutable collections; the control asks to lock, with "inside" true at Melbourne's
        // coordinates.
        HashMap<String, Object> nearMelbourne = new HashMap<>(Map.of("action", "lock", "lat", "-37.8136", "lng", "144.9631", "inside", true));
        ContentItemList.getModuleByID("401").locationControls = new ArrayList<>(List.of(nearMelbourne));
        openPlayTab();
        byImage(R.drawable.camera_select_label).performClick();
        TestSupport.idleFor(500);
        // A fix far from the control unlocks the overlay, and the open selector is rebuilt.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(TestSupport.fix(-33.8688, 151.2093));
        TestSupport.idleFor(1000);
        // Exactly one HorizontalScrollView exists, which means the selector was rebuilt in place
        // rather than a second one added.
        assertEquals(1, TestSupport.descendants(root).stream().filter(v -> v instanceof HorizontalScrollView).count());
    }

    /**
     * The AR view is the root's first child; only an ACTION_DOWN at its centre is sent, and the
     * 500 ms idle lets the resulting navigation settle.
     */
    private void tapArView() {
        View arView = root.getChildAt(0);
        long now = SystemClock.uptimeMillis();
        arView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, arView.getWidth() / 2f, arView.getHeight() / 2f, 0));
        TestSupport.idleFor(500);
    }

    /**
     * The third tab-bar child is Play. The waits run in order: first the camera reports started,
     * then the view with id 654321 turns GONE once the AR content is in.
     */
    private void openPlayTab() {
        controller = Robolectric.buildActivity(CanvasActivity.class).setup();
        activity = controller.get();
        ((ViewGroup) activity.findViewById(R.id.tab_bar)).getChildAt(2).performClick();
        play = (NavigationFragment) activity.getCurrentTabFragment();
        root = play.getViewFragments().get(0).getViewGroup();
        TestSupport.waitFor("camera", () -> CameraDevice.getInstance().isStarted());
        TestSupport.waitFor("AR content", () -> activity.findViewById(654321).getVisibility() == View.GONE);
        TestSupport.idleFor(400);
    }

    /**
     * Registers a camera with Robolectric's ShadowCamera under the given id, facing the given way.
     */
    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * Returns the first descendant of the given type and fails the test with an AssertionError if
     * there is none.
     */
    private View find(Class<?> type) {
        for (View v : TestSupport.descendants(root)) if (type.isInstance(v)) return v;
        throw new AssertionError("no " + type);
    }

    /**
     * Matches an ImageView by the resource id its drawable was created from; ImageViews without a
     * drawable are skipped, and the first match wins.
     */
    private ImageView byImage(int drawable) {
        for (View v : TestSupport.descendants(root))
            if (v instanceof ImageView && ((ImageView) v).getDrawable() != null && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == drawable) return (ImageView) v;
        throw new AssertionError("no image " + drawable);
    }
}
