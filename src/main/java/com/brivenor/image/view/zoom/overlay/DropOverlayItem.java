/*
 * Contract for an overlay element that draws itself at a given scale, handles touches given in
 * image pixels, and can be mirrored.
 */
package com.brivenor.image.view.zoom.overlay;

import android.graphics.Canvas;
import android.graphics.Rect;

public interface DropOverlayItem {

    boolean isFlip();

    void setFlip(boolean flip);

    void draw(Canvas canvas, float scale, Rect mRectSrc, Rect mRectDst, boolean apply);

    boolean onTouch(final int action, final float imageEventX, final float imageEventY, final float scale);

    void onDestroy();
}
