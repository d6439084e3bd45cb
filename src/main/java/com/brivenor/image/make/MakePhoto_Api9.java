/*
 * Handles the camera calls that take a camera id and need API level 9: opening a camera by id, and
 * labelling an info view with whether that camera faces back or front.
 */
package com.brivenor.image.make;

import android.annotation.TargetApi;
import android.app.Activity;
import android.hardware.Camera;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.brivenor.R;

public class MakePhoto_Api9 {

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void updateCameraInfo(Activity activity, View infoView, int selectedCameraId) {
        // With no info view there is nothing to label, so camera info is not queried.
        if (infoView != null) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            // Fills the given CameraInfo in place for this id.
            Camera.getCameraInfo(selectedCameraId, cameraInfo);
            TextView facing = (TextView) infoView.findViewById(R.id.textViewCamera);
            // Any camera that is not back-facing is labelled as front.
            facing.setText(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK
                    ? activity.getString(R.string.camera_back)
                    : activity.getString(R.string.camera_front));
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static Camera openCamera(int selectedCameraId) {
        return Camera.open(selectedCameraId);
    }
}
