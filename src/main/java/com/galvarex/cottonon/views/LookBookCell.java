/*
 * A list cell built in code: a 1-pixel white line on top, then a row holding a white text label
 * and a status image. Callers fill the cell through the two getters rather than through any data
 * method. The label takes a weight of 1 so it fills the row's free width, which keeps the image
 * pushed against the right margin.
 */
package com.galvarex.cottonon.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvarex.cottonon.handy.Device;

public class LookBookCell extends LinearLayout {
    private TextView _textLabel;
    private ImageView _statusImageView;

    public LookBookCell(Context context) {
        super(context);

        setOrientation(LinearLayout.VERTICAL);

        View line = new View(context);
        line.setBackgroundColor(Color.WHITE);

        // The height of 1 is in raw pixels, not converted, so the line stays one pixel thick on
        // every screen.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
        addView(line, params);

        LinearLayout contentView = new LinearLayout(context);
        contentView.setOrientation(LinearLayout.HORIZONTAL);

        params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Margins of 15 on the sides and 7 above and below are converted to pixels.
        params.setMargins(Device.toPixels(15), Device.toPixels(7), Device.toPixels(15), Device.toPixels(7));
        addView(contentView, params);

        _textLabel = new Label(context);
        _textLabel.setTextColor(Color.WHITE);
        _textLabel.setTextSize(13);

        params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
        params.gravity = Gravity.CENTER_VERTICAL;
        contentView.addView(_textLabel, params);

        _statusImageView = new ImageView(context);
        // A weight of 0 keeps the image at its own size, leaving the rest of the row to the label.
        params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
        params.gravity = Gravity.CENTER_VERTICAL;
        contentView.addView(_statusImageView, params);
    }

    public TextView getTextLabel() {
        return _textLabel;
    }

    public ImageView getStatusImageView() {
        return _statusImageView;
    }
}
