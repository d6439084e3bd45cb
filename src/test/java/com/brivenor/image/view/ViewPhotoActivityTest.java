/*
 * Drives ViewPhotoActivity through Robolectric on a four-colour 200x100 photo, opening it afresh
 * before each test and judging each tool by what it leaves in the image view, the history list,
 * the dialogs, the menus and the started intents. open() writes the photo, builds the activity and
 * waits for the first history entry, so every test starts from a loaded image with a history of
 * one. Tools are reached the way a user would reach them, through the file, crop and rotate menus.
 * Background edits are awaited by history size. Results are checked by size and by corner colours,
 * since the colour of each quadrant shows how the image was turned or cut.
 */
package com.brivenor.image.view;

import static com.brivenor.image.view.EditorTestSupport.canvas;
import static com.brivenor.image.view.EditorTestSupport.editorIntent;
import static com.brivenor.image.view.EditorTestSupport.latestPopup;
import static com.brivenor.image.view.EditorTestSupport.menuHas;
import static com.brivenor.image.view.EditorTestSupport.render;
import static com.brivenor.image.view.EditorTestSupport.touch;
import static com.brivenor.image.view.EditorTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivenor.FileUtil;
import com.brivenor.R;
import com.brivenor.stubs.StandInMediaStore;
import com.brivenor.image.view.zoom.ImageZoomView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The editor on a 200x100 photo whose quadrants are red (top left), green (top right), blue
 * (bottom left) and white (bottom right).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ViewPhotoActivityTest {
  /**
   * Quadrant colours; every pair differs by 255 in at least one channel, so assertNear's tolerance
   * of 40 still tells them apart once the photo has been written and read back.
   */
  private static final int TL = Color.RED, TR = Color.GREEN, BL = Color.BLUE, BR = Color.WHITE;

  /**
   * The photo file on disk; the save tests decode it again to see what was written.
   */
  private File photo;
  /**
   * The bitmap the view held before the full image loaded; opensThumbnailThenImageFitted checks
   * that it was recycled.
   */
  private Bitmap thumb;
  private ViewPhotoActivity activity;
  private ImageZoomView view;

  @Before
  public void open() throws Exception {
    // Installed before the activity is built, because the activity reads the media library as soon
    // as it is created (see the thumbnail below).
    StandInMediaStore.install();

    // A sibling folder next to the photo; the save-as tests list it as the only destination, and
    // one of them deletes it.
    new File(Environment.getExternalStorageDirectory(), "Pictures/other").mkdirs();
    Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(b);
    // The first clip only narrows the full canvas. Each later clip uses REPLACE, so it does not
    // intersect the previous quadrant, which would leave an empty clip.
    c.clipRect(0, 0, 100, 50); c.drawColor(TL);
    c.clipRect(new Rect(100, 0, 200, 50), android.graphics.Region.Op.REPLACE); c.drawColor(TR);
    c.clipRect(new Rect(0, 50, 100, 100), android.graphics.Region.Op.REPLACE); c.drawColor(BL);
    c.clipRect(new Rect(100, 50, 200, 100), android.graphics.Region.Op.REPLACE); c.drawColor(BR);
    photo = EditorTestSupport.photo("photo.jpg", b);

    // Only create() runs here, so the thumbnail can be read before start and resume let the full
    // image load and replace it.
    ActivityController<ViewPhotoActivity> controller = Robolectric.buildActivity(ViewPhotoActivity.class, editorIntent(photo)).create();
    activity = controller.get();
    view = activity.findViewById(R.id.imagePreview);
    // first shown: the media library's thumbnail of the photo
    thumb = view.getImage();
    controller.start().postCreate(null).resume().visible();
    // The first history entry marks the fully loaded image; later edits are counted up from this
    // size of 1.
    waitFor(() -> !activity.history.isEmpty());
  }

  /** Clicks the item of the latest popup menu, which is showing, with the given label. */
  private void menu(String label) {
    // Fails at once if no menu is showing, rather than clicking an item of a stale menu.
    assertTrue(latestPopup().isShowing());
    EditorTestSupport.menu(label);
  }

  private String s(int id) {
    return activity.getString(id);
  }

  /** Runs a tool that works in the background and waits for the image it reloads. */
  private void waitForEdit(int historySize) throws InterruptedException {
    // History holds the opened image plus one entry per finished edit, so the result of a single
    // rotation is awaited as size 2.
    waitFor(() -> activity.history.size() == historySize);
  }

  private static void assertNear(int expected, int actual) {
    // Compares red, green and blue within 40 each and ignores alpha; on failure the message gives
    // the actual colour in hex.
    assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 40
        && Math.abs(Color.green(expected) - Color.green(actual)) < 40
        && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
  }

  /** Size and corner colours of the edited image. */
  private void assertImage(int width, int height, int tl, int tr, int bl, int br) {
    Bitmap image = view.getImage();
    assertEquals(width, image.getWidth());
    assertEquals(height, image.getHeight());
    // Samples one pixel in from each corner, so that each check lands well inside a single
    // quadrant's colour.
    assertNear(tl, image.getPixel(1, 1));
    assertNear(tr, image.getPixel(width - 2, 1));
    assertNear(bl, image.getPixel(1, height - 2));
    assertNear(br, image.getPixel(width - 2, height - 2));
    // The size label must follow the edit too, as width x height, for example 200x100.
    assertEquals(width + "x" + height, ((TextView) activity.findViewById(R.id.textViewFileSize)).getText().toString());
  }

  /** Canvas point of an image point. */
  private int[] onView(int x, int y) {
    // canvas maps an image point to view coordinates; rounding picks the nearest pixel of a
    // rendered shot.
    float[] p = canvas(view, x, y);
    return new int[] {Math.round(p[0]), Math.round(p[1])};
  }

  @Test
  public void opensThumbnailThenImageFitted() {
    // The media library's thumbnail was shown first and dropped once the image was loaded.
    assertNotNull(thumb);
    // Recycled means the thumbnail bitmap was released once the decoded photo took its place.
    assertTrue(thumb.isRecycled());
    assertEquals("photo.jpg", ((TextView) activity.findViewById(R.id.textViewFileName)).getText().toString());
    assertImage(200, 100, TL, TR, BL, BR);
    // Zoom 1: the whole image, fitted to the view width and centred.
    assertEquals(new Rect(0, 0, 200, 100), view.getSourceRect());
    Rect dst = view.getDestinationRect();
    // A 2:1 image in a portrait view fills the width and leaves bands above and below, so its
    // centre stays within 1 pixel of half the view height.
    assertEquals(view.getWidth(), dst.width());
    assertEquals(view.getHeight() / 2, dst.centerY(), 1);
    Bitmap shot = render(view);
    // Image point (20,20) lies in the red quadrant and (180,80) in the white one, so matching
    // colours at the mapped points confirm the image-to-view mapping.
    int[] p = onView(20, 20);
    assertNear(TL, shot.getPixel(p[0], p[1]));
    p = onView(180, 80);
    assertNear(BR, shot.getPixel(p[0], p[1]));
  }

  @Test
  public void zoomsFromFileMenuAndPansByDrag() {
    activity.onFileMenu(activity.findViewById(R.id.fileButton));
    // At zoom 1 there is nothing to zoom out from, so the item is not offered.
    assertFalse(menuHas(s(R.string.zoom_out_menu_item)));
    menu(s(R.string.zoom_in_menu_item));
    // Zooming in halves the visible width to 100 and keeps it centred: (200 - 100) / 2 = 50.
    assertEquals(50, view.getSourceRect().left);
    assertEquals(100, view.getSourceRect().width());

    // A drag to the right shows more of the left side.
    float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
    // A drag of 100 pixels to the right moves the window towards the image's left edge: left falls
    // from 50 to below 40 while the width stays at 100.
    touch(view, MotionEvent.ACTION_DOWN, cx, cy, 0);
    touch(view, MotionEvent.ACTION_MOVE, cx + 50, cy, 10);
    touch(view, MotionEvent.ACTION_MOVE, cx + 100, cy, 20);
    touch(view, MotionEvent.ACTION_UP, cx + 100, cy, 30);
    assertEquals(100, view.getSourceRect().width());
    assertTrue(view.getSourceRect().left < 40);

    activity.onFileMenu(activity.findViewById(R.id.fileButton));
    menu(s(R.string.zoom_out_menu_item));
    assertEquals(new Rect(0, 0, 200, 100), view.getSourceRect());

    // Long press, then drag up: zoom in.
    touch(view, MotionEvent.ACTION_DOWN, cx, cy, 0);
    // Idling the main looper past the long-press timeout lets the pending long-press callback fire
    // before the finger moves.
    ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 10, TimeUnit.MILLISECONDS);
    // After the long press, a drag 100 pixels upward must narrow the source rect below 150 of the
    // photo's 200 pixels.
    touch(view, MotionEvent.ACTION_MOVE, cx, cy - 100, 600);
    touch(view, MotionEvent.ACTION_UP, cx, cy - 100, 610);
    assertTrue(view.getSourceRect().width() < 150);
  }

  @Test
  public void cropsByCornersAfterDraggingOne() {
    activity.onCropMenu(activity.findViewById(R.id.cropButton));
    // Cropping by corners starts with a frame from 20% to 80% of each side, which is x 40..160 and
    // y 20..80 on this photo.
    menu(s(R.string.start_croping_by_corners_menu_item));
    // The frame covers 20%..80%: outside it the image is shaded.
    Bitmap shot = render(view);
    int[] out = onView(10, 10), in = onView(70, 40);
    // (10,10) is full red in the photo, so a red channel under 120 shows the shading outside the
    // frame, while (70,40) inside the frame keeps its red.
    assertTrue(Color.red(shot.getPixel(out[0], out[1])) < 120);
    assertNear(TL, shot.getPixel(in[0], in[1]));

    // Dragging the top left corner to the image corner.
    int[] corner = onView(40, 20);
    Rect dst = view.getDestinationRect();
    touch(view, MotionEvent.ACTION_DOWN, corner[0], corner[1], 0);
    touch(view, MotionEvent.ACTION_MOVE, dst.left + 5, dst.top + 5, 10);
    touch(view, MotionEvent.ACTION_UP, dst.left, dst.top, 20);

    activity.onCropMenu(activity.findViewById(R.id.cropButton));
    // The crop needs no waitForEdit: the frame 0..160 by 0..80 yields 160x80 and a second history
    // entry at once.
    menu(s(R.string.crop_menu_item));
    assertImage(160, 80, TL, TR, BL, BR);
    assertEquals(2, activity.history.size());
  }

  @Test
  public void cropsBySides() {
    activity.onCropMenu(activity.findViewById(R.id.cropButton));
    menu(s(R.string.start_croping_by_sides_menu_item));
    Bitmap shot = render(view);
    // (190,95) is white in the photo, so a low red channel there proves the shading outside the
    // side-crop frame.
    int[] out = onView(190, 95);
    assertTrue(Color.red(shot.getPixel(out[0], out[1])) < 120);
    activity.onCropMenu(activity.findViewById(R.id.cropButton));
    menu(s(R.string.crop_menu_item));
    // Left unchanged, the 20%..80% frame gives 120x60. Its corner samples map to image points
    // (41,21), (158,21), (41,78) and (158,78), which still fall in the four quadrants.
    assertImage(120, 60, TL, TR, BL, BR);
  }

  @Test
  public void resizesToHalf() throws Exception {
    activity.onCropMenu(activity.findViewById(R.id.cropButton));
    menu(s(R.string.resize_menu_item));
    View popup = activity.findViewById(R.id.imageSizePopup);
    assertEquals(View.VISIBLE, popup.getVisibility());
    SeekBar seekBar = activity.findViewById(R.id.imageSizeSeekBar);
    // The test expects 175 as the starting position for the photo's own size, and 75 for half of
    // it. The expected label is built by filling the format's two placeholders by hand.
    assertEquals(175, seekBar.getProgress());
    seekBar.setProgress(75);
    assertEquals(s(R.string.new_image_size).replace("%1$d", "100").replace("%2$d", "50"),
        ((TextView) activity.findViewById(R.id.imageSizeNew)).getText().toString());
    activity.findViewById(R.id.imageSizeResizeButton).performClick();
    // The popup closes on the click, before the background resize has finished.
    assertEquals(View.GONE, popup.getVisibility());
    waitForEdit(2);
    assertImage(100, 50, TL, TR, BL, BR);
  }

  /** Waits for the error message of a failed edit: its progress dialog is closed, the image unchanged. */
  private void assertEditFails() throws InterruptedException {
    // ProgressDialog is itself an AlertDialog, so it must be skipped to reach the error alert that
    // follows it.
    waitFor(() -> {
      AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
      return d != null && !(d instanceof ProgressDialog) && d.isShowing();
    });
    AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(shadowOf(error).getMessage().toString().startsWith("Error"));
    // Every progress dialog shown so far must be closed, not only the latest one.
    for (Dialog d : ShadowDialog.getShownDialogs()) {
      assertFalse(d instanceof ProgressDialog && d.isShowing());
    }
    // The neutral button dismisses the error; a history that still holds only the opened image
    // shows the failed edit added nothing.
    error.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    assertEquals(1, activity.history.size());
  }

  @Test
  public void failedResizeRotateAndFlipCloseTheProgressAndSaySo() throws Exception {
    // A plain file where the temp folder belongs: no edit can write its result.
    File upload = new File(FileUtil.createCacheDirFile(activity), "upload");
    // createNewFile returns false if the name already exists, so this proves the blocking plain
    // file is in place.
    assertTrue(upload.createNewFile());

    activity.onCropMenu(activity.findViewById(R.id.cropButton));
    menu(s(R.string.resize_menu_item));
    activity.findViewById(R.id.imageSizeResizeButton).performClick();
    assertEditFails();
    // Each rotate-menu tool is tried in turn against the same blocked folder, and each must fail
    // on its own with history staying at 1.
    for (int item : new int[] {R.string.rotate_cw_90_menu_item, R.string.flip_vertically_menu_item, R.string.flip_horizontally_menu_item}) {
      activity.onRotateMenu(activity.findViewById(R.id.rotateButton));
      menu(s(item));
      assertEditFails();
    }
  }

  @Test
  public void rotates90Minus90And180ThenUndoes() throws Exception {
    activity.onRotateMenu(activity.findViewById(R.id.rotateButton));
    menu(s(R.string.rotate_cw_90_menu_item));
    waitForEdit(2);
    // Turning clockwise makes 200x100 into 100x200: the old bottom-left (blue) becomes the top
    // left and the old top-left (red) becomes the top right.
    assertImage(100, 200, BL, TL, BR, TR);

    activity.onRotateMenu(activity.findViewById(R.id.rotateButton));
    menu(s(R.string.rotate_ccw_90_menu_item));
    waitForEdit(3);
    assertImage(200, 100, TL, TR, BL, BR);

    activity.onRotateMenu(activity.findViewById(R.id.rotateButton));
    menu(s(R.string.rotate_180_menu_item));
    waitForEdit(4);
    // A 180-degree turn swaps diagonal corners, so red ends up in the bottom right.
    assertImage(200, 100, BR, BL, TR, TL);

    activity.onFileMenu(activity.findViewById(R.id.fileButton));
    // With four history entries the undo item reads with " (3)". One undo drops the 180-degree
    // turn, leaving three entries and the original layout.
    menu(s(R.string.undo_menu_item) + " (3)");
    assertEquals(3, activity.history.size());
    assertImage(200, 100, TL, TR, BL, BR);
  }

  @Test
  public void flipsVerticallyAndHorizontally() throws Exception {
    activity.onRotateMenu(activity.findViewById(R.id.rotateButton));
    menu(s(R.string.flip_vertically_menu_item));
    waitForEdit(2);
    // A vertical flip swaps the top and bottom rows of quadrants; adding a horizontal flip gives
    // the same corners as a 180-degree turn.
    assertImage(200, 100, BL, BR, TL, TR);

    activity.onRotateMenu(activity.findViewById(R.id.rotateButton));
    menu(s(R.string.flip_horizontally_menu_item));
    waitForEdit(3);
    assertImage(200, 100, BR, BL, TR, TL);
  }

  @Test
  public void straightenIsAProFeature() {
    activity.onRotateMenu(activity.findViewById(R.id.rotateButton));
    menu(s(R.string.strighten_menu_item));
    // The item is listed but only shows the pro-version toast.
    assertEquals(s(R.string.this_feature_is_available_in_pro), ShadowToast.getTextOfLatestToast());
    // No straighten frame: the rotate menu still offers the plain rotations.
    activity.onRotateMenu(activity.findViewById(R.id.rotateButton));
    assertTrue(menuHas(s(R.string.rotate_cw_90_menu_item)));
  }

  @Test
  public void savesTheEditedImageAndReopensIt() throws Exception {
    activity.onRotateMenu(activity.findViewById(R.id.rotateButton));
    menu(s(R.string.rotate_cw_90_menu_item));
    waitForEdit(2);
    activity.onFileMenu(activity.findViewById(R.id.fileButton));
    menu(s(R.string.save_menu_item));

    // inJustDecodeBounds reads only the header, which is enough to see that the turned 100x200
    // image overwrote the photo in place.
    BitmapFactory.Options o = new BitmapFactory.Options();
    o.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(photo.getPath(), o);
    assertEquals(100, o.outWidth);
    assertEquals(200, o.outHeight);
    // Saving finishes the editor and starts another activity whose data is the photo's file Uri.
    assertTrue(activity.isFinishing());
    assertEquals(Uri.fromFile(photo), shadowOf(activity).getNextStartedActivity().getData());
  }

  @Test
  public void savesAsNewFileInAnotherFolder() {
    activity.onFileMenu(activity.findViewById(R.id.fileButton));
    menu(s(R.string.save_as_new_file_menu_item));
    assertEquals(View.VISIBLE, activity.findViewById(R.id.createNewFileDialog).getVisibility());
    EditText name = activity.findViewById(R.id.createNewFileDialogFilenameEditText);
    // The name offered is the photo's name without its extension.
    assertEquals("photo", name.getText().toString());

    ListView folders = activity.findViewById(R.id.createNewFileDialogFoldersListView);
    // The single entry is the sibling folder created in open().
    assertEquals(1, folders.getAdapter().getCount());
    folders.performItemClick(folders, 0, 0);
    name.setText("copy");
    ((Button) activity.findViewById(R.id.createNewFileDialogSaveButton)).performClick();

    // The copy keeps the unedited width of 200 and is written to the chosen folder, with .jpg
    // added to the typed name.
    File copy = new File(photo.getParentFile(), "other/copy.jpg");
    assertTrue(copy.exists());
    assertEquals(200, BitmapFactory.decodeFile(copy.getPath()).getWidth());
    assertEquals(View.GONE, activity.findViewById(R.id.createNewFileDialog).getVisibility());
    assertEquals(Uri.fromFile(copy), shadowOf(activity).getNextStartedActivity().getData());
  }

  @Test
  public void savesAsNewFileFromANameWithoutDotAndAGoneFolder() throws Exception {
    // A second editor, opened on a file whose name has no dot, built from the first editor's
    // loaded image.
    ViewPhotoActivity plain = EditorTestSupport.startEditor(EditorTestSupport.photo("plain", view.getImage()));
    waitFor(() -> !plain.history.isEmpty());
    plain.onFileMenu(plain.findViewById(R.id.fileButton));
    menu(plain.getString(R.string.save_as_new_file_menu_item));
    // Without a dot, the whole name is offered.
    assertEquals("plain", ((EditText) plain.findViewById(R.id.createNewFileDialogFilenameEditText)).getText().toString());

    // The folder listed is removed before it is opened: it is shown empty.
    assertTrue(new File(photo.getParentFile(), "other").delete());
    ListView folders = plain.findViewById(R.id.createNewFileDialogFoldersListView);
    folders.performItemClick(folders, 0, 0);
    // Opening the deleted folder lists nothing, and the dialog stays open.
    assertEquals(0, folders.getAdapter().getCount());
    assertEquals(View.VISIBLE, plain.findViewById(R.id.createNewFileDialog).getVisibility());
  }

  @Test
  public void exportListsShareTargets() {
    ResolveInfo target = new ResolveInfo();
    target.activityInfo = new ActivityInfo();
    target.activityInfo.packageName = "org.example.share";
    target.activityInfo.name = "org.example.share.SendActivity";
    target.nonLocalizedLabel = "Send to a friend";
    // The package manager shadow answers ACTION_SEND queries for JPEG images with this one target,
    // so the export menu shows its label.
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), target);

    // onExport is given a new View that is not attached to any layout.
    activity.onExport(new View(activity));
    menu("Send to a friend");
    Intent sent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertEquals("org.example.share.SendActivity", sent.getComponent().getClassName());
    // The stream is a media store row rather than a file Uri: removing its id leaves the images
    // collection Uri, and the row's DATA column holds the photo's path.
    Uri row = sent.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentUris.removeId(row));
    try (Cursor cursor = activity.getContentResolver().query(row, null, null, null, null)) {
      assertTrue(cursor.moveToFirst());
      assertEquals(photo.getPath(), cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
    }
  }

  @Test
  public void backWithChangesAsksFirst() throws Exception {
    activity.onRotateMenu(activity.findViewById(R.id.rotateButton));
    menu(s(R.string.rotate_180_menu_item));
    waitForEdit(2);

    KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
    activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    // Down is sent before up, as a real press arrives; onKeyUp returning true shows the back key
    // was consumed while there are unsaved changes.
    assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, back));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertNotNull(dialog);
    assertEquals(s(R.string.some_data_might_be_lost), shadowOf(dialog).getMessage().toString());
    // The editor stays open until the positive button is clicked; idling the main looper then runs
    // the click's pending work before finishing is checked.
    assertFalse(activity.isFinishing());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void squarePhotoOverTheSizeLimitIsScaledDownToIt() throws Exception {
    // the editor's default size limit is 1200
    File square = EditorTestSupport.photo("square.jpg", Bitmap.createBitmap(1500, 1500, Bitmap.Config.ARGB_8888));
    ViewPhotoActivity editor = EditorTestSupport.startEditor(square);
    waitFor(() -> !editor.history.isEmpty());
    // Width 1200 from 1500, together with the label 1200x1200, shows that both sides are scaled by
    // the same factor.
    assertEquals(1200, ((ImageZoomView) editor.findViewById(R.id.imagePreview)).getImage().getWidth());
    assertEquals("1200x1200", ((TextView) editor.findViewById(R.id.textViewFileSize)).getText().toString());
  }

  @Test
  public void fileThatIsNoImageOpenedWithoutSizeLimitSaysItCantBeRead() throws Exception {
    File broken = new File(photo.getParentFile(), "broken.jpg");
    // Plain text bytes under a .jpg name, so decoding them as an image fails.
    Files.write(broken.toPath(), "not an image".getBytes());
    ViewPhotoActivity editor = Robolectric.buildActivity(ViewPhotoActivity.class,
        editorIntent(broken).putExtra("unlimitedSize", true)).setup().get();
    waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(s(R.string.cant_read_image_from_disk), shadowOf(dialog).getMessage().toString());
    // Dismissing the error ends the editor once the main looper has run its pending work.
    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(editor.isFinishing());
  }

  @Test
  public void saveAsNewFileWorksWhenTheRootIsTheFilesystemRoot() {
    // storage whose root is "/", a folder without a parent
    org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(new File("/").toPath());
    activity.onFileMenu(activity.findViewById(R.id.fileButton));
    menu(s(R.string.save_as_new_file_menu_item));
    ListView folders = activity.findViewById(R.id.createNewFileDialogFoldersListView);
    assertEquals(1, folders.getAdapter().getCount());
  }
}
