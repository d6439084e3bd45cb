package com.brivenor.image.make;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceView;

// SKELETON: to be completed by the camera issue.
public class Preview extends SurfaceView {

  public interface OnStartPreviewEvent {
    void onStartPreview();

    void onStopPreview();
  }

  public Preview(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setOnStartPreviewEvent(OnStartPreviewEvent onStartPreviewEvent) {
  }

  public void setCameraAndRun(Camera camera, Camera.Parameters parameters) {
  }

  public void startPreview() {
  }

  public void removeCamera() {
  }
}
