/*
 * Checks the slideshow screen under Robolectric on folders of generated JPEGs. It covers which
 * files are shown and in what order, that swipes move between them, that a menu item toggles the
 * file-info panel and the choice carries to the next slideshow, and that an empty folder ends the
 * screen with a message. Images are not ready at once, so shownColor idles the main looper until
 * the expected bitmap appears. Colours are compared with a tolerance because JPEG is lossy.
 */
package com.brivenor.sideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.brivenor.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SlideshowActivityTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Opens the slideshow on a folder, given as a file URI in an ACTION_VIEW intent, and takes it
   * through create, start and resume.
   */
  private static Activity start(File folder) {
    return Robolectric.buildActivity(SlideshowActivity.class,
        new Intent(Intent.ACTION_VIEW, Uri.fromFile(folder))).setup().get();
  }

  /**
   * Writes a 40 × 30 JPEG of one colour; the width of 40 is what shownColor waits for.
   */
  private static void jpg(File file, int color) throws Exception {
    Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
    b.eraseColor(color);
    try (FileOutputStream out = new FileOutputStream(file)) {
      b.compress(Bitmap.CompressFormat.JPEG, 95, out);
    }
  }

  /** Waits for the shown image to be decoded and returns the colour of its centre. */
  private static int shownColor(Activity activity) throws Exception {
    ViewFlipper flipper = activity.findViewById(R.id.flipperView);
    ImageView view = (ImageView) flipper.getCurrentView();
    Drawable d = view.getDrawable();
    // Polls every 20 ms, up to 1500 times (about 30 s), idling the main looper each time, until
    // the current slide holds a 40-pixel-wide bitmap, that is, a decoded test image rather than
    // any other drawable.
    for (int i = 0; i < 1500 && !(d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 40); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
      d = view.getDrawable();
    }
    // Reads the centre pixel, (20, 15), of the 40 × 30 frame.
    return ((BitmapDrawable) d).getBitmap().getPixel(20, 15);
  }

  private static void assertNear(int expected, int actual) {
    // Passes when red, green and blue each differ by at most 11; alpha is ignored, and the failure
    // message is the actual colour in hex.
    assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 12
        && Math.abs(Color.green(expected) - Color.green(actual)) < 12
        && Math.abs(Color.blue(expected) - Color.blue(actual)) < 12);
  }

  private static void swipe(Activity activity, float fromX, float toX) {
    long t = SystemClock.uptimeMillis();
    // A horizontal drag at y = 200: down at fromX, three moves each a quarter of the way at 10 ms
    // steps, then up at toX after 40 ms; from 300 to 20 the step is -70, so the moves fall at 230,
    // 160 and 90.
    float step = (toX - fromX) / 4;
    activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
    for (int i = 1; i <= 3; i++) {
      activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, fromX + step * i, 200, 0));
    }
    activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 200, 0));
  }

  /** Clicks the only row of the popup the menu key opened and returns its label. */
  private static String clickMenuItem(Activity activity) {
    // Menu key down and up open the popup, and the application's latest popup window is taken as
    // the menu.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
    ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    // Builds row 0 from the adapter and clicks it; the label is read from that same built row.
    View row = list.getAdapter().getView(0, null, list);
    list.performItemClick(row, 0, 0);
    return ((TextView) row.findViewById(R.id.label)).getText().toString();
  }

  @Test
  public void swipesThroughTheFolderImagesAndTogglesFileInfo() throws Exception {
    File folder = tmp.newFolder("photos");
    jpg(new File(folder, "b.jpg"), Color.GREEN);
    jpg(new File(folder, "A.jpg"), Color.RED);
    jpg(new File(folder, "c.JPG"), Color.BLUE);
    // Beside the three images, the folder holds a hidden JPEG, a text file and a directory named
    // like a JPEG; none of these three may be shown, while the upper-case extension is.
    jpg(new File(folder, ".hidden.jpg"), Color.WHITE);
    new File(folder, "notes.txt").createNewFile();
    new File(folder, "sub.jpg").mkdir();

    Activity activity = start(folder);
    ViewFlipper flipper = activity.findViewById(R.id.flipperView);
    TextView info = activity.findViewById(R.id.fileInfoPanel);
    // Three slides in the order A.jpg, b.jpg, c.JPG, starting at the first.
    assertEquals(3, flipper.getChildCount());
    assertNear(Color.RED, shownColor(activity));
    assertTrue(info.getText().toString().startsWith("A.jpg"));
    // The panel already holds the file name but is hidden by default.
    assertEquals(View.GONE, info.getVisibility());

    // A right-to-left swipe moves to the next image; a left-to-right swipe goes back.
    swipe(activity, 300, 20);
    assertEquals(1, flipper.getDisplayedChild());
    assertNear(Color.GREEN, shownColor(activity));
    assertTrue(info.getText().toString().startsWith("b.jpg"));
    swipe(activity, 300, 20);
    assertNear(Color.BLUE, shownColor(activity));
    swipe(activity, 20, 300);
    assertEquals(1, flipper.getDisplayedChild());
    assertNear(Color.GREEN, shownColor(activity));
    swipe(activity, 20, 300);
    assertNear(Color.RED, shownColor(activity));

    // With the panel hidden, the menu's single row offers to show it.
    assertEquals(activity.getString(R.string.show_file_info_menu_item), clickMenuItem(activity));
    assertEquals(View.VISIBLE, info.getVisibility());

    // The choice is remembered by the next slideshow.
    Activity again = start(folder);
    assertEquals(View.VISIBLE, again.findViewById(R.id.fileInfoPanel).getVisibility());
    assertEquals(activity.getString(R.string.hide_file_info_menu_item), clickMenuItem(again));
    assertEquals(View.GONE, again.findViewById(R.id.fileInfoPanel).getVisibility());
    // A third slideshow starts with the panel hidden again, because the second one hid it.
    assertEquals(View.GONE, start(folder).findViewById(R.id.fileInfoPanel).getVisibility());
  }

  @Test
  public void emptyFolderSaysItHasNoImages() throws Exception {
    File folder = tmp.newFolder("empty");
    // A folder holding only a text file counts as having no images, so the screen shows a toast
    // and finishes.
    new File(folder, "notes.txt").createNewFile();
    Activity activity = start(folder);
    assertEquals(activity.getString(R.string.no_images_in_this_folder), ShadowToast.getTextOfLatestToast());
    assertTrue(activity.isFinishing());
  }
}
