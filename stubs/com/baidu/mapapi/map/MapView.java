/*
 * Stand-in for the Baidu map SDK, which can't be had here: a plain map view. It has no map tiles;
 * it draws a grid around the centre point, the markers at their places (equirectangular
 * projection at the zoom level), the centre's coordinates, and the info window above its point.
 * Dragging moves the centre when scroll gestures are enabled and tells the status listener.
 * Child 0 is the drawing surface and child 1 a provider label, as callers may remove the label.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;

import java.util.Locale;

public class MapView extends FrameLayout {

    private final BaiduMap map = new BaiduMap(this);
    private final Surface surface;
    private boolean showZoomControls = true;
    private boolean showScaleControl = true;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surface = new Surface(context);
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        TextView label = new TextView(context);
        label.setText("Map");
        label.setTextColor(Color.DKGRAY);
        label.setTextSize(10);
        LayoutParams labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.LEFT | Gravity.BOTTOM);
        addView(label, labelParams);
    }

    public BaiduMap getMap() {
        return map;
    }

    public void showZoomControls(boolean show) {
        showZoomControls = show;
        refresh();
    }

    public void showScaleControl(boolean show) {
        showScaleControl = show;
        refresh();
    }

    /**
     * Empty, as is onPause, unlike the Baidu SDK, where these two resume and pause the map's
     * drawing along with the activity's lifecycle.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.clear();
    }

    void refresh() {
        surface.invalidate();
        requestLayout();
    }

    void addInfoView(View view) {
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** Pixels per degree at the current zoom (256 px tiles covering 360 degrees at zoom 0). */
    private double pixelsPerDegree() {
        return 256 * Math.pow(2, map.status.zoom) / 360.0 * getResources().getDisplayMetrics().density / 8;
    }

    private float screenX(LatLng point) {
        return (float) (getWidth() / 2.0 + (point.longitude - map.status.target.longitude) * pixelsPerDegree());
    }

    private float screenY(LatLng point) {
        return (float) (getHeight() / 2.0 - (point.latitude - map.status.target.latitude) * pixelsPerDegree());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        InfoWindow window = map.infoWindow;
        if (window != null && window.view.getParent() == this) {
            View view = window.view;
            int x = (int) screenX(window.position) - view.getMeasuredWidth() / 2;
            int y = (int) screenY(window.position) + window.yOffset - view.getMeasuredHeight();
            view.layout(x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight());
        }
    }

    private class Surface extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float lastX;
        private float lastY;
        private boolean dragging;

        Surface(Context context) {
            super(context);
            setBackgroundColor(Color.rgb(0xE8, 0xEC, 0xE0));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            float step = 40 * getResources().getDisplayMetrics().density;
            paint.setColor(Color.rgb(0xD0, 0xD6, 0xC8));
            paint.setStrokeWidth(1);
            for (float x = (w / 2f) % step; x < w; x += step) {
                canvas.drawLine(x, 0, x, h, paint);
            }
            for (float y = (h / 2f) % step; y < h; y += step) {
                canvas.drawLine(0, y, w, y, paint);
            }
            for (MarkerOptions marker : map.markers) {
                if (marker.position == null) {
                    continue;
                }
                float x = screenX(marker.position);
                float y = screenY(marker.position);
                Bitmap icon = marker.icon == null ? null
                        : BitmapFactory.decodeResource(getResources(), marker.icon.resourceId);
                if (icon != null) {
                    canvas.drawBitmap(icon, x - icon.getWidth() / 2f, y - icon.getHeight(), paint);
                } else {
                    paint.setColor(Color.rgb(0xE0, 0x40, 0x30));
                    canvas.drawCircle(x, y, 8 * getResources().getDisplayMetrics().density, paint);
                }
            }
            paint.setColor(Color.DKGRAY);
            paint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
            String centre = String.format(Locale.US, "%.5f, %.5f", map.status.target.latitude,
                    map.status.target.longitude);
            if (showScaleControl) {
                // The Baidu SDK's scale control is a scale bar; here it only adds the zoom level
                // to the centre text.
                centre += String.format(Locale.US, "  zoom %.0f", map.status.zoom);
            }
            canvas.drawText(centre, w - paint.measureText(centre) - 8, h - 8, paint);
            if (showZoomControls) {
                // This is plain text that does nothing when tapped, unlike the Baidu SDK's zoom
                // buttons, which change the zoom.
                canvas.drawText("+  -", 8, 8 + paint.getTextSize(), paint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!map.getUiSettings().scrollGesturesEnabled) {
                return false;
            }
            // Only one-finger drags are handled here. Pinch and double-tap, which zoom a Baidu
            // map, leave the status unchanged.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (!dragging) {
                        dragging = true;
                        if (map.statusListener != null) {
                            map.statusListener.onMapStatusChangeStart(map.status);
                        }
                    }
                    double ppd = pixelsPerDegree();
                    LatLng target = map.status.target;
                    map.status = new MapStatus(new LatLng(target.latitude + (event.getY() - lastY) / ppd,
                            target.longitude - (event.getX() - lastX) / ppd), map.status.zoom);
                    lastX = event.getX();
                    lastY = event.getY();
                    if (map.statusListener != null) {
                        map.statusListener.onMapStatusChange(map.status);
                    }
                    refresh();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (dragging && map.statusListener != null) {
                        map.statusListener.onMapStatusChangeFinish(map.status);
                    }
                    dragging = false;
                    return true;
                default:
                    return super.onTouchEvent(event);
            }
        }
    }
}
