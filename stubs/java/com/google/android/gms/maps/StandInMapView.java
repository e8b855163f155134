// Stand-in for Google Play services maps (not an SDK class): the plain view of the GoogleMap
// stand-in. No tiles; the markers (their icons, or a red dot) and the my-location dot are placed
// with the Web Mercator projection around the camera target, and tapping a marker taps it on the map.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

class StandInMapView extends FrameLayout {
    private final float _density;
    private GoogleMap _map;

    StandInMapView(Context context) {
        super(context);
        _density = context.getResources().getDisplayMetrics().density;
        setBackgroundColor(Color.rgb(229, 227, 223));
        setClipChildren(true);
    }

    void setMap(GoogleMap map) {
        _map = map;
        redraw();
    }

    void redraw() {
        removeAllViews();
        TextView label = new TextView(getContext());
        label.setText("Map (stand-in)");
        label.setTextColor(Color.GRAY);
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT));
        if (_map == null) {
            return;
        }
        for (final Marker marker : _map.getStandInMarkers()) {
            ImageView markerView = new ImageView(getContext());
            if (marker.getIcon() != null && marker.getIcon().getBitmap() != null) {
                markerView.setImageDrawable(new BitmapDrawable(getResources(), marker.getIcon().getBitmap()));
            }
            else {
                markerView.setImageDrawable(dot(Color.RED, 16));
            }
            markerView.setTag(marker);
            markerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (_map != null) {
                        _map.clickStandInMarker(marker);
                    }
                }
            });
            addView(markerView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        Location myLocation = _map.getMyLocation();
        if (myLocation != null) {
            ImageView dotView = new ImageView(getContext());
            dotView.setImageDrawable(dot(Color.rgb(66, 133, 244), 12));
            dotView.setTag(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
            addView(dotView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (_map == null) {
            return;
        }
        CameraPosition camera = _map.getCameraPosition();
        double worldSize = 256.0 * _density * Math.pow(2.0, camera.zoom);
        double centerX = projectX(camera.target, worldSize);
        double centerY = projectY(camera.target, worldSize);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LatLng position = child.getTag() instanceof Marker ? ((Marker) child.getTag()).getPosition()
                    : (child.getTag() instanceof LatLng ? (LatLng) child.getTag() : null);
            if (position == null) {
                continue;
            }
            double x = getWidth() / 2.0 + projectX(position, worldSize) - centerX;
            double y = getHeight() / 2.0 + projectY(position, worldSize) - centerY;
            // Markers stand on their point (bottom centre); the location dot is centred on it.
            boolean isMarker = child.getTag() instanceof Marker;
            child.setTranslationX((float) (x - child.getMeasuredWidth() / 2.0));
            child.setTranslationY((float) (y - (isMarker ? child.getMeasuredHeight() : child.getMeasuredHeight() / 2.0)));
        }
    }

    private static double projectX(LatLng point, double worldSize) {
        return (point.longitude + 180.0) / 360.0 * worldSize;
    }

    private static double projectY(LatLng point, double worldSize) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0, Math.min(85.0, point.latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }

    private GradientDrawable dot(int color, int sizeDp) {
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(color);
        dot.setStroke(Math.max(1, Math.round(2 * _density)), Color.WHITE);
        int size = Math.round(sizeDp * _density);
        dot.setSize(size, size);
        return dot;
    }
}
