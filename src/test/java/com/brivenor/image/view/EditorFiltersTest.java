/*
 * Drives the editor's effects menu without running the filter screen: the intent each menu item
 * starts is inspected, and filter results are fed back as if that screen had returned them. The
 * two-colour photo lets a preview or filtered image be checked by sampling one pixel per half.
 * Each test starts from one history entry, the loaded photo; a completed filter adds a second, and
 * undo returns to one.
 */
package com.brivenor.image.view;

import static com.brivenor.image.view.EditorTestSupport.menu;
import static com.brivenor.image.view.EditorTestSupport.photo;
import static com.brivenor.image.view.EditorTestSupport.startEditor;
import static com.brivenor.image.view.EditorTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.brivenor.R;
import com.brivenor.image.filter2.FilterActivity;
import com.brivenor.image.filter2.FilterListHelper;
import com.brivenor.image.filter2.ImageProcessingHandler;
import com.brivenor.image.filter2.impl.basic.BrightnessFilter;
import com.brivenor.image.view.zoom.ImageZoomView;
import com.brivenor.stubs.StandInMediaStore;
import com.brivenor.tools.NativeImageProcessing;

import java.io.File;
import java.io.FileInputStream;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The editor's side of the filter screen, on a 200x100 photo: left half red, right half blue. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class EditorFiltersTest {
  private ViewPhotoActivity activity;
  private ImageZoomView view;

  @Before
  public void open() throws Exception {
    StandInMediaStore.install();
    Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
    // Columns 0 to 99 are red and 100 to 199 blue, so any horizontal scaling keeps the colour
    // boundary at half the width.
    for (int x = 0; x < 200; x++) for (int y = 0; y < 100; y++) b.setPixel(x, y, x < 100 ? Color.RED : Color.BLUE);
    activity = startEditor(photo("photo.png", b));
    view = activity.findViewById(R.id.imagePreview);
    // The image arrives after the activity is set up, so the test waits for a history entry and
    // for the view to hold the full 200-pixel-wide image.
    waitFor(() -> !activity.history.isEmpty() && view.getImage() != null && view.getImage().getWidth() == 200);
  }

  /** Chooses a set in the effects menu; returns the intent it starts. */
  private Intent effects(int label) {
    activity.onEffects(view);
    menu(activity.getString(label));
    return shadowOf(activity).getNextStartedActivity();
  }

  @Test
  public void eachSetOpensTheFilterScreenWithTheVisibleImage() throws Exception {
    int[] labels = {R.string.basic_filters_menu_item, R.string.color_filters_menu_item, R.string.blurs_menu_item};
    String[] sets = {FilterListHelper.BASIC_FILTERS, FilterListHelper.COLOR_FILTERS, FilterListHelper.BLUR_FILTERS};
    for (int s = 0; s < 3; s++) {
      Intent started = effects(labels[s]);
      assertEquals(FilterActivity.class.getName(), started.getComponent().getClassName());
      assertEquals(sets[s], started.getStringExtra("filtersSet"));
      int w = started.getIntExtra("width", 0), h = started.getIntExtra("height", 0);
      // the image fitted to the view width: the visible part is the image at previewZoom
      float zoom = started.getFloatExtra("previewZoom", 0);
      assertEquals(view.getWidth(), w);
      // For a view 400 pixels wide, for instance, the zoom is 400 / 200 = 2 and the height should
      // be 100 * 2 = 200, within 1.5 for rounding.
      assertEquals(w / 200f, zoom, 0.01f);
      assertEquals(100 * zoom, h, 1.5f);
      Bitmap preview = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      // The preview pixels are in a temporary file at the intent's data path, decoded into a
      // bitmap of exactly the announced width and height.
      try (FileInputStream in = new FileInputStream(new File(started.getData().getPath()))) {
        NativeImageProcessing.loadTempFileToBitmap(in, preview);
      }
      // A quarter and three quarters across fall well inside each half, so the samples do not
      // depend on how the boundary column was scaled.
      assertEquals(Color.RED, preview.getPixel(w / 4, h / 2));
      assertEquals(Color.BLUE, preview.getPixel(3 * w / 4, h / 2));
    }
  }

  @Test
  public void appliedFilterChangesTheFullImageUndoAndCancelKeepIt() throws Exception {
    Bitmap before = view.getImage().copy(Bitmap.Config.ARGB_8888, true);
    Intent started = effects(R.string.basic_filters_menu_item);
    // A cancel result with no data must leave image and history untouched; idling the main looper
    // lets the result be handled before the checks.
    shadowOf(activity).receiveResult(started, FilterActivity.CANCEL_RESULT, null);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, activity.history.size());
    assertTrue(before.sameAs(view.getImage()));

    // what FilterActivity.onComplete returns for brightness +50
    TreeMap<String, String> params = new TreeMap<String, String>();
    params.put("lightnessAmount", "50");
    started = effects(R.string.basic_filters_menu_item);
    shadowOf(activity).receiveResult(started, FilterActivity.COMPLETE_RESULT,
        new Intent().putExtra("filter", BrightnessFilter.class.getName()).putExtra("filterParams", params));
    // The filtered image appears only after the result is handled, so the test polls until the
    // second history entry exists.
    waitFor(() -> activity.history.size() == 2);

    // the full image is what the filter makes of it
    Bitmap expected = before.copy(Bitmap.Config.ARGB_8888, true);
    // The expected pixels come from running the same filter with the same parameters on a copy of
    // the original, with a handler whose callbacks do nothing.
    FilterListHelper.getFilter(BrightnessFilter.class.getName()).process(activity, expected, null, 1f, true, params,
        new ImageProcessingHandler() {
          public IProgressBar createProgressBar() { return null; }
          public void onBeforeApply() { }
          public void complete(Bitmap b) { }
          public void complete(File f) { }
        }).run();
    // Pixel (50, 50) is pure red with green 0, so green above 20 shows the brightness change
    // reached the shown image.
    assertTrue(Color.green(view.getImage().getPixel(50, 50)) > 20);
    assertTrue(expected.sameAs(view.getImage()));

    activity.onFileMenu(activity.findViewById(R.id.fileButton));
    menu(activity.getString(R.string.undo_menu_item) + " (1)");
    // Undo reloads the image, so the wait also requires a 200-pixel-wide image in the view again.
    waitFor(() -> activity.history.size() == 1 && view.getImage() != null && view.getImage().getWidth() == 200);
    assertTrue(before.sameAs(view.getImage()));
  }
}
