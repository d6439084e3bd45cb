package com.brivenor.image.view.zoom;

import java.util.Observable;

/**
 * Aspect ratio of the image divided by the aspect ratio of the view. Above 1 the image is wider
 * than the view (it fills the width at zoom 1), below 1 it is taller (it fills the height).
 * Observers hear of every change.
 */
public class AspectQuotient extends Observable {
  private float aspectQuotient = 1f;

  public float get() {
    return aspectQuotient;
  }

  /**
   * Recomputes the quotient; sizes of 0 (view not laid out yet, no image) leave it unchanged.
   */
  public void updateAspectQuotient(float viewWidth, float viewHeight, float contentWidth, float contentHeight) {
    if (viewWidth <= 0 || viewHeight <= 0 || contentWidth <= 0 || contentHeight <= 0) {
      return;
    }
    final float quotient = (contentWidth / contentHeight) / (viewWidth / viewHeight);
    if (quotient != aspectQuotient) {
      aspectQuotient = quotient;
      setChanged();
    }
  }
}
