package com.brivenor.image.view.zoom;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

// SKELETON: to be completed by the editor issue.
public class LongPressZoomListener implements View.OnTouchListener {

  public LongPressZoomListener(Context context) {
  }

  public void setZoomControl(DynamicZoomControl zoomControl) {
  }

  public void setOverlayControls(ImageViewOverlayControls overlayControls) {
  }

  public boolean onTouch(View v, MotionEvent event) {
    return false;
  }
}
