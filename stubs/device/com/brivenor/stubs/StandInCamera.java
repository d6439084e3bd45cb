/*
 * Stand-in for the phone's camera under Robolectric (tests and the start command); a device
 * cannot run here. It is Robolectric's ShadowCamera with:
 * - install(): a back camera (id 0) with zoom, white balance, scene, ISO and focus modes a phone's
 *   back camera reports, and a front camera (id 1) with no flash, no zoom, fixed focus and its own
 *   smaller picture sizes, each with fresh parameters; the camera screen's Preview is handed its
 *   drawing surface when the screen shows (as a device's window system does; Robolectric
 *   creates none);
 * - autofocus that succeeds, and takePicture answering with a real JPEG of a plain grey frame
 *   of the set picture size (the plain shadow hands over no bytes). Callbacks arrive on the main
 *   looper, as a device delivers them.
 * Active through the shadows= line of src/test/resources/robolectric.properties.
 */
package com.brivenor.stubs;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.brivenor.image.make.Preview;

import java.io.ByteArrayOutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(Camera.class)
public class StandInCamera extends ShadowCamera {

  /** The grey of every picture. */
  public static final int FRAME_COLOR = 0xff808080;

  @RealObject private Camera realCamera;

  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  /** Registers a back (id 0) and a front camera (id 1) and gives the camera screen its preview surface. */
  public static void install() {
    // Also drops the parameters an earlier run left on the cameras.
    ShadowCamera.clearCameraInfo();
    Camera.Parameters back = addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
    back.set("zoom-supported", "true");
    back.set("max-zoom", "4");
    back.set("zoom-ratios", "100,150,200,250,300");
    back.set("zoom", "0");
    back.set("whitebalance-values", "auto,daylight,cloudy-daylight,fluorescent,incandescent");
    back.set("whitebalance", "auto");
    back.set("scene-mode-values", "auto,night");
    back.set("scene-mode", "auto");
    back.set("iso-values", "auto,100,200,400");
    back.set("iso", "auto");
    back.set("focus-mode-values", "auto,infinity");
    Camera.Parameters front = addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
    front.remove("flash-mode-values");
    front.remove("flash-mode");
    front.set("picture-size-values", "640x480,320x240");
    front.set("picture-size", "640x480");
    front.set("focus-mode-values", "fixed");
    front.set("focus-mode", "fixed");
    RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new SurfaceGiver());
  }

  /**
   * Registers a camera and returns its parameters: the shadow keeps that object from the first
   * open on, so what is set on it is what every later open of the camera reports.
   */
  private static Camera.Parameters addCamera(int id, int facing, int orientation) {
    Camera.CameraInfo info = new Camera.CameraInfo();
    info.facing = facing;
    info.orientation = orientation;
    ShadowCamera.addCameraInfo(id, info);
    Camera camera = Camera.open(id);
    Camera.Parameters parameters = camera.getParameters();
    camera.release();
    return parameters;
  }

  @Implementation
  @Override
  protected void autoFocus(Camera.AutoFocusCallback callback) {
    super.autoFocus(callback);
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (hasRequestedAutoFocus()) {
          invokeAutoFocusCallback(true, realCamera);
        }
      }
    });
  }

  @Implementation
  @Override
  protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
      final Camera.PictureCallback jpeg) {
    final Camera.Size size = getParameters().getPictureSize();
    // A device stops the preview to take the picture; the app restarts it.
    stopPreview();
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (shutter != null) {
          shutter.onShutter();
        }
        if (raw != null) {
          raw.onPictureTaken(null, realCamera);
        }
        if (jpeg != null) {
          Bitmap frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
          frame.eraseColor(FRAME_COLOR);
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
          jpeg.onPictureTaken(out.toByteArray(), realCamera);
        }
      }
    });
  }

  /** Creates the Preview's surface when its screen starts and destroys it when the screen stops. */
  private static class SurfaceGiver implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityStarted(final Activity activity) {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          Preview preview = findPreview(activity.getWindow().getDecorView());
          if (preview != null) {
            SurfaceHolder holder = preview.getHolder();
            int width = Math.max(preview.getWidth(), 1);
            int height = Math.max(preview.getHeight(), 1);
            for (SurfaceHolder.Callback callback : holderOf(preview).getCallbacks()) {
              callback.surfaceCreated(holder);
              callback.surfaceChanged(holder, PixelFormat.RGBX_8888, width, height);
            }
          }
        }
      });
    }

    @Override
    public void onActivityStopped(Activity activity) {
      Preview preview = findPreview(activity.getWindow().getDecorView());
      if (preview != null) {
        for (SurfaceHolder.Callback callback : holderOf(preview).getCallbacks()) {
          callback.surfaceDestroyed(preview.getHolder());
        }
      }
    }

    private static ShadowSurfaceView.FakeSurfaceHolder holderOf(Preview preview) {
      return ((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder();
    }

    private static Preview findPreview(View view) {
      if (view instanceof Preview) {
        return (Preview) view;
      }
      if (view instanceof ViewGroup) {
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
          Preview found = findPreview(group.getChildAt(i));
          if (found != null) {
            return found;
          }
        }
      }
      return null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
  }
}
