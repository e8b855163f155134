/*
 * Stacks three children in a RelativeLayout: a centered 35 dp spinner, a cropped image, and above
 * it a cropped highlighted image. The highlighted image shows only while the button is selected
 * and a real highlight bitmap has been set. Null images are replaced by the R.drawable.empty
 * resource, and setHighlightedBitmap records whether a real highlight exists so that setSelected
 * can show the overlay only then.
 */
package com.galvarex.cottonon.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.galvarex.cottonon.R;
import com.galvarex.cottonon.handy.Device;

/*
 * This class represents any module button inside of the app.
 */
public class ThumbButton extends RelativeLayout {

    private ProgressBar _loadingView;
    private ImageView _image;
    private ImageView _highlightedImage;

    /**
     * True only after a non-null highlighted bitmap has been set; setSelected reads it.
     */
    private boolean _hasHighlightedBitmap;

    public ThumbButton(Context context) {
        super(context);

        // Loading view
        _loadingView = new ProgressBar(context);
        _loadingView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = new LayoutParams(Device.toPixels(35), Device.toPixels(35));
        params.addRule(CENTER_IN_PARENT);
        addView(_loadingView, params);

        // Image view
        _image = new ImageView(context);
        _image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(_image, params);

        // Highlighted image view
        _highlightedImage = new ImageView(context);
        _highlightedImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Added last, so it draws over _image whenever it is visible.
        _highlightedImage.setVisibility(View.INVISIBLE);
        params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(_highlightedImage, params);
    }

    public ImageView getImageView() {
        return _image;
    }

    public void setBitmap(Bitmap bitmap) {
        // A null bitmap falls back to the empty resource, which is decoded again on each call.
        Bitmap b = (bitmap == null) ? BitmapFactory.decodeResource(getResources(), R.drawable.empty) : bitmap;
        _image.setImageBitmap(b);
    }

    public void setHighlightedBitmap(Bitmap bitmap) {
        Bitmap b;

        if(bitmap != null) {
            b = bitmap;
            _hasHighlightedBitmap = true;
        }
        else {
            b = BitmapFactory.decodeResource(getResources(), R.drawable.empty);
            // Clearing the highlight resets the flag, so the next setSelected hides the overlay
            // even when the button is selected.
            _hasHighlightedBitmap = false;
        }

        _highlightedImage.setImageBitmap(b);
    }

    public void setDrawable(Drawable drawable) {
        Drawable d = (drawable == null) ? getResources().getDrawable(R.drawable.empty) : drawable;
        _image.setImageDrawable(d);
    }

    public void startLoading() {
        _loadingView.setVisibility(View.VISIBLE);
    }

    public void stopLoading() {
        _loadingView.setVisibility(View.GONE);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Both conditions must hold; a selected button with no highlight keeps the overlay
        // INVISIBLE, which also keeps its place in the layout, so the plain image stays in view.
        _highlightedImage.setVisibility(_hasHighlightedBitmap && selected ? VISIBLE : INVISIBLE);
    }
}
