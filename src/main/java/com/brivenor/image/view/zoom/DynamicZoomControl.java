package com.brivenor.image.view.zoom;

// SKELETON: to be completed by the editor issue.
public class DynamicZoomControl {
  private final ZoomState zoomState = new ZoomState();

  public ZoomState getZoomState() {
    return zoomState;
  }

  public void setAspectQuotient(AspectQuotient aspectQuotient) {
  }

  public void zoom(float factor, float x, float y) {
  }
}
