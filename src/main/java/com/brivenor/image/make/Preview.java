package com.brivenor.image.make;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the preview of the camera the activity opened. The activity opens and releases the camera;
 * this view only uses it. The preview starts once both the camera and the surface are there,
 * whichever comes first, and onStartPreview then tells the activity it may shoot.
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {

  private static final String TAG = Preview.class.getSimpleName();

  public interface OnStartPreviewEvent {
    void onStartPreview();

    void onStopPreview();
  }

  private OnStartPreviewEvent onStartPreviewEvent;
  private Camera camera;
  private Camera.Parameters parameters;
  private boolean surfaceReady = false;
  private boolean previewRunning = false;

  public Preview(Context context, AttributeSet attrs) {
    super(context, attrs);
    SurfaceHolder holder = getHolder();
    holder.addCallback(this);
    // Needed by the camera before Android 3.0; ignored after.
    holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
  }

  public void setOnStartPreviewEvent(OnStartPreviewEvent onStartPreviewEvent) {
    this.onStartPreviewEvent = onStartPreviewEvent;
  }

  /**
   * UI thread. Takes the opened camera with its parameters; the preview starts now if the surface
   * exists, otherwise when it is created.
   */
  public synchronized void setCameraAndRun(Camera camera, Camera.Parameters parameters) {
    this.camera = camera;
    this.parameters = parameters;
    if (surfaceReady) {
      showOnSurface();
    }
  }

  private void showOnSurface() {
    try {
      camera.setParameters(parameters);
      camera.setPreviewDisplay(getHolder());
      startPreview();
    } catch (IOException e) {
      Log.e(TAG, "Can't show the camera preview", e);
    }
  }

  /**
   * Starts the preview, also again after a picture was taken (taking one stops it).
   */
  public synchronized void startPreview() {
    if (camera != null && surfaceReady) {
      camera.startPreview();
      previewRunning = true;
      if (onStartPreviewEvent != null) {
        onStartPreviewEvent.onStartPreview();
      }
    }
  }

  private void stopPreview() {
    if (previewRunning) {
      camera.stopPreview();
      previewRunning = false;
    }
    if (onStartPreviewEvent != null) {
      onStartPreviewEvent.onStopPreview();
    }
  }

  /**
   * UI thread or the activity's camera thread. Stops the preview and lets go of the camera; the
   * activity releases it.
   */
  public synchronized void removeCamera() {
    if (camera != null) {
      stopPreview();
      try {
        camera.setPreviewDisplay(null);
      } catch (IOException e) {
        Log.e(TAG, "Can't detach the camera preview", e);
      }
      camera = null;
      parameters = null;
    }
  }

  @Override
  public synchronized void surfaceCreated(SurfaceHolder holder) {
    surfaceReady = true;
    if (camera != null) {
      showOnSurface();
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
  }

  @Override
  public synchronized void surfaceDestroyed(SurfaceHolder holder) {
    surfaceReady = false;
    if (camera != null) {
      stopPreview();
    }
  }
}
