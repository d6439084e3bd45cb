package com.brivenor.image.filter2;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;

/**
 * Hook drawn and touched over the fitted image; imageRect is its on-view rectangle, scale is view
 * pixels per bitmap pixel.
 */
public interface OverflowControls {
    void onDraw(OverflowImageView imageView, Canvas canvas, Rect imageRect, float scale);

    boolean onTouchEvent(OverflowImageView imageView, MotionEvent event, Rect imageRect, float scale);
}
