package com.brivenor.image.view.zoom;

import java.util.Observable;

// SKELETON: to be completed by the editor issue.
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

  public void setPanX(float panX) {
    this.panX = panX;
    setChanged();
  }

  public void setPanY(float panY) {
    this.panY = panY;
    setChanged();
  }

  public void setZoom(float zoom) {
    this.zoom = zoom;
    setChanged();
  }
}
