package com.brivenor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;

import com.brivenor.image.make.MakePhotoActivity;
import com.brivenor.settings.SettingsActivity;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;

public class ActivityUtil {

  /**
   * Callers tell these results apart in onActivityResult, so the three codes must stay distinct.
   */
  public final static int CUSTOM_CAMERA_ACTIVITY_CODE = 123;
  public final static int DEFAULT_CAMERA_ACTIVITY_CODE = 124;
  public final static int DEFAULT_VIDEO_CAMERA_ACTIVITY_CODE = 125;
  
  public static void openDefaultCamera(Activity activity,File currentDirectory) {
    // create Intent to take a picture and return control to the calling
    // application
    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

    // create a file to save the image
    File file = MakePhotoActivity.createImageFile(currentDirectory);

    // With EXTRA_OUTPUT the camera app writes the full image to this file, so the result Intent
    // may carry no data. Read the image from the file.
    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file)); // set
    // the
    // image
    // file
    // name

    // start the image capture Intent
    activity.startActivityForResult(intent, DEFAULT_CAMERA_ACTIVITY_CODE);

  }
 

  public static void openCustomCamera(Activity activity,File currentDirectory) {
    Intent intent = new Intent(activity, MakePhotoActivity.class);
    // The target directory travels as the Intent data URI.
    intent.setData(Uri.fromFile(currentDirectory));
    // The request code is also sent as an extra for the started activity to read.
    intent.putExtra("requestCode", CUSTOM_CAMERA_ACTIVITY_CODE);
    activity.startActivityForResult(intent, CUSTOM_CAMERA_ACTIVITY_CODE);
  }

  public static void openSettings(Activity activity) {
    Intent intent = new Intent(activity, SettingsActivity.class);
    activity.startActivity(intent);
  }
  
  public static void openDefaultVideoCamera(Activity activity,File currentDirectory) {
    // create Intent to take a video and return control to the calling
    // application
    Intent videoCapture = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    // No output location is given, so the camera app chooses where the video is saved.
    // currentDirectory is not used.
    activity.startActivityForResult(videoCapture, DEFAULT_VIDEO_CAMERA_ACTIVITY_CODE);
  }
  
  public static boolean thisVersionHaveAds(Activity activity) {
    String appType = activity.getResources().getString(R.string.app_type);
    // Ads are enabled only when the app_type resource contains "ads".
    return appType!=null&&appType.contains("ads");
  }

  /**
   * The container id must exist in the activity's current layout. Otherwise findViewById returns
   * null and addView throws a NullPointerException.
   */
  public static AdView createAddView(Activity activity,int bodyContaiderRes) {
    AdView adView = new AdView(activity, AdSize.SMART_BANNER, "YOUR_AD_UNIT_ID");

    // Find the Ad Container
    ViewGroup galleyBodyContainer = (ViewGroup) activity.findViewById(bodyContaiderRes);
    // Add the adView to it
    galleyBodyContainer.addView(adView);
    
    // Initiate a generic request to load it with an ad
    adView.loadAd(new AdRequest());
    
    return adView;
  }
}
