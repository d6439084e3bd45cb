/*
 * Reads and writes string settings in one private SharedPreferences file. The file is opened
 * through the application context on every call, so the activity only supplies a context. The
 * public constants are the keys and fixed strings that callers pass in. getConfiguration returns
 * the caller's default when a key has no value, and setConfiguration commits before returning.
 */
package com.brivenor;

import android.app.Activity;
import android.content.SharedPreferences;

public class Configuration {

  public static final String SLIDESHOW_SHOW_FILE_INFO = "slideshow_show_file_info";

  public static final String GALLERY_STYLE = "gallery_style";

  public static final String GOOGLE_PLAY_CAMERA_MANIA_PRO_URL = "https://play.google.com/store/apps/details?id=com.brivenor.pro";

  public static final String GOOGLE_PLAY_APPLICATION_LIST_URL = "https://play.google.com/store/apps/developer?id=Example+Developer";

  public static final String PAYPAL_DONATION_URL = "https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_BUTTON_ID";

  public static final String GALLERY_THUMB_SIZE_DP = "GALLERY_THUMB_SIZE_DP";

  public static final String GALLERY_ACTION_BAR = "gallery_action_bar";
  public static final String CAMERA_ACTIVITY = "camera_activity";
  public static final String EDITOR_ACTION_BAR = "editor_action_bar";

  public static final String GALLERY_DIRECTORY = "galleryDirectory";
  public static final String EDITOR_DEFAULT_IMAGE_SIZE_LIMIT = "EDITOR_DEFAULT_IMAGE_SIZE_LIMIT";

  public static final String APP_VERSION = "APP_VERSION";

  /**
   * Name of the preferences file; changing it leaves earlier saved values in the old file, where
   * this class no longer reads them.
   */
  private static final String SHARED_PREFERENCES = "CameraMania";

  private Activity activity;
 
  public Configuration(Activity activity) {
    this.activity = activity;
  }

  public String getConfiguration(String name, String defaultValue) {
    SharedPreferences sharedPreferences = activity.getApplicationContext().getSharedPreferences(SHARED_PREFERENCES, Activity.MODE_PRIVATE);
    return sharedPreferences.getString(name, defaultValue);
  }

  public void setConfiguration(String name, String value) {
    SharedPreferences sharedPreferences = activity.getApplicationContext().getSharedPreferences(SHARED_PREFERENCES, Activity.MODE_PRIVATE);
    SharedPreferences.Editor edit = sharedPreferences.edit();
    edit.putString(name, value);
    // commit writes on the calling thread and reports success, which is ignored here.
    edit.commit();
  }

}
