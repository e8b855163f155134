/*
 * Shows web content inside a fragment, taken from a URL, a raw HTML string or a content module
 * whose type decides how the page is built and loaded. viewDidLoad picks the content once the
 * layout is inflated, and public fields set by the caller win over values in the fragment
 * arguments. An inner page client passes clicked links that don't end in .pdf to App.openURL,
 * shows a spinner while a page loads and reports the load time for module pages. Pause and resume
 * are passed through to the web view.
 */
package com.galvarex.cottonon.views;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.galvarex.cottonon.App;
import com.galvarex.cottonon.R;
import com.galvarex.cottonon.TrackFragment;
import com.galvarex.cottonon.ga.GATrackerHelper;
import com.galvarex.cottonon.handy.Device;
import com.galvarex.cottonon.handy.Size;
import com.galvarex.cottonon.model.ImageType;
import com.galvarex.cottonon.model.Module;
import com.galvarex.cottonon.model.VideoType;

import java.io.Serializable;
import java.util.Date;

public class WebViewFragment extends TrackFragment {

    public Module module;
    public String html, requestURL;

    /**
     * Created in viewDidLoad, so it stays null until then; the lifecycle callbacks below check for
     * that.
     */
    private WebView _webView;
    private ProgressBar _loadingView;
    /**
     * Milliseconds since the epoch, set when a page starts and when it finishes; their difference
     * is the reported load time.
     */
    private long _intervalStart, _intervalEnd;

    private class WebViewClient extends android.webkit.WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Returning true stops the web view from loading the URL itself, so only .pdf links
            // open in place.
            boolean shouldOverrideUrlLoading = false;
            if (!url.endsWith(".pdf")) {
                shouldOverrideUrlLoading = true;
                App.openURL(getActivity(), url);
            }
            return shouldOverrideUrlLoading;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Pages loaded with no module, and HTML modules, are not timed.
            if (module != null && module.type != Module.Type.HTML) {
                _intervalEnd = new Date().getTime();
                GATrackerHelper.sendTiming("Web View", _intervalEnd - _intervalStart, "Web Page", url);
            }
            _loadingView.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            _loadingView.setVisibility(View.VISIBLE);
            _intervalStart = new Date().getTime();
        }
    }

	/**
	 * Stores one serializable value under the given key, but viewDidLoad only reads the keys
	 * "requestURL", "html" and "module".
	 */
	public static Fragment newInstance(String key, Serializable value) {
		Fragment fragment = new WebViewFragment();

        Bundle args = new Bundle();
		args.putSerializable(key, value);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	protected void loadView() {
        ViewGroup view = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.webview_fragment, null);
        setViewGroup(view);
	}

	@Override
	public void viewDidLoad() {
		super.viewDidLoad();

        _webView = (WebView) this.getViewGroup().findViewById(R.id.web_view);
        WebSettings webSettings = _webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        _webView.setWebChromeClient(new WebChromeClient());
        _webView.setWebViewClient(new WebViewClient());

        _loadingView = (ProgressBar) this.getViewGroup().findViewById(R.id.loading_view);

        // Each value is read from the arguments only if the matching field is still null.
        if (getArguments() != null) {
            if (requestURL == null) {
                requestURL = getArguments().getString("requestURL");
            }
            if (html == null) {
                html = getArguments().getString("html");
            }
            if (module == null) {
                module = (Module) getArguments().getSerializable("module");
            }
        }

        // The order of checks sets the priority: the URL first, then the HTML string, then the
        // module.
        if (requestURL != null) {
            _webView.loadUrl(requestURL);
        }
        else if (html != null) {
            _webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
        }
        else {

            switch (module.type) {

                case IMAGE:
                case LINK: {
                    ImageType imageData = (ImageType)module.moduleData;

                    // The offsets are stored as strings that default to "0" and go through
                    // Device.toPixels. The bottom margin is negative, so the view reaches below
                    // its parent by the footer offset.
                    int headerOffset = Integer.parseInt(App.getSharedPreferences().getString("webViewHeaderOffset", "0"));
                    int footerOffset = Integer.parseInt(App.getSharedPreferences().getString("webViewFooterOffset", "0"));
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)_webView.getLayoutParams();
                    lp.setMargins(0, Device.toPixels(headerOffset), 0, -Device.toPixels(footerOffset));
                    _webView.setLayoutParams(lp);
                    _webView.loadUrl(imageData.link);
                    break;
                }

                case PDF: {
                    ImageType imageData = (ImageType)module.moduleData;
                    // The PDF is shown through the Google Docs viewer, with the link encoded so it
                    // fits as one query parameter.
                    _webView.loadUrl("https://docs.google.com/gview?embedded=true&url=" + Uri.encode(imageData.link));
                    break;
                }

                case HTML:
                    _webView.loadDataWithBaseURL("file:///android_asset/", module.moduleData.toString(), "text/html", "UTF-8", null);
                    break;

                case VIDEO: {
                    VideoType videoData = (VideoType) module.moduleData;

                    int marginTop = 0;
                    Size size = videoData.size;
                    if (size.width > 0) {
                        // This overwrites the module's stored size in place. Example: screen width
                        // 1080, density 3 and a 1200x600 video give a height of 1080*600/1200/3 =
                        // 180 and a width of 1080/3 = 360.
                        size.height = (int)(Device.SCREEN_WIDTH * size.height / size.width / Device.SCREEN_DENSITY);
                        size.width = (int)(Device.SCREEN_WIDTH / Device.SCREEN_DENSITY);
                        // This centres the frame in the screen height minus 100 units. Example: a
                        // height of 1920, with toPixels(100) = 300 and toPixels(180) = 540, gives
                        // (1920-300-540)/2/3 = 180.
                        marginTop = (int)(((Device.SCREEN_HEIGHT - Device.toPixels(100) - Device.toPixels(size.height)) / 2) / Device.SCREEN_DENSITY);
                    }

                    // The link is HTML-escaped because it is placed inside a quoted src attribute.
                    String videoHTML = String.format("<html><body style='margin:0px;'><iframe width='%d' height='%d' src='%s' frameborder='0' allowfullscreen style='margin:%dpx 0px 0px 0px;'></iframe></body></html>", size.width, size.height, TextUtils.htmlEncode(videoData.link), marginTop);
                    // The black background fills the space around the centred video.
                    _webView.setBackgroundColor(Color.BLACK);
                    // loadData takes '%' and '#' as escapes and the fragment start, so both are
                    // escaped.
                    _webView.loadData(videoHTML.replace("%", "%25").replace("#", "%23"), "text/html", "utf-8");
                    break;
                }
            }
        }

        // The spinner is shown at once, and onPageFinished hides it.
        _loadingView.setVisibility(View.VISIBLE);

        // Falls back to the title "WebView" when there is no module or its name is empty.
        if (module != null && module.name != null && module.name.length() > 0) {
            setTrackTitle(module.name);
        }
        else {
            setTrackTitle("WebView");
        }
	}

    @Override
    public void onResume() {
        super.onResume();
        // Undoes the pause below when the screen comes back.
        if (_webView != null) {
            _webView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The check skips fragments whose view was never loaded.
        if (_webView != null) {
            _webView.onPause();
        }
    }
}
