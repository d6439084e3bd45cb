package com.brivenor.image.view;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.brivenor.R;
import com.brivenor.image.view.zoom.ImageZoomView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the tests that drive the photo editor (ViewPhotoActivity) share. */
public final class EditorTestSupport {
  private EditorTestSupport() {
  }

  /** Writes the bitmap to Pictures/NAME on the external storage: PNG for a .png name, else JPEG, quality 100. */
  public static File photo(String name, Bitmap bitmap) throws IOException {
    File photo = new File(Environment.getExternalStorageDirectory(), "Pictures/" + name);
    photo.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(photo)) {
      bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
    }
    return photo;
  }

  /** The intent that opens the photo in the editor (a file:// uri). */
  public static Intent editorIntent(File photo) {
    return new Intent(RuntimeEnvironment.getApplication(), ViewPhotoActivity.class).setData(Uri.fromFile(photo));
  }

  /** The editor started and shown on the photo; its image is still loading. */
  public static ViewPhotoActivity startEditor(File photo) {
    return Robolectric.buildActivity(ViewPhotoActivity.class, editorIntent(photo)).setup().get();
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Idles the main looper until the condition holds (20 s at the most), then once more. */
  public static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; !condition.getAsBoolean(); i++) {
      if (i > 2000) fail("timed out");
      Thread.sleep(10);
      idle();
    }
    idle();
  }

  public static PopupWindow latestPopup() {
    return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
  }

  /** Index of the latest popup menu's first row with the label (with prefix: whose label starts with it); -1 if none. */
  private static int row(ListView list, String label, boolean prefix) {
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      String text = ((PopupMenu.PopupMenuItem) list.getAdapter().getItem(i)).text;
      if (prefix ? text.startsWith(label) : text.equals(label)) return i;
    }
    return -1;
  }

  /** Clicks the item of the latest popup menu with the given label. */
  public static void menu(String label) {
    menu(label, false);
  }

  /** Clicks the item of the latest popup menu with the given label, or with prefix, whose label starts with it. */
  public static void menu(String label, boolean prefix) {
    ListView list = (ListView) latestPopup().getContentView();
    int i = row(list, label, prefix);
    if (i < 0) fail("no menu item " + label);
    list.performItemClick(list, i, i);
    idle();
  }

  public static boolean menuHas(String label) {
    return row((ListView) latestPopup().getContentView(), label, false) >= 0;
  }

  /** Opens the editor's text menu, then clicks the item of each label in turn (see menu). */
  public static void textMenu(Activity activity, boolean prefix, int... labels) {
    activity.findViewById(R.id.textMenuButton).performClick();
    idle();
    for (int label : labels) {
      menu(activity.getString(label), prefix);
    }
  }

  public static void touch(View view, int action, float x, float y, long time) {
    view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
  }

  /** What the view draws. */
  public static Bitmap render(View view) {
    Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(b));
    return b;
  }

  /** Bounds of the pixels that match; null if none does. */
  public static Rect bounds(Bitmap b, IntPredicate pixel) {
    Rect r = null;
    for (int y = 0; y < b.getHeight(); y++) {
      for (int x = 0; x < b.getWidth(); x++) {
        if (pixel.test(b.getPixel(x, y))) {
          if (r == null) r = new Rect(x, y, x + 1, y + 1); else r.union(x, y);
        }
      }
    }
    return r;
  }

  /** The canvas point of image point (x, y). */
  public static float[] canvas(ImageZoomView view, float x, float y) {
    Rect src = view.getSourceRect(), dst = view.getDestinationRect();
    float scale = (float) dst.width() / src.width();
    return new float[] {dst.left + (x - src.left) * scale, dst.top + (y - src.top) * scale};
  }
}
