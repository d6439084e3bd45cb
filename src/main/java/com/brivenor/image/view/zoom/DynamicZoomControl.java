package com.brivenor.image.view.zoom;

import java.util.Observable;
import java.util.Observer;

/**
 * Changes a ZoomState: zoom about a focus point and pan, keeping the zoom within 1..16 and the
 * image in view. Follows the aspect quotient of the view so the limits hold after the image or
 * the view size changes.
 */
public class DynamicZoomControl implements Observer {

  public static final float MIN_ZOOM = 1f;
  public static final float MAX_ZOOM = 16f;

  private final ZoomState zoomState = new ZoomState();
  private AspectQuotient aspectQuotient;

  public ZoomState getZoomState() {
    return zoomState;
  }

  public void setAspectQuotient(AspectQuotient aspectQuotient) {
    if (this.aspectQuotient != null) {
      this.aspectQuotient.deleteObserver(this);
    }
    this.aspectQuotient = aspectQuotient;
    this.aspectQuotient.addObserver(this);
  }

  private float getAspectQuotient() {
    return aspectQuotient != null ? aspectQuotient.get() : 1f;
  }

  /**
   * Multiplies the zoom by factor. x and y are an image point (fractions of the image width and
   * height) that stays where it is on the screen; passing the pan point zooms about the view
   * centre.
   */
  public void zoom(float factor, float x, float y) {
    final float aq = getAspectQuotient();
    final float prevZoomX = zoomState.getZoomX(aq);
    final float prevZoomY = zoomState.getZoomY(aq);

    zoomState.setZoom(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomState.getZoom() * factor)));

    final float newZoomX = zoomState.getZoomX(aq);
    final float newZoomY = zoomState.getZoomY(aq);

    zoomState.setPanX(x - (x - zoomState.getPanX()) * prevZoomX / newZoomX);
    zoomState.setPanY(y - (y - zoomState.getPanY()) * prevZoomY / newZoomY);

    limitPan();
    zoomState.notifyObservers();
  }

  /**
   * Moves the shown part by dx, dy, in fractions of the view width and height.
   */
  public void pan(float dx, float dy) {
    final float aq = getAspectQuotient();
    zoomState.setPanX(zoomState.getPanX() + dx / zoomState.getZoomX(aq));
    zoomState.setPanY(zoomState.getPanY() + dy / zoomState.getZoomY(aq));
    limitPan();
    zoomState.notifyObservers();
  }

  /**
   * The image point under a view point (fractions of the view width and height).
   */
  public float getImageX(float viewX) {
    return zoomState.getPanX() + (viewX - .5f) / zoomState.getZoomX(getAspectQuotient());
  }

  public float getImageY(float viewY) {
    return zoomState.getPanY() + (viewY - .5f) / zoomState.getZoomY(getAspectQuotient());
  }

  private static float limit(float pan, float zoom) {
    // The view shows 1 / zoom of the image; while that is all of it, the image stays centred.
    final float half = .5f / zoom;
    if (half >= .5f) {
      return .5f;
    }
    return Math.max(half, Math.min(1f - half, pan));
  }

  private void limitPan() {
    final float aq = getAspectQuotient();
    zoomState.setPanX(limit(zoomState.getPanX(), zoomState.getZoomX(aq)));
    zoomState.setPanY(limit(zoomState.getPanY(), zoomState.getZoomY(aq)));
  }

  @Override
  public void update(Observable observable, Object data) {
    limitPan();
    zoomState.notifyObservers();
  }
}
