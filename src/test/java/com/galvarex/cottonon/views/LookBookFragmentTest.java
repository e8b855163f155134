/*
 * Robolectric tests that push a LookBookFragment for a content module onto the signed-in canvas's
 * navigation tab and then inspect its view tree, in which child 0 is a ViewPager of looks and
 * child 1 is a row of page dots. setUp must log in and start the canvas before any test runs,
 * because the tab comes from that activity. open pushes the fragment, lets it settle and returns
 * the top fragment's view group. shown and look then locate the visible page inside the pager.
 */
package com.galvarex.cottonon.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvarex.cottonon.App;
import com.galvarex.cottonon.CanvasActivity;
import com.galvarex.cottonon.CanvasActivityTest;
import com.galvarex.cottonon.NavigationFragment;
import com.galvarex.cottonon.R;
import com.galvarex.cottonon.TestSupport;
import com.galvarex.cottonon.ViewFragment;
import com.galvarex.cottonon.model.ContentItemList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LookBookFragmentTest {
    private CanvasActivity activity;
    private NavigationFragment tab;

    @Before
    public void setUp() {
        // Logging in comes first so the canvas starts signed in.
        CanvasActivityTest.logIn();
        activity = CanvasActivityTest.startCanvas();
        tab = CanvasActivityTest.tab(activity);
    }

    /** Pushes the module's LookBookFragment on the tab; its view (pager, then dots). */
    private ViewGroup open(String moduleID) {
        tab.pushViewFragment((ViewFragment) LookBookFragment.newInstance(ContentItemList.getModuleByID(moduleID), 0));
        TestSupport.idleFor(500);
        // The fragment just pushed is the last one in the tab's list, so its view group is the
        // lookbook's.
        return tab.getViewFragments().get(tab.getViewFragments().size() - 1).getViewGroup();
    }

    /** The page the pager shows. */
    private static View shown(ViewPager pager) {
        // ViewPager keeps neighbouring pages laid out as children too, so child order does not
        // tell which one shows. The visible page is the one whose left edge equals the pager's
        // scroll offset. For example, after setCurrentItem(1, false) on a pager of width w,
        // scrollX is w and the second page's left is w.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getScrollX())
                return pager.getChildAt(i);
        // Failing here stops a test from reading an off-screen page by mistake.
        throw new AssertionError("no page shown");
    }

    /** A look's page (a scroll view) holds image, name, description, then the products. */
    private static ViewGroup look(ViewPager pager) {
        // Child 0 of the page's scroll view is the column that holds the look's rows.
        return (ViewGroup) ((ViewGroup) shown(pager)).getChildAt(0);
    }

    private static String text(View row) {
        // Only product rows are LookBookCells, so this cast fails if it is given the image or a
        // text row.
        return ((LookBookCell) row).getTextLabel().getText().toString();
    }

    @Test
    public void lookbookPagesDotsAndProducts() {
        ViewGroup view = open("108");
        ViewPager pager = (ViewPager) view.getChildAt(0);
        ViewGroup dots = (ViewGroup) view.getChildAt(1);
        // The dots row has one dot per page, and the first dot is selected on open.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, dots.getChildCount());
        assertTrue(dots.getChildAt(0).isSelected());

        ViewGroup look = look(pager);
        ThumbButton image = (ThumbButton) look.getChildAt(0);
        // This polls until a bitmap 48 pixels wide is set, so a bitmap of any other size does not
        // pass.
        TestSupport.waitFor("look image", () -> image.getImageView().getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getImageView().getDrawable()).getBitmap().getWidth() == 48);
        assertEquals("Look 1", ((TextView) look.getChildAt(1)).getText().toString());
        assertEquals("Denim on denim.", ((TextView) look.getChildAt(2)).getText().toString());
        // The cell text joins the product name and its price with two spaces.
        assertEquals("Denim Jacket  $49.95", text(look.getChildAt(3)));
        assertEquals("Skinny Jean  $39.95", text(look.getChildAt(4)));
        // A product's label shows as the drawable it names; a product without one shows none.
        assertEquals(R.drawable.new_in, shadowOf(((LookBookCell) look.getChildAt(3)).getStatusImageView().getDrawable()).getCreatedFromResId());
        assertNull(((LookBookCell) look.getChildAt(4)).getStatusImageView().getDrawable());

        // An external product link goes to the browser, an internal one to a web view on the stack.
        look.getChildAt(3).performClick();
        // The click starts an activity; getNextStartedActivity takes that intent, whose data is
        // the product's address.
        assertEquals("http://shop.example/denim-jacket", shadowOf((Application) App.CONTEXT).getNextStartedActivity().getDataString());
        look.getChildAt(4).performClick();
        TestSupport.idleFor(500);
        // Three fragments are now on the stack: the tab's first one, the lookbook and the new web
        // view.
        assertEquals(3, tab.getViewFragments().size());
        assertEquals(TestSupport.SERVER.getBaseUrl() + "/files/pages/newin.html", ((WebViewFragment) tab.getViewFragments().get(2)).requestURL);
        // Going back pops the web view, so the pager checks below run against the lookbook again.
        activity.onBackPressed();
        TestSupport.idleFor(500);

        // Passing false skips the smooth scroll, so a 100 ms idle is enough for the pages and dots
        // to update.
        pager.setCurrentItem(1, false);
        TestSupport.idleFor(100);
        assertTrue(dots.getChildAt(1).isSelected());
        assertFalse(dots.getChildAt(0).isSelected());
        // Row 3 of the second look is its first product.
        assertEquals("Cable Knit  $34.95", text(look(pager).getChildAt(3)));
    }

    @Test
    public void galleryPagesShowImagesAndAnimateGifs() {
        ViewPager pager = (ViewPager) open("106").getChildAt(0);
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1, false);
        TestSupport.idleFor(100);
        // Gallery pages are ThumbButtons themselves rather than scroll views, so shown is cast
        // directly.
        ThumbButton gif = (ThumbButton) shown(pager);
        TestSupport.waitFor("gif", () -> gif.getImageView().getDrawable() instanceof AnimationDrawable);
        assertTrue(((AnimationDrawable) gif.getImageView().getDrawable()).isRunning());
    }
}
