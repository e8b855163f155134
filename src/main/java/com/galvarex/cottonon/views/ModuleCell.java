/*
 * Renders one module row of a list: AHTML modules show an HTML snippet in a web view, and all
 * other modules show a thumbnail button. The thumbnail's images come from the Archiver cache or
 * are downloaded over the Volley queue. setData sizes the cell to the screen width and starts
 * loadData on a background thread. loadData reads the cache, queues requests and posts every view
 * change back to the main thread, checking a captured moduleID so a recycled cell never takes
 * another module's image. Taps from either child reach onClick, which reports the stored index to
 * a weakly held Delegate unless the module is locked.
 */
package com.galvarex.cottonon.views;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvarex.cottonon.App;
import com.galvarex.cottonon.handy.Archiver;
import com.galvarex.cottonon.handy.Async;
import com.galvarex.cottonon.handy.ByteArrayRequestOperation;
import com.galvarex.cottonon.handy.Device;
import com.galvarex.cottonon.handy.GifAnimationDrawable;
import com.galvarex.cottonon.handy.HTTPRequests;
import com.galvarex.cottonon.model.Module;

import java.io.Serializable;
import java.lang.ref.WeakReference;

/**
 * Holds one vertical LinearLayout wrapper whose web view and thumb button are shown one at a time,
 * depending on the module type given to setData.
 */
public class ModuleCell extends FrameLayout implements View.OnClickListener {

    /**
     * Receives the tap callback; the cell holds it only through a WeakReference, so it does not
     * keep its owner alive.
     */
    interface Delegate {
        void cellSelectedAtIndex(ModuleCell cell, int index);
    }

    // Data
    private WeakReference<ModuleCell.Delegate> _delegate = new WeakReference<ModuleCell.Delegate>(null);

    // Model
    private Module _data;
    /**
     * Position handed back to the delegate on tap; it is set in setData together with _data.
     */
    private int _index;

    // State
    private boolean _collapsed = true;
    /**
     * Height computed in setData before any expansion; callers read it back through
     * getCollapsedHeight.
     */
    private int _collapsedHeight;

    // View
    private LinearLayout _wrapper;
    /**
     * Shown only for AHTML modules, and hidden until setData picks it.
     */
    private WebView _webView;
    private ThumbButton _imageButton;

    public ModuleCell(Context context) {
        super(context);
        configureView(context);
    }

    /**
     * Builds the child views once per cell; setData later only toggles visibility and content, so
     * a recycled cell reuses these children.
     */
    private void configureView(Context context) {
        // Wrapper
        _wrapper = new LinearLayout(context);
        _wrapper.setOrientation(LinearLayout.VERTICAL);
        // Clicks on the wrapper itself and touches on the web view both end up in onClick.
        _wrapper.setOnClickListener(this);
        addView(_wrapper, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Web view
        _webView = new WebView(getContext());
        // JavaScript is enabled so scripted AHTML snippets run, and overview mode zooms the page
        // out to fit the view's width.
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.getSettings().setLoadWithOverviewMode(true);
        _webView.setPadding(0, 0, 0, 0);
        // The nested client below keeps link navigations out of this web view.
        _webView.setWebViewClient(new WebViewClient());
        // Every touch is consumed by returning true, so the page itself never receives touches;
        // lifting the finger counts as a tap on the cell.
        _webView.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    onClick(v);
                }
                return true;
            }
        });
        _webView.setVisibility(View.GONE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        _wrapper.addView(_webView, params);

        // Image button
        _imageButton = new ThumbButton(getContext());
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        _wrapper.addView(_imageButton, params);
    }

    // =============================================================================================
    // region Public methods
    // =============================================================================================

    public Module getModule() {
        return _data;
    }

    /**
     * Does nothing for a hidden module, leaving the cell's previous content, size and index in
     * place. Otherwise it picks one child, sizes it from the module's width-to-height ratio and
     * records the result as the collapsed height.
     */
    public void setData(Module data, int index) {
        if(!data.isHidden) {
            // Set data from module cell info and index.
            _data = data;
            _index = index;

            // Get size according to module's size and fit to screen width.
            int height = (int)(((float)_data.moduleSize.height / _data.moduleSize.width) * Device.SCREEN_WIDTH);

            // The height keeps the module's aspect ratio at full screen width: a 640 by 320 module
            // on a 1080-pixel screen gives 320 / 640 × 1080 = 540 pixels. AHTML modules get 5 dp
            // more, and the image button below is sized from the same ratio without that extra.
            if(_data.type == Module.Type.AHTML) {
                // Add extra height if module has AHTML type.
                height += Device.toPixels(5);

                // Configure webview.
                _webView.setVisibility(View.VISIBLE);
                _imageButton.setVisibility(View.GONE);

                // For AHTML modules moduleData must be a String, or the cast throws. The no-break
                // space and the middle dot are turned into entities so these two non-ASCII
                // characters reach the page as HTML and not as raw text.
                String html = ((String)_data.moduleData)
                        .replace("\u00a0", "&nbsp;")
                        .replace("\u00b7", "&middot;");
                _webView.loadData(html, "text/html", null);
            }
            else {
                // Configure image button.
                _webView.setVisibility(View.GONE);
                _imageButton.setVisibility(View.VISIBLE);
                // Hides the old image and shows the placeholder so a recycled cell never flashes
                // the previous module's thumbnail before animateImage fades the new one in, and
                // stops a loading indicator left by the previous module's download.
                _imageButton.getImageView().setAlpha(0f);
                _imageButton.setBitmap(null);
                _imageButton.stopLoading();

                // Scale loading view.
                _imageButton.getLayoutParams().height = (int)(((float)Device.SCREEN_WIDTH / data.moduleSize.width) * data.moduleSize.height);

                // Load data.
                Async.doOnBackgroundThread(new Async.Task() {
                    // Cache reads, GIF decoding and request setup run off the main thread;
                    // loadData posts each view update back to the main thread.
                    @Override
                    public void execute(Context context) {
                        loadData();
                    }
                });
            }

            // Set cell height.
            AbsListView.LayoutParams p = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            // The cell gets AbsListView params, so it sits directly in a list, and this same
            // height is saved as the collapsed height.
            setLayoutParams(p);

            // Save collapsed height.
            _collapsedHeight = height;

        }
    }

    public void setDelegate(ModuleCell.Delegate delegate) {
        _delegate = new WeakReference<Delegate>(delegate);
    }

    public boolean isCollapsed() {
        return _collapsed;
    }

    /**
     * Selecting the button shows its highlighted image while the cell is expanded, but only if one
     * has been loaded.
     */
    public void setCollapsed(boolean collapsed) {
        _collapsed = collapsed;
        _imageButton.setSelected(!collapsed);
    }

    public int getCollapsedHeight() {
        return _collapsedHeight;
    }

    // =============================================================================================
    // endregion
    // =============================================================================================

    // =============================================================================================
    // region Private methods
    // =============================================================================================
    private void loadData() {
        // The moduleID captured here is compared in every later callback; if setData has since
        // bound another module to this recycled cell, the result is dropped.
        final String moduleID = _data.moduleID;

        // Locked modules load only the lock thumbnail; the off and highlighted thumbnails are
        // loaded only for unlocked modules.
        if(_data.isLocked) {
            // Try to load locked thumbnail.
            final String lockedKey = App.getLastPathComponent(_data.lockThumbnail);
            // The cache key is the last path component of the image URL, so two URLs ending in the
            // same file name share one cache entry.
            final Serializable lockedImageDataObject = Archiver.retrieve(lockedKey);

            // Only a cached byte[] counts as a hit; any other stored type falls through to a
            // download when the URL is non-empty.
            if(lockedImageDataObject != null && lockedImageDataObject instanceof byte[]) {
                Async.doOnMainThread(new Async.Task() {
                    @Override
                    public void execute(Context context) {
                        if(_data.moduleID.equals(moduleID)) {
                            byte[] imageData = (byte[])lockedImageDataObject;
                            // decodeByteArray returns null for bytes it cannot decode, and
                            // setBitmap then shows the empty placeholder.
                            _imageButton.setBitmap(BitmapFactory.decodeByteArray(imageData, 0, imageData.length));

                            // Animate image appearing.
                            animateImage();
                        }
                    }
                });
            }
            else if(_data.lockThumbnail != null && _data.lockThumbnail.length() > 0) {
                // Start loading.
                Async.doOnMainThread(new Async.Task() {
                    // The spinner is shown on the main thread before the request is queued; both
                    // the success path and the error path hide it again.
                    @Override
                    public void execute(Context context) {
                        _imageButton.startLoading();
                    }
                });

                // Request asset.
                HTTPRequests.QUEUE.add(new ByteArrayRequestOperation(Request.Method.GET, _data.lockThumbnail, null, new Response.Listener<byte[]>() {
                    // The response body is cached under lockedKey before decoding, so the next
                    // bind of the same URL is served from Archiver.
                    public void onResponse(final byte[] imageData) {
                        // Persist received data.
                        // This means that imageData must be byte[].
                        Archiver.persist(lockedKey, imageData);

                        // Generate bitmap in main thread.
                        Async.doOnMainThread(new Async.Task() {
                            @Override
                            public void execute(Context context) {
                                // Stop loading.
                                _imageButton.stopLoading();

                                // stopLoading runs before this check, so the spinner is hidden
                                // even when the cell has moved on to another module.
                                if(_data.moduleID.equals(moduleID)) {
                                    // Set bitmap.
                                    _imageButton.setBitmap(BitmapFactory.decodeByteArray(imageData, 0, imageData.length));

                                    // Animate image appearing.
                                    animateImage();
                                }
                            }
                        });
                    }
                }, new Response.ErrorListener() {
                    // A failed download only hides the spinner; the image view stays at the zero
                    // alpha set in setData.
                    public void onErrorResponse(VolleyError error) {
                        _imageButton.stopLoading();
                    }
                }));
            }
        }
        else {
            // Try to load thumbnail.
            final String offKey = App.getLastPathComponent(_data.offThumbnail);
            // The off thumbnail is loaded first, and the highlighted one is handled on its own
            // below, so either can succeed without the other.
            final Serializable offImageDataObject = Archiver.retrieve(offKey);

            if(offImageDataObject != null && offImageDataObject instanceof byte[]) {
                if(_data.moduleID.equals(moduleID)) {
                    final byte[] imageData = (byte[])offImageDataObject;

                    // Create gif animation if necessary.
                    final Drawable animatedGifDrawable = _data.isGif
                            ? GifAnimationDrawable.fromByteArray(imageData) : null;

                    // A GIF drawable is built before this post, on the background thread; only
                    // installing it, or decoding a plain bitmap, happens on the main thread.
                    Async.doOnMainThread(new Async.Task() {
                        @Override
                        public void execute(Context context) {
                            if(_data.moduleID.equals(moduleID)) {
                                // Set image data.
                                _webView.setVisibility(View.GONE);

                                // isGif chooses between the prebuilt animated drawable and a
                                // bitmap decoded from the same bytes.
                                if(_data.isGif) {
                                    _imageButton.setDrawable(animatedGifDrawable);
                                }
                                else {
                                    _imageButton.setBitmap(BitmapFactory.decodeByteArray(imageData, 0, imageData.length));
                                }

                                // Animate image appearing.
                                animateImage();
                            }
                        }
                    });
                }
            }
            else if(_data.offThumbnail != null && _data.offThumbnail.length() > 0) {
                // Start loading.
                Async.doOnMainThread(new Async.Task() {
                    @Override
                    public void execute(Context context) {
                        _imageButton.startLoading();
                    }
                });

                HTTPRequests.QUEUE.add(new ByteArrayRequestOperation(Request.Method.GET, _data.offThumbnail, null, new Response.Listener<byte[]>() {
                    public void onResponse(final byte[] imageData) {

                        // Persisting and GIF decoding move to a background thread before the
                        // result is posted to the main thread, whereas the locked path persists
                        // inside the listener itself.
                        Async.doOnBackgroundThread(new Async.Task() {
                            @Override
                            public void execute(Context context) {
                                // Persist received data.
                                // This means that imageData must be byte[].
                                Archiver.persist(offKey, imageData);

                                // Checked first here to skip GIF decoding for a cell that has
                                // moved on, and again on the main thread, because setData may run
                                // between the two.
                                if(_data.moduleID.equals(moduleID)) {
                                    // Create drawable (if necessary) in background thread.
                                    final Drawable drawable = _data.isGif
                                            ? GifAnimationDrawable.fromByteArray(imageData) : null;

                                    Async.doOnMainThread(new Async.Task() {
                                        // Generate bitmap in main thread.
                                        @Override
                                        public void execute(Context context) {
                                            // Stop loading.
                                            _imageButton.stopLoading();

                                            if(_data.moduleID.equals(moduleID)) {
                                                // Set image data.
                                                _webView.setVisibility(View.GONE);

                                                if(_data.isGif) {
                                                    _imageButton.setDrawable(drawable);
                                                }
                                                else {
                                                    _imageButton.setBitmap(BitmapFactory.decodeByteArray(imageData, 0, imageData.length));
                                                }

                                                // Animate image appearing.
                                                animateImage();
                                            }
                                        }
                                    });
                                }
                            }
                        });

                    }
                }, new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        _imageButton.stopLoading();
                    }
                }));
            }

            // Try to load highlighted thumbnail.
            final String onKey = App.getLastPathComponent(_data.onThumbnail);
            // The highlighted thumbnail is shown by ThumbButton only while the button is selected;
            // this load has no spinner.
            final Serializable onImageDataObject = Archiver.retrieve(onKey);

            if(onImageDataObject != null && onImageDataObject instanceof byte[]) {
                Async.doOnMainThread(new Async.Task() {
                    @Override
                    public void execute(Context context) {
                        if(_data.moduleID.equals(moduleID)) {
                            byte[] imageData = (byte[])onImageDataObject;
                            // A non-null bitmap here marks the button as having a highlight, which
                            // its setSelected then relies on.
                            _imageButton.setHighlightedBitmap(BitmapFactory.decodeByteArray(imageData, 0, imageData.length));
                        }
                    }
                });
            }
            else if(_data.onThumbnail != null && _data.onThumbnail.length() > 0) {
                // Follows the same cache-then-download pattern as the off thumbnail, but without
                // the loading indicator.
                HTTPRequests.QUEUE.add(new ByteArrayRequestOperation(Request.Method.GET, _data.onThumbnail, null, new Response.Listener<byte[]>() {
                    public void onResponse(final byte[] imageData) {
                        // Persist received data.
                        // This means that imageData must be byte[].
                        Archiver.persist(onKey, imageData);

                        // Generate bitmap in main thread.
                        Async.doOnMainThread(new Async.Task() {
                            @Override
                            public void execute(Context context) {
                                if(_data.moduleID.equals(moduleID)) {
                                    // Set bitmap.
                                    _imageButton.setHighlightedBitmap(BitmapFactory.decodeByteArray(imageData, 0, imageData.length));
                                }
                            }
                        });
                    }
                }, new Response.ErrorListener() {
                    // A failed highlight download is ignored, so the button keeps whatever
                    // highlight it already had.
                    public void onErrorResponse(VolleyError error) {
                        // TODO: error handling.
                    }
                }));
            }

        }
    }

    /**
     * Fades the thumbnail from the zero alpha set in setData to fully opaque over 300 ms; it runs
     * on the main thread after each successful image set.
     */
    private void animateImage() {
        _imageButton.getImageView().animate()
                .setDuration(300)
                .alpha(1f);
    }
    // =============================================================================================
    // endregion
    // =============================================================================================

    // =============================================================================================
    // region View.OnClickListener
    // =============================================================================================
    @Override
    public void onClick(View view) {
        // Taps on locked modules are ignored; _data must have been set by setData with a visible
        // module before the first tap.
        if(!_data.isLocked) {
            // The delegate is weakly held and may already have been collected, in which case the
            // tap is dropped.
            if(_delegate.get() != null) {
                _delegate.get().cellSelectedAtIndex(this, _index);
            }
        }
    }
    // =============================================================================================
    // endregion
    // =============================================================================================

    // =============================================================================================
    // region Nested types
    // =============================================================================================
    private class WebViewClient extends android.webkit.WebViewClient {
        /**
         * Every navigation other than about:blank is handed to App.openURL, and returning true
         * keeps the web view on its loaded snippet.
         */
        public boolean shouldOverrideUrlLoading (WebView view, String url) {
            if(!url.equals("about:blank")) {
                App.openURL(getContext(), url);
            }
            return true;
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Once the snippet has rendered, a new layout pass lets the WRAP_CONTENT web view take
            // on its content's height.
            view.requestLayout();
        }
    }
    // =============================================================================================
    // endregion
    // =============================================================================================

}
