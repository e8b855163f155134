/*
 * Robolectric tests that start WebViewActivity with one extra ("module", "requestURL" or "html")
 * and read back, through ShadowWebView, what the fragment loaded into R.id.web_view. For modules,
 * the tests check four kinds: a direct URL load with config margins, a PDF wrapped in a document
 * viewer URL, HTML data loaded against the asset folder, and generated iframe markup for a video.
 * The web view client's shouldOverrideUrlLoading is called directly to see which links are handed
 * to the browser.
 */
package com.galvarex.cottonon.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvarex.cottonon.App;
import com.galvarex.cottonon.CanvasActivityTest;
import com.galvarex.cottonon.R;
import com.galvarex.cottonon.TestSupport;
import com.galvarex.cottonon.model.ContentItemList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {
    private String files;

    @Before
    public void setUp() {
        CanvasActivityTest.logIn();
        // The prefix ends in a slash, so file paths from the test server's data are appended as
        // they are.
        files = TestSupport.SERVER.getBaseUrl() + "/files/";
    }

    /** WebViewActivity, the fragment's own host, given the extras; its web view. */
    private static WebView show(String key, java.io.Serializable value) {
        Intent intent = new Intent(App.CONTEXT, WebViewActivity.class).putExtra(key, value);
        // setup() runs create, start and resume, so the fragment has already loaded its content
        // when the web view is returned.
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get().findViewById(R.id.web_view);
    }

    private static WebView showModule(String id) {
        return show("module", ContentItemList.getModuleByID(id));
    }

    @Test
    public void loadsEachKindOfModule() {
        // Single Image: its link, below the header offset and over the footer offset of the config.
        WebView image = showModule("103");
        assertEquals(files + "pages/summer.html", shadowOf(image).getLastLoadedUrl());
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) image.getLayoutParams();
        // The margins are in pixels, so the config's dp offsets are multiplied by density. For
        // example, at density 1.5 the 44 becomes 66. A delta of 1 absorbs rounding.
        assertEquals(44 * App.CONTEXT.getResources().getDisplayMetrics().density, margins.topMargin, 1);
        // A negative bottom margin extends the web view 20 dp beneath the footer.
        assertEquals(-20 * App.CONTEXT.getResources().getDisplayMetrics().density, margins.bottomMargin, 1);

        // A PDF module is not loaded directly; its address, URL-encoded, becomes the url parameter
        // of the Google Docs viewer.
        assertEquals("https://docs.google.com/gview?embedded=true&url="
                + android.net.Uri.encode(files + "docs/catalogue.pdf"), shadowOf(showModule("109")).getLastLoadedUrl());

        ShadowWebView.LoadDataWithBaseURL html = shadowOf(showModule("101")).getLastLoadDataWithBaseURL();
        // This base URL lets relative references in the HTML resolve against the app's assets.
        assertEquals("file:///android_asset/", html.baseUrl);
        assertTrue(html.data.contains("<h1>Welcome</h1>"));

        // Video: an iframe as wide as the screen (320 dp here), 640x360 scaled to it.
        String video = shadowOf(showModule("104")).getLastLoadData().data;
        // The iframe is scaled to the screen width: 320/640 is 0.5, so 360 becomes 180. Passing
        // the data as the message shows the markup if the check fails.
        assertTrue(video, video.contains("<iframe width='320' height='180' src='" + files + "video/denim_story.mp4'"));
    }

    @Test
    public void requestUrlOrHtmlArgumentsAndLinksLeavingTheApp() {
        WebView page = show("requestURL", files + "pages/event.html");
        assertEquals(files + "pages/event.html", shadowOf(page).getLastLoadedUrl());
        assertEquals("<p>Terms</p>", shadowOf(show("html", "<p>Terms</p>")).getLastLoadDataWithBaseURL().data);

        // A link in the page opens in the browser; a PDF stays in the web view.
        WebViewClient client = shadowOf(page).getWebViewClient();
        Application application = (Application) App.CONTEXT;
        // Returning true means the web view does not load the link itself; an activity is started
        // with that URL instead.
        assertTrue(client.shouldOverrideUrlLoading(page, "http://shop.example/"));
        assertEquals("http://shop.example/", shadowOf(application).getNextStartedActivity().getDataString());
        // Returning false keeps the PDF loading in place, and the null below confirms that no
        // intent was started.
        assertFalse(client.shouldOverrideUrlLoading(page, files + "docs/catalogue.pdf"));
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void webViewResumesWithTheScreen() {
        Intent intent = new Intent(App.CONTEXT, WebViewActivity.class).putExtra("html", "<p>Terms</p>");
        // The activity is taken through a full pause, stop and resume cycle so the test can check
        // that the fragment forwarded onResume to its WebView.
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, intent).setup().pause().stop().restart().start().resume().get();
        assertTrue(shadowOf((WebView) screen.findViewById(R.id.web_view)).wasOnResumeCalled());
    }
}
