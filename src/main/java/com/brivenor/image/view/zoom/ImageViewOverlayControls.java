/*
 * Contract for overlays on a zoomable image: setup and teardown, drawing given source and
 * destination rectangles, and touch handling.
 */
package com.brivenor.image.view.zoom;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

// Interface defines Overlays on ImageView 
public interface ImageViewOverlayControls {
  void init ();
  void destroy ();
  void draw(Canvas canvas, Rect mRectSrc, Rect mRectDst);
  boolean onTouch (View v, MotionEvent event);
} // interface ImageViewOverlayControls
