/*
 * Shows a tab as a background drawable, swapping to the selected drawable on setSelected(true) and
 * back on false; the normal drawable is set at construction.
 */
package com.galvarex.cottonon;

import android.content.Context;
import android.widget.RelativeLayout;

public class TabButton extends RelativeLayout {
    private int _iconResource;
    private int _selectedIconResource;

    public TabButton(Context context, int iconResource, int selectedIconResource) {
        super(context);

        _iconResource = iconResource;
        _selectedIconResource = selectedIconResource;

        setBackgroundResource(_iconResource);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        setBackgroundResource(selected ? _selectedIconResource : _iconResource);
    }
}
