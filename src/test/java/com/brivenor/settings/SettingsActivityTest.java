/*
 * Drives the settings screen under Robolectric and checks three things: each control writes its
 * value to the stored configuration at once, a reopened screen shows the stored values, and the
 * gallery, camera choice and photo editor read those values when they next start. openSettings
 * builds a fresh screen and refills the boxes and bars lists by walking its view tree, so the list
 * indices used in every test refer to the latest screen. Stored values outlive a screen within a
 * test, so a second screen or another activity sees the changes the first one made.
 */
package com.brivenor.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivenor.Configuration;
import com.brivenor.FileUtil;
import com.brivenor.R;
import com.brivenor.gallery.GalleryActivity;
import com.brivenor.image.make.MakePhotoActivity;
import com.brivenor.image.view.ViewPhotoActivity;
import com.brivenor.stubs.StandInMediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
  /**
   * A fresh folder for each test, deleted afterwards; it holds the gallery's folder and the photo
   * the editor opens.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The screen built by the latest openSettings call; saved() and text() read through it.
   */
  private Activity settings;
  /**
   * Check boxes and seek bars in the order collect meets them, which is the layout's order; both
   * lists are cleared and refilled on each openSettings.
   */
  private final List<CheckBox> boxes = new ArrayList<>();
  private final List<SeekBar> bars = new ArrayList<>();

  /** Opens the settings screen; its check boxes are gallery bar, camera, editor bar; its bars thumb size, size limit. */
  private void openSettings() {
    // setup() takes the activity through create, start and resume and makes it visible, so its
    // views exist before they are searched.
    settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    boxes.clear();
    bars.clear();
    // The search starts at the container view, so only the controls under it are collected.
    collect(settings.findViewById(R.id.container));
  }

  /**
   * Depth-first walk that visits a group before its children, so list order follows the layout; a
   * view lands in at most one list, since neither a CheckBox nor a SeekBar is a ViewGroup.
   */
  private void collect(View view) {
    if (view instanceof CheckBox) boxes.add((CheckBox) view);
    if (view instanceof SeekBar) bars.add((SeekBar) view);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i));
    }
  }

  /**
   * Reads a key through a new Configuration on the screen's context, so the value comes from
   * storage and not from the controls; null is passed as the default argument.
   */
  private String saved(String key) {
    return new Configuration(settings).getConfiguration(key, null);
  }

  /**
   * Text of the view with this id; the id must name a TextView, or the cast throws.
   */
  private String text(int id) {
    return ((TextView) settings.findViewById(id)).getText().toString();
  }

  @Test
  public void eachSettingIsSavedAtOnceAndShownAgain() {
    openSettings();
    assertEquals(3, boxes.size());
    for (CheckBox box : boxes) assertTrue(box.isChecked());
    // 110 dp by default: on the 320 x 470 px test screen 3 thumbnails across, 4 in landscape.
    assertEquals(30, bars.get(0).getProgress());
    assertEquals("3", text(R.id.itemCountInPortraitMode));
    assertEquals("4", text(R.id.itemCountInLandscapeMode));
    assertEquals("1200 " + settings.getString(R.string._pixels), text(R.id.maximumSizeOfLongestSide));

    // Each click unchecks one box, and its value must already be stored when the next line reads
    // it; no save button is pressed.
    boxes.get(0).performClick();
    assertEquals("hide", saved("gallery_action_bar"));
    boxes.get(1).performClick();
    assertEquals("default", saved("camera_activity"));
    boxes.get(2).performClick();
    assertEquals("hide", saved("editor_action_bar"));
    bars.get(0).setProgress(120);
    // Progress 120 is stored as 200 dp, and the 110 dp default sat at 30, so the stored size is
    // progress plus 80; at 200 dp only 2 thumbnails fit across.
    assertEquals("200", saved("GALLERY_THUMB_SIZE_DP"));
    assertEquals("2", text(R.id.itemCountInPortraitMode));
    bars.get(1).setProgress(7);
    // Position 7 here and position 0 in the editor test give 1500 and 800 px, which fit 800 + 100
    // × progress.
    assertEquals("1500", saved("EDITOR_DEFAULT_IMAGE_SIZE_LIMIT"));
    // The bar's last position stands for no limit: it is stored as "0", and the label switches to
    // the unlimited text.
    bars.get(1).setProgress(bars.get(1).getMax());
    assertEquals("0", saved("EDITOR_DEFAULT_IMAGE_SIZE_LIMIT"));
    assertEquals(settings.getString(R.string.unlimited), text(R.id.maximumSizeOfLongestSide));

    // A second screen reads back what the first stored: boxes unchecked, the thumbnail bar at 120
    // and the size bar at its end.
    openSettings();
    for (CheckBox box : boxes) assertFalse(box.isChecked());
    assertEquals(120, bars.get(0).getProgress());
    assertEquals(bars.get(1).getMax(), bars.get(1).getProgress());
    assertEquals(settings.getString(R.string.unlimited), text(R.id.maximumSizeOfLongestSide));
  }

  @Test
  public void galleryFollowsItsSettings() throws Exception {
    // The system camera's file is handed over through the media library.
    StandInMediaStore.install();
    // The gallery is pointed at the empty temp folder; the same intent is used again for the
    // second gallery.
    Intent open = new Intent(Intent.ACTION_MAIN, Uri.fromFile(tmp.getRoot()));
    GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, open).setup().get();
    // With the gallery bar box checked, the full-screen flag is clear and the action bar shows.
    assertEquals(0, gallery.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    assertEquals(3, ((GridView) gallery.findViewById(R.id.gridview)).getNumColumns());
    // onShowCamera is called directly with a null view; with the camera box checked, it starts the
    // in-app MakePhotoActivity.
    gallery.onShowCamera(null);
    assertEquals(MakePhotoActivity.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());

    // Unchecks the gallery bar and camera boxes and sets the thumbnails to 200 dp.
    openSettings();
    boxes.get(0).performClick();
    boxes.get(1).performClick();
    bars.get(0).setProgress(120);

    // A new gallery is built so that it reads the changed settings when it starts.
    gallery = Robolectric.buildActivity(GalleryActivity.class, open).setup().get();
    assertTrue((gallery.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    assertEquals(2, ((GridView) gallery.findViewById(R.id.gridview)).getNumColumns());
    gallery.onShowCamera(null);
    // With the camera box unchecked, the system camera is asked for through ACTION_IMAGE_CAPTURE
    // instead.
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(gallery).getNextStartedActivity().getAction());
  }

  @Test
  public void editorFollowsItsSettings() throws Exception {
    openSettings();
    // Hides the editor's action bar and moves the size bar to 0, which stands for an 800 px limit.
    boxes.get(2).performClick();
    bars.get(1).setProgress(0);
    File photo = tmp.newFile("photo.jpg");
    // A 1000 × 500 photo: scaling the longest side to 800 px gives a factor of 0.8, so 800 × 400
    // with the aspect ratio kept.
    Bitmap bitmap = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888);
    try (FileOutputStream out = new FileOutputStream(photo)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }

    Activity editor = Robolectric.buildActivity(ViewPhotoActivity.class,
        new Intent(Intent.ACTION_VIEW, Uri.fromFile(photo))).setup().get();
    assertTrue((editor.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    // Opened scaled down to 800 px on the longest side (1200 px by default).
    TextView size = editor.findViewById(R.id.textViewFileSize);
    // The size label is filled later, so the loop idles the main looper every 10 ms, up to 3000
    // times (about 30 s), until the label holds a width-x-height text.
    for (int i = 0; i < 3000 && !size.getText().toString().contains("x"); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals("800x400", size.getText().toString());
  }

  @Test
  public void cachedThumbnailsAreCleared() throws Exception {
    openSettings();
    // A file placed in the app's cache folder stands for one cached thumbnail.
    File cached = new File(FileUtil.createCacheDirFile(settings), "thumb.jpg");
    assertTrue(cached.createNewFile());
    ((Button) settings.findViewById(R.id.button)).performClick();
    assertFalse(cached.exists());

    // The first change of the thumbnail size clears the cache too; later moves keep it.
    assertTrue(cached.createNewFile());
    bars.get(0).setProgress(50);
    assertFalse(cached.exists());
    assertTrue(cached.createNewFile());
    bars.get(0).setProgress(60);
    assertTrue(cached.exists());
  }
}
