package com.brivenor.image.view.zoom;

import android.content.Context;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch listener of the zoom view. The overlay controls get each touch first; touches they do not
 * take pan the image when dragged, and a touch held for the long-press timeout zooms about the
 * pressed point when then dragged up (in) or down (out).
 */
public class LongPressZoomListener implements View.OnTouchListener {

  private static enum Mode {
    UNDEFINED,
    PAN,
    ZOOM
  }

  private static final long VIBRATE_TIME = 50;
  /** Dragging the whole view height zooms by this factor. */
  private static final float ZOOM_PER_VIEW_HEIGHT = 20f;

  private DynamicZoomControl zoomControl;
  private ImageViewOverlayControls overlayControls;

  private Mode mode = Mode.UNDEFINED;
  private float downX;
  private float downY;
  private float lastX;
  private float lastY;
  /** Image point (fractions of the image size) that stays put while zooming. */
  private float focusX;
  private float focusY;

  private final int touchSlop;
  private final int longPressTimeout = ViewConfiguration.getLongPressTimeout();
  private final Vibrator vibrator;

  private final Runnable longPressRunnable = new Runnable() {
    @Override
    public void run() {
      mode = Mode.ZOOM;
      if (vibrator != null) {
        vibrator.vibrate(VIBRATE_TIME);
      }
    }
  };

  public LongPressZoomListener(Context context) {
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
  }

  public void setZoomControl(DynamicZoomControl zoomControl) {
    this.zoomControl = zoomControl;
  }

  /**
   * null when no overlay is active.
   */
  public void setOverlayControls(ImageViewOverlayControls overlayControls) {
    this.overlayControls = overlayControls;
  }

  public boolean onTouch(View v, MotionEvent event) {
    final int action = event.getAction();
    final float x = event.getX();
    final float y = event.getY();

    if (overlayControls != null && overlayControls.onTouch(v, event)) {
      // The overlay took it: no long press may start from this touch.
      v.removeCallbacks(longPressRunnable);
      mode = Mode.UNDEFINED;
      lastX = x;
      lastY = y;
      return true;
    }

    switch (action) {
      case MotionEvent.ACTION_DOWN:
        mode = Mode.UNDEFINED;
        downX = x;
        downY = y;
        focusX = zoomControl.getImageX(x / v.getWidth());
        focusY = zoomControl.getImageY(y / v.getHeight());
        v.postDelayed(longPressRunnable, longPressTimeout);
        break;
      case MotionEvent.ACTION_MOVE:
        final float dx = (x - lastX) / v.getWidth();
        final float dy = (y - lastY) / v.getHeight();
        if (mode == Mode.UNDEFINED && Math.hypot(x - downX, y - downY) > touchSlop) {
          // Moved before the long press: a drag.
          v.removeCallbacks(longPressRunnable);
          mode = Mode.PAN;
        }
        if (mode == Mode.PAN) {
          zoomControl.pan(-dx, -dy);
        } else if (mode == Mode.ZOOM) {
          zoomControl.zoom((float) Math.pow(ZOOM_PER_VIEW_HEIGHT, -dy), focusX, focusY);
        }
        break;
      default:
        // Up or cancel ends the gesture.
        v.removeCallbacks(longPressRunnable);
        mode = Mode.UNDEFINED;
        break;
    }
    lastX = x;
    lastY = y;
    return true;
  }
}
