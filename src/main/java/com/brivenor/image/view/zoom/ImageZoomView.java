package com.brivenor.image.view.zoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

// SKELETON: to be completed by the editor issue.
public class ImageZoomView extends View implements Observer {
  private Bitmap image;
  private final AspectQuotient aspectQuotient = new AspectQuotient();
  private final Rect sourceRect = new Rect();
  private final Rect destinationRect = new Rect();

  public ImageZoomView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setImage(Bitmap image) {
    this.image = image;
  }

  public Bitmap getImage() {
    return image;
  }

  public void setZoomState(ZoomState zoomState) {
  }

  public AspectQuotient getAspectQuotient() {
    return aspectQuotient;
  }

  public void setOverlayControls(ImageViewOverlayControls overlayControls) {
  }

  public Rect getGetSourceRect() {
    return sourceRect;
  }

  public Rect getGetDestinationRect() {
    return destinationRect;
  }

  public void update(Observable observable, Object data) {
    invalidate();
  }
}
