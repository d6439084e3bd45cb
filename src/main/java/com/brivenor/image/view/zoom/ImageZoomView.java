package com.brivenor.image.view.zoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

/**
 * Shows the part of a bitmap that a ZoomState selects, scaled with one uniform scale and centred,
 * then lets the overlay controls draw on top. The bitmap is the live image the editing tools draw
 * into.
 */
public class ImageZoomView extends View implements Observer {
  private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
  private Bitmap image;
  private ZoomState zoomState;
  private ImageViewOverlayControls overlayControls;
  private final AspectQuotient aspectQuotient = new AspectQuotient();
  /** Image region shown, in image pixels. */
  private final Rect sourceRect = new Rect();
  /** Where that region is drawn, in view coordinates. */
  private final Rect destinationRect = new Rect();

  public ImageZoomView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * null shows nothing.
   */
  public void setImage(Bitmap image) {
    this.image = image;
    updateAspectQuotient();
    invalidate();
  }

  public Bitmap getImage() {
    return image;
  }

  public void setZoomState(ZoomState zoomState) {
    if (this.zoomState != null) {
      this.zoomState.deleteObserver(this);
    }
    this.zoomState = zoomState;
    this.zoomState.addObserver(this);
    invalidate();
  }

  public AspectQuotient getAspectQuotient() {
    return aspectQuotient;
  }

  /**
   * null removes the overlay.
   */
  public void setOverlayControls(ImageViewOverlayControls overlayControls) {
    this.overlayControls = overlayControls;
  }

  public Rect getSourceRect() {
    calculateRects();
    return sourceRect;
  }

  public Rect getDestinationRect() {
    calculateRects();
    return destinationRect;
  }

  private void updateAspectQuotient() {
    if (image != null) {
      aspectQuotient.updateAspectQuotient(getWidth(), getHeight(), image.getWidth(), image.getHeight());
      aspectQuotient.notifyObservers();
    }
  }

  /**
   * Fills sourceRect and destinationRect for the current image, view size and zoom state.
   */
  private void calculateRects() {
    final int viewWidth = getWidth();
    final int viewHeight = getHeight();
    if (image == null || zoomState == null || viewWidth <= 0 || viewHeight <= 0 || zoomState.getZoom() <= 0) {
      sourceRect.setEmpty();
      destinationRect.setEmpty();
      return;
    }
    final int imageWidth = image.getWidth();
    final int imageHeight = image.getHeight();

    // View pixels per image pixel; both axes give the same value (see ZoomState.getZoomX).
    final float aq = aspectQuotient.get();
    final float scale = Math.min(zoomState.getZoomX(aq) * viewWidth / imageWidth,
        zoomState.getZoomY(aq) * viewHeight / imageHeight);

    // The image region the whole view would cover, centred on the pan point.
    final float centerX = zoomState.getPanX() * imageWidth;
    final float centerY = zoomState.getPanY() * imageHeight;
    float left = centerX - viewWidth / (2 * scale);
    float top = centerY - viewHeight / (2 * scale);
    float right = left + viewWidth / scale;
    float bottom = top + viewHeight / scale;

    // Clipped to the image; the destination shrinks by the same amount, so the scale stays one.
    left = Math.max(0, left);
    top = Math.max(0, top);
    right = Math.min(imageWidth, right);
    bottom = Math.min(imageHeight, bottom);
    sourceRect.set(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
    if (sourceRect.isEmpty()) {
      destinationRect.setEmpty();
      return;
    }

    final float viewCenterX = viewWidth / 2f;
    final float viewCenterY = viewHeight / 2f;
    destinationRect.set(
        Math.round(viewCenterX + (sourceRect.left - centerX) * scale),
        Math.round(viewCenterY + (sourceRect.top - centerY) * scale),
        Math.round(viewCenterX + (sourceRect.right - centerX) * scale),
        Math.round(viewCenterY + (sourceRect.bottom - centerY) * scale));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (image == null || image.isRecycled()) {
      return;
    }
    calculateRects();
    if (sourceRect.isEmpty()) {
      return;
    }
    canvas.drawBitmap(image, sourceRect, destinationRect, paint);
    if (overlayControls != null) {
      overlayControls.draw(canvas, sourceRect, destinationRect);
    }
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    updateAspectQuotient();
  }

  public void update(Observable observable, Object data) {
    invalidate();
  }
}
