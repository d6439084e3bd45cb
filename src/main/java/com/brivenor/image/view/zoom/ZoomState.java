package com.brivenor.image.view.zoom;

import java.util.Observable;

/**
 * What part of the image the view shows. Pan x/y is the image point at the view centre, as a
 * fraction of the image width/height (0.5/0.5 is the image centre). Zoom 1 fits the whole image
 * into the view. Setters only mark the state changed: the caller calls notifyObservers.
 */
public class ZoomState extends Observable {
  private float panX;
  private float panY;
  private float zoom;

  public float getPanX() {
    return panX;
  }

  public float getPanY() {
    return panY;
  }

  public float getZoom() {
    return zoom;
  }

  /**
   * Zoom along x relative to the view width: at zoom 1 an image taller than the view
   * (quotient below 1) covers only that part of the width.
   */
  public float getZoomX(float aspectQuotient) {
    return Math.min(zoom, zoom * aspectQuotient);
  }

  public float getZoomY(float aspectQuotient) {
    return Math.min(zoom, zoom / aspectQuotient);
  }

  public void setPanX(float panX) {
    if (panX != this.panX) {
      this.panX = panX;
      setChanged();
    }
  }

  public void setPanY(float panY) {
    if (panY != this.panY) {
      this.panY = panY;
      setChanged();
    }
  }

  public void setZoom(float zoom) {
    if (zoom != this.zoom) {
      this.zoom = zoom;
      setChanged();
    }
  }
}
