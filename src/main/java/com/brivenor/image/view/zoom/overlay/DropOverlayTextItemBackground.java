/*
 * Background drawn behind a text item's image-pixel rectangle; it gets the first claim on each
 * touch, consuming it by returning true, and is told when the item is destroyed.
 */
package com.brivenor.image.view.zoom.overlay;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

public interface DropOverlayTextItemBackground {
    void draw(Canvas canvas, Rect sourceRect, Rect destinationRect,
              RectF imageTextRectF, float imageSpacing, boolean apply, boolean selected);

    boolean onTouch(int action, float imageEventX, float imageEventY, float scale,
                    Rect sourceRect, Rect destinationRect, RectF imageTextRectF);

    void onDestroy();
}
