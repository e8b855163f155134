/*
 * Builds a black, full-screen pager from the module passed in through the arguments. A page is
 * either an image that follows its link on tap, or a scrolling look page with a sized image, a
 * name, a description and one tappable row per product. loadView makes the pager and the dot
 * strip. viewDidLoad then fills _pages from the module, adds one dot per page, attaches the
 * adapter and jumps to the requested index. The adapter builds each page's views when the pager
 * asks for them, and images are read from the archive or fetched on a background thread, then set
 * on the main thread.
 */
package com.galvarex.cottonon.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galvarex.cottonon.App;
import com.galvarex.cottonon.NavigationFragment;
import com.galvarex.cottonon.TrackFragment;
import com.galvarex.cottonon.ViewFragment;
import com.galvarex.cottonon.handy.Archiver;
import com.galvarex.cottonon.handy.Async;
import com.galvarex.cottonon.handy.ByteArrayRequestOperation;
import com.galvarex.cottonon.handy.Device;
import com.galvarex.cottonon.handy.GifAnimationDrawable;
import com.galvarex.cottonon.handy.HTTPRequests;
import com.galvarex.cottonon.model.ImageType;
import com.galvarex.cottonon.model.LookBookType;
import com.galvarex.cottonon.model.Module;
import com.galvarex.cottonon.model.ProductType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pages left and right through the images of a GALLERY module (a list of ImageType) or the looks
 * of a LOOKBOOK module (a list of LookBookType: image, name, description and products), with a dot
 * for each page.
 */
public class LookBookFragment extends TrackFragment {

    /**
     * Read from the arguments in viewDidLoad and unset before then.
     */
    private Module _module;
    /**
     * Pages in module order, each an ImageType or a LookBookType. The adapter count and the dot
     * count both come from this list's size, so dot i stands for page i.
     */
    private final List<Object> _pages = new ArrayList<Object>();

    private ViewPager _pager;
    /**
     * Holds one PagerDot per page, in page order, centred 10 dp above the bottom edge and drawn
     * over the pager.
     */
    private LinearLayout _pagerDotHolder;

    /**
     * The module and the start page travel in the arguments bundle, so they are kept when the
     * system rebuilds the fragment. The index is clamped later in viewDidLoad, not here.
     */
    public static Fragment newInstance(Module module, int index) {
        Fragment fragment = new LookBookFragment();

        Bundle args = new Bundle();
        args.putSerializable("module", module);
        args.putInt("index", index);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected void loadView() {
        // The black frame shows around letterboxed FIT_CENTER images. The dots sit on top of the
        // pager because they are added after it.
        FrameLayout view = new FrameLayout(getActivity());
        view.setBackgroundColor(Color.BLACK);

        _pager = new ViewPager(getActivity());
        view.addView(_pager, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        _pagerDotHolder = new LinearLayout(getActivity());
        _pagerDotHolder.setOrientation(LinearLayout.HORIZONTAL);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.setMargins(0, 0, 0, Device.toPixels(10));
        view.addView(_pagerDotHolder, params);

        setViewGroup(view);
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();

        // Uses _pager and _pagerDotHolder, so it expects loadView to have run already.
        _module = (Module) getArguments().getSerializable("module");
        setTrackTitle(_module.name);

        // Any moduleData that is not a List leaves _pages empty, so the pager has no pages and no
        // dots are shown.
        if (_module.moduleData instanceof List) {
            _pages.addAll((List<?>) _module.moduleData);
        }

        // Each dot is 8 dp square with 4 dp on either side, so dot centres are 16 dp apart.
        for (int i = 0; i < _pages.size(); i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Device.toPixels(8), Device.toPixels(8));
            params.setMargins(Device.toPixels(4), 0, Device.toPixels(4), 0);
            _pagerDotHolder.addView(new PagerDot(getActivity()), params);
        }

        _pager.setAdapter(new LookBookPagerAdapter());
        _pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectPagerDot(position);
            }
        });

        // Clamps the requested index into range. With 3 pages, an index of 5 gives min(5, 2) = 2
        // and an index of -1 gives 0. With no pages, min gives -1 and max lifts it to 0.
        int index = Math.max(0, Math.min(getArguments().getInt("index"), _pages.size() - 1));
        _pager.setCurrentItem(index, false);
        // Marks the dot directly, because the pager reports no page change when the start index is
        // already its current item, as with 0.
        selectPagerDot(index);
    }

    /**
     * Selects only the dot at position and clears every other one. A position past the last dot
     * clears them all.
     */
    private void selectPagerDot(int position) {
        for (int i = 0; i < _pagerDotHolder.getChildCount(); i++) {
            _pagerDotHolder.getChildAt(i).setSelected(i == position);
        }
    }

    /**
     * External links leave the app; the others open in a web view pushed on this stack.
     */
    private void openLink(String link, boolean isExternalLink) {
        // A missing or empty link makes the tap do nothing.
        if (link == null || link.length() == 0) {
            return;
        }

        if (isExternalLink) {
            App.openURL(getActivity(), link);
        }
        else {
            // Without a navigation fragment, the link is dropped.
            NavigationFragment navigationFragment = getNavigationFragment();
            if (navigationFragment != null) {
                navigationFragment.pushViewFragment((ViewFragment) WebViewFragment.newInstance("requestURL", link));
            }
        }
    }

    // =============================================================================================
    // region Pages
    // =============================================================================================

    private View createGalleryPage(final ImageType image) {
        // The whole page is one button, so a tap anywhere follows the image's link. FIT_CENTER
        // keeps the full image visible at its aspect ratio.
        ThumbButton imageButton = new ThumbButton(getActivity());
        imageButton.getImageView().setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLink(image.link, image.isExternalLink);
            }
        });
        loadImage(image, imageButton);

        return imageButton;
    }

    private View createLookBookPage(LookBookType look) {
        Context context = getActivity();

        // Scrolls so that a long product list below the image can be reached.
        ScrollView scrollView = new ScrollView(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        // Room at the bottom for the pager dots.
        content.setPadding(0, 0, 0, Device.toPixels(30));
        scrollView.addView(content, new ScrollView.LayoutParams(ScrollView.LayoutParams.MATCH_PARENT, ScrollView.LayoutParams.WRAP_CONTENT));

        // Image, as wide as the screen and as high as its size gives.
        if (look.image != null) {
            final ImageType image = look.image;
            ThumbButton imageButton = new ThumbButton(context);
            imageButton.getImageView().setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The height keeps the image's aspect ratio at full screen width. On a 1080 px screen,
            // a 600 by 800 image gets 1080 * 800 / 600 = 1440 px. The float cast makes the
            // multiply and divide happen in floating point. With no size or a zero width, the
            // image is drawn square at 1080 px.
            int height = (image.size != null && image.size.width > 0)
                    ? (int) ((float) Device.SCREEN_WIDTH * image.size.height / image.size.width)
                    : Device.SCREEN_WIDTH;
            content.addView(imageButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openLink(image.link, image.isExternalLink);
                }
            });
            loadImage(image, imageButton);
        }

        // Name and description.
        LinearLayout.LayoutParams params;
        // An empty name or description adds no label, so no stray margins are left.
        if (look.name != null && look.name.length() > 0) {
            TextView nameLabel = new Label(context);
            nameLabel.setTextColor(Color.WHITE);
            nameLabel.setTextSize(16);
            nameLabel.setTypeface(nameLabel.getTypeface(), Typeface.BOLD);
            nameLabel.setText(look.name);
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(Device.toPixels(15), Device.toPixels(10), Device.toPixels(15), 0);
            content.addView(nameLabel, params);
        }

        if (look.desc != null && look.desc.length() > 0) {
            TextView descLabel = new Label(context);
            descLabel.setTextColor(Color.WHITE);
            descLabel.setTextSize(13);
            descLabel.setText(look.desc);
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(Device.toPixels(15), Device.toPixels(5), Device.toPixels(15), Device.toPixels(10));
            content.addView(descLabel, params);
        }

        // Products.
        if (look.products != null) {
            for (final ProductType product : look.products) {
                LookBookCell cell = new LookBookCell(context);

                // Joins name and price with two spaces only when both are present. Name "Tee" with
                // price "$20" gives "Tee  $20", a price alone gives "$20", and neither leaves the
                // text empty.
                StringBuilder text = new StringBuilder();
                if (product.name != null) {
                    text.append(product.name);
                }
                if (product.price != null && product.price.length() > 0) {
                    text.append(text.length() > 0 ? "  " : "").append(product.price);
                }
                cell.getTextLabel().setText(text);

                // The status names a drawable; no drawable of that name shows no image.
                if (product.status != null && product.status.length() > 0) {
                    int statusResourceID = App.getDrawableResourceID(product.status.toLowerCase(Locale.US));
                    if (statusResourceID != 0) {
                        cell.getStatusImageView().setImageResource(statusResourceID);
                    }
                }

                // Each row opens its own product's link; product is final so the listener can
                // capture it.
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openLink(product.link, product.isExternalLink);
                    }
                });

                content.addView(cell, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }

        return scrollView;
    }

    /**
     * Shows the image from the archive, or fetches it and archives it under the last path
     * component of its URL, as ModuleCell does with thumbnails. GIFs are shown animated.
     */
    private void loadImage(final ImageType image, final ThumbButton imageButton) {
        // Without a URL there is no fetch and no spinner, and the button stays blank.
        if (image.image == null || image.image.length() == 0) {
            return;
        }

        // The archive key is only the URL's last path component, so two URLs that end the same way
        // share one archive entry.
        final String key = App.getLastPathComponent(image.image);

        Async.doOnBackgroundThread(new Async.Task() {
            @Override
            public void execute(Context context) {
                // The archive read runs off the main thread. Anything but a byte array, including
                // nothing stored, counts as a miss.
                Serializable imageDataObject = Archiver.retrieve(key);

                if (imageDataObject instanceof byte[]) {
                    // On a hit, the bytes are decoded here on the background thread and shown
                    // without a spinner.
                    showImage(image, (byte[]) imageDataObject, imageButton);
                }
                else {
                    Async.doOnMainThread(new Async.Task() {
                        @Override
                        public void execute(Context context) {
                            // startLoading changes the view, so it is posted to the main thread.
                            imageButton.startLoading();
                        }
                    });

                    // Volley delivers responses on the main thread, so the listener moves back to
                    // a background thread for the archive write and the decode.
                    HTTPRequests.QUEUE.add(new ByteArrayRequestOperation(Request.Method.GET, image.image, null, new Response.Listener<byte[]>() {
                        public void onResponse(final byte[] imageData) {
                            Async.doOnBackgroundThread(new Async.Task() {
                                @Override
                                public void execute(Context context) {
                                    // The bytes are archived before decoding, so later loads of
                                    // the same key skip the network even if this decode fails.
                                    Archiver.persist(key, imageData);
                                    showImage(image, imageData, imageButton);
                                }
                            });
                        }
                    }, new Response.ErrorListener() {
                        // On failure only the spinner stops. Nothing is archived and the request
                        // is not repeated.
                        public void onErrorResponse(VolleyError error) {
                            Async.doOnMainThread(new Async.Task() {
                                @Override
                                public void execute(Context context) {
                                    imageButton.stopLoading();
                                }
                            });
                        }
                    }));
                }
            }
        });
    }

    /**
     * Decodes on the calling (background) thread and sets the image on the main thread.
     */
    private void showImage(ImageType image, byte[] imageData, final ThumbButton imageButton) {
        // Only one of the two decodes runs, chosen by isGif. BitmapFactory returns null for bytes
        // it cannot read, and then the spinner stops with no image set.
        final Drawable drawable = image.isGif ? GifAnimationDrawable.fromByteArray(imageData) : null;
        final Bitmap bitmap = image.isGif ? null : BitmapFactory.decodeByteArray(imageData, 0, imageData.length);

        Async.doOnMainThread(new Async.Task() {
            @Override
            public void execute(Context context) {
                imageButton.stopLoading();

                if (drawable != null) {
                    imageButton.setDrawable(drawable);
                    // Only an Animatable drawable is started, so an animated GIF begins playing
                    // once it is set.
                    if (drawable instanceof Animatable) {
                        ((Animatable) drawable).start();
                    }
                }
                else if (bitmap != null) {
                    imageButton.setBitmap(bitmap);
                }
            }
        });
    }

    /**
     * Builds page views on demand. The view returned from instantiateItem is its own key, which
     * isViewFromObject compares by identity and destroyItem removes. A page that scrolls back into
     * range is built again, and its image load then usually hits the archive.
     */
    private class LookBookPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return _pages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object page = _pages.get(position);

            View view;
            if (page instanceof LookBookType) {
                view = createLookBookPage((LookBookType) page);
            }
            else if (page instanceof ImageType) {
                view = createGalleryPage((ImageType) page);
            }
            else {
                // An unknown page type still gets a view, so the page count keeps matching the dot
                // count.
                view = new View(getActivity());
            }

            // The adapter adds the view to the container itself; the pager only receives the
            // returned key.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    // =============================================================================================
    // endregion
    // =============================================================================================
}
