/*
 * Drives GalleryActivity end to end under Robolectric, on a folder tree that setUp builds fresh
 * for each test, through the inputs a user gives: grid clicks, long presses, menu and back keys,
 * popup rows and dialog buttons. Folder listing, thumbnails and copying run on background threads
 * and post back to the main looper, so every check that depends on them goes through waitFor.
 * waitFor alternates short real sleeps with idling the looper until a condition holds or 30
 * seconds pass. The helpers read the grid through each cell's ViewAdapter tag, and popups through
 * the application's latest PopupWindow. Started intents and results come from the activity's
 * shadow, and tests assert on them, on files on disk and on media-library rows.
 */
package com.brivenor.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brivenor.R;
import com.brivenor.gallery.grid.AbstractGridAdapter;
import com.brivenor.gallery.grid.DetailsGridAdapter;
import com.brivenor.image.make.MakePhotoActivity;
import com.brivenor.image.view.ViewPhotoActivity;
import com.brivenor.settings.SettingsActivity;
import com.brivenor.sideshow.SlideshowActivity;
import com.brivenor.stubs.StandInMediaStore;
import com.brivenor.videoview.VideoViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The gallery started as a user starts it: on a folder (under the emulated SD card, which is the
 * gallery's root and a fresh temporary folder for every test) with a subfolder, .jpg photos and a
 * video.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GalleryActivityTest {

  /**
   * The folder the gallery opens on: Photos under external storage, holding the Holidays folder,
   * red.jpg, clip.mp4 and notes.txt.
   */
  private File dir;
  /**
   * The only subfolder of dir at the start, holding sea.jpg; having no subfolders of its own is
   * what lets chooseFolder target it and then find an empty folder list.
   */
  private File holidays;
  private File red;
  private File clip;
  /**
   * Set by each start call; grid, names, nextStarted and the other helpers all read this field, so
   * a second start in one test points them at the new activity.
   */
  private GalleryActivity activity;

  @Before
  public void setUp() throws Exception {
    dir = new File(Environment.getExternalStorageDirectory(), "Photos");
    holidays = new File(dir, "Holidays");
    // mkdirs also creates dir; it returns true only when the folder did not exist yet, which holds
    // on the fresh storage of every test.
    assertTrue(holidays.mkdirs());
    // Kept as a field so tests can compare paths, URIs and bytes against it.
    red = jpg(new File(dir, "red.jpg"), Color.RED);
    jpg(new File(holidays, "sea.jpg"), Color.BLUE);
    clip = new File(dir, "clip.mp4");
    // Eight bytes, which is the "8 B" that menuSwitchesBetweenGridAndDetails expects in the
    // details view for this file.
    Files.write(clip.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
    // A file the grid must not list: the browse test expects exactly the folder, the video and the
    // photo.
    Files.write(new File(dir, "notes.txt").toPath(), new byte[] {1});
  }

  /**
   * Writes a 64 by 48 JPEG of one colour at quality 95 and returns the file it was given. JPEG is
   * lossy, so readers of these pixels check the colour within bounds, not for an exact value.
   */
  private static File jpg(File file, int color) throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
    }
    return file;
  }

  /**
   * setup() takes the activity through create, start and resume. The wait is needed because the
   * folder is listed in the background: without it the grid would still be empty when the test
   * starts checking.
   */
  private GalleryActivity start(Intent intent) {
    activity = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
    // && binds tighter than ||: ready means either some cell is shown, or the status line has a
    // non-empty text other than the opening message, which is the case for an empty folder.
    waitFor(() -> names().size() > 0 || status().length() > 0 && !status().equals(activity.getString(R.string.opening)));
    return activity;
  }

  private GalleryActivity start() {
    // The default entry: a launch on dir as a file URI.
    return start(new Intent(Intent.ACTION_MAIN).setData(Uri.fromFile(dir)));
  }

  private void idle() {
    // Runs main-looper tasks due within the next 20 ms of the looper's clock; it does not wait for
    // background threads, so waitFor sleeps in real time between calls.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
  }

  /** Background threads (folder listing, thumbnails, copying) post back to the UI thread. */
  private void waitFor(BooleanSupplier condition) {
    // The deadline is wall-clock time because the background threads run in real time, not on the
    // paused looper clock.
    long end = System.currentTimeMillis() + 30000;
    // Idles once before the first check, so results already posted are applied before the
    // condition is evaluated.
    idle();
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        // fail throws an AssertionError, which ends the loop and the test.
        fail("timed out");
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        // Rethrown unchecked because waitFor declares no exceptions; the test then fails instead
        // of looping on.
        throw new RuntimeException(e);
      }
      idle();
    }
  }

  private GridView grid() {
    return (GridView) activity.findViewById(R.id.gridview);
  }

  private String status() {
    // The status line under the grid: empty after a successful load, otherwise a message such as
    // the opening or folder-is-empty text.
    return ((TextView) activity.findViewById(R.id.backgroundStatusTextView)).getText().toString();
  }

  private String title() {
    return ((TextView) activity.findViewById(R.id.activityTitle)).getText().toString();
  }

  /** Names of the cells the grid shows, in order. */
  private List<String> names() {
    // Reads the attached cells, not the adapter, so a name appears only once the grid has laid out
    // a view for it.
    List<String> result = new ArrayList<String>();
    GridView grid = grid();
    for (int i = 0; i < grid.getChildCount(); i++) {
      // Every cell's tag is the adapter's ViewAdapter, whose galleryItem holds the file the cell
      // stands for.
      result.add(((AbstractGridAdapter.ViewAdapter) grid.getChildAt(i).getTag()).galleryItem.file.getName());
    }
    return result;
  }

  private View cell(String name) {
    // Waits first, so callers may ask for a cell whose item is still being listed or moved; the
    // child index it finds is used by click and longPress as the adapter position too.
    waitFor(() -> names().contains(name));
    return grid().getChildAt(names().indexOf(name));
  }

  private void click(String name) {
    View cell = cell(name);
    // Passes id 0; the position is what the grid's item-click listener receives.
    grid().performItemClick(cell, names().indexOf(name), 0);
    idle();
  }

  private void longPress(String name) {
    View cell = cell(name);
    // Calls the long-click listener directly and asserts it returned true, that is, it handled the
    // press; idle then lets the popup it opens appear.
    assertTrue(grid().getOnItemLongClickListener().onItemLongClick(grid(), cell, names().indexOf(name), 0));
    idle();
  }

  private void menuKey() {
    // A full press, key down then key up, as the hardware key sends it; idle afterwards lets the
    // popup open.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
    idle();
  }

  private void backKey() {
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    idle();
  }

  /**
   * Depth-first, in child order: returns the first ListView met, the root itself included, or null
   * when the tree has none.
   */
  private static ListView findList(View view) {
    if (view instanceof ListView) {
      return (ListView) view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        ListView found = findList(((ViewGroup) view).getChildAt(i));
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** Labels of the rows of a list (popup menu, folder chooser). */
  private static List<String> rows(ListView list) {
    List<String> result = new ArrayList<String>();
    ListAdapter adapter = list.getAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      // A fresh row view is built per position from the adapter, so rows the list has not laid out
      // are read too; each row layout needs a TextView with R.id.label or this throws.
      result.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.label)).getText().toString());
    }
    return result;
  }

  private static void clickRow(ListView list, String label) {
    int position = rows(list).indexOf(label);
    // The message lists every row on offer, so a failing test shows what the popup held instead.
    assertTrue(label + " in " + rows(list), position >= 0);
    // The row view is built fresh from the adapter, and its position is passed as both position
    // and id.
    list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
  }

  private ListView popupList() {
    // The application shadow remembers the last PopupWindow shown, which is the popup the previous
    // step opened.
    PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    assertTrue(popup.isShowing());
    return findList(popup.getContentView());
  }

  /** Clicks a row of the popup on screen: the item actions, the more menu or the export menu. */
  private void popupRow(int label) {
    popupRow(activity.getString(label));
  }

  private void popupRow(String label) {
    // Taken before the click so the test can assert afterwards that picking a row dismissed this
    // popup.
    PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    clickRow(popupList(), label);
    assertFalse(popup.isShowing());
    idle();
  }

  private Intent nextStarted() {
    // Removes the intent from the shadow's queue, so each call returns the next one and null once
    // none are left.
    return shadowOf(activity).getNextStartedActivity();
  }

  @Test
  public void browseShowsFoldersPhotosAndVideosWithThumbnails() {
    start();
    // The expected order of the listing; notes.txt is not listed.
    assertEquals(Arrays.asList("Holidays", "clip.mp4", "red.jpg"), names());
    assertEquals("Photos", title());
    assertEquals("", status());
    // the photo's thumbnail is made in the background from the file itself: red in the middle
    ImageView image = (ImageView) cell("red.jpg").findViewById(R.id.image);
    // The thumbnail is a BitmapDrawable only after background decoding, so until then the check
    // just returns false and waitFor retries.
    waitFor(() -> {
      Drawable d = image.getDrawable();
      if (!(d instanceof BitmapDrawable)) return false;
      Bitmap b = ((BitmapDrawable) d).getBitmap();
      // Samples the centre pixel; the bounds (red above 200, green and blue below 60) allow for
      // JPEG error.
      int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
      return Color.red(p) > 200 && Color.green(p) < 60 && Color.blue(p) < 60;
    });
    // The folder cell gets a drawable too.
    assertNotNull(((ImageView) cell("Holidays").findViewById(R.id.image)).getDrawable());
  }

  @Test
  public void emptyFolderSaysSo() throws Exception {
    File empty = new File(dir, "Empty");
    assertTrue(empty.mkdir());
    // An empty folder ends start's wait through the status branch, since no cell ever appears.
    start(new Intent(Intent.ACTION_MAIN).setData(Uri.fromFile(empty)));
    assertEquals(activity.getString(R.string.folder_is_empty), status());
    // Checks the adapter, not names(), because an empty grid has no cells to read.
    assertEquals(0, grid().getAdapter().getCount());
  }

  @Test
  public void openFolderAndGoUp() {
    start();
    click("Holidays");
    waitFor(() -> names().equals(Arrays.asList("sea.jpg")));
    assertEquals("Holidays", title());
    View up = activity.findViewById(R.id.folderUpButton);
    // In a subfolder the up button is shown; clicking it returns to the parent's listing and
    // title.
    assertEquals(View.VISIBLE, up.getVisibility());
    up.performClick();
    waitFor(() -> names().contains("Holidays"));
    assertEquals("Photos", title());
  }

  @Test
  public void imageOpensEditorAndVideoOpensPlayer() {
    start();
    click("red.jpg");
    Intent editor = nextStarted();
    assertEquals(ViewPhotoActivity.class.getName(), editor.getComponent().getClassName());
    assertEquals(Uri.fromFile(red), editor.getData());
    // A plain click starts the editor without the unlimitedSize extra; only the long-press row
    // adds it, set to true.
    assertFalse(editor.hasExtra("unlimitedSize"));

    longPress("red.jpg");
    popupRow(R.string.open_without_size_limit);
    Intent unlimited = nextStarted();
    assertEquals(ViewPhotoActivity.class.getName(), unlimited.getComponent().getClassName());
    assertTrue(unlimited.getBooleanExtra("unlimitedSize", false));

    click("clip.mp4");
    Intent player = nextStarted();
    assertEquals(VideoViewActivity.class.getName(), player.getComponent().getClassName());
    assertEquals(Uri.fromFile(clip), player.getData());
  }

  @Test
  public void cameraButtonOpensCustomCameraOrTheSystemCameraAsSettingsSay() {
    StandInMediaStore.install();
    start();
    View camera = cameraButton();
    camera.performClick();
    // The camera is started for a result, so it is read from the for-result queue, not from
    // nextStarted.
    ShadowActivity.IntentForResult custom = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(MakePhotoActivity.class.getName(), custom.intent.getComponent().getClassName());
    assertEquals(Uri.fromFile(dir), custom.intent.getData());

    // the user turns the custom camera off in the settings
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    View checkBox = findWithText(settings.getWindow().getDecorView(), settings.getString(R.string.use_customized_camera_view));
    // The custom camera is on by default.
    assertTrue(((android.widget.CheckBox) checkBox).isChecked());
    checkBox.performClick();

    camera.performClick();
    ShadowActivity.IntentForResult system = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, system.intent.getAction());
    // the platform hands the camera the media library's row of the new file
    File output = new File(fileOf(system.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
    assertEquals(dir, output.getParentFile());
    // The name must be CM, then fourteen digits, then .jpg, in the open folder.
    assertTrue(output.getName().matches("CM\\d{14}\\.jpg"));
  }

  @Test
  public void customCameraFailureSwitchesToTheSystemCamera() {
    StandInMediaStore.install();
    start();
    cameraButton().performClick();
    ShadowActivity.IntentForResult custom = shadowOf(activity).getNextStartedActivityForResult();
    // Result code 124 with no data; the test expects the gallery to start the system camera right
    // away, and again on the later click.
    shadowOf(activity).receiveResult(custom.intent, 124, null);
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, nextStarted().getAction());
    cameraButton().performClick();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, nextStarted().getAction());
  }

  private View cameraButton() {
    return findWithText(activity.getWindow().getDecorView(), activity.getString(R.string.camera));
  }

  private static View findWithText(View root, String text) {
    ArrayList<View> found = new ArrayList<View>();
    root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
    // Exactly one view must carry the text, so a second camera label would fail the test here
    // rather than click the wrong view.
    assertEquals(1, found.size());
    return found.get(0);
  }

  @Test
  public void recordedVideoIsCopiedIntoTheFolder() throws Exception {
    // the system recorder saves its video and hands it over as the media library's row
    StandInMediaStore.install();
    File recorded = new File(Environment.getExternalStorageDirectory(), "DCIM/VID_0001.mp4");
    recorded.getParentFile().mkdirs();
    byte[] bytes = new byte[5000];
    Arrays.fill(bytes, (byte) 7);
    // 5000 bytes of value 7, compared byte for byte after the copy.
    Files.write(recorded.toPath(), bytes);
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DATA, recorded.getPath());
    // Registers the recording as a video row with its path, as the system recorder would hand it
    // back.
    Uri row = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

    start();
    activity.findViewById(R.id.videoRecorderButton).performClick();
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, request.intent.getAction());
    // Returns RESULT_OK with the row as data, as the recorder does when it finishes.
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(row));

    // The copy must be named VI, then fourteen digits, then .mp4, and be the only such file in
    // dir.
    File[] videos = dir.listFiles((d, name) -> name.matches("VI\\d{14}\\.mp4"));
    assertEquals(1, videos.length);
    assertArrayEquals(bytes, Files.readAllBytes(videos[0].toPath()));
    // the gallery has the recording deleted once copied
    assertFalse(recorded.exists());
    // A null result means the query found no row, so the media-library row was removed along with
    // the file.
    assertNull(fileOf(row));
    waitFor(() -> names().contains(videos[0].getName()));
  }

  /** The file of a row of the media library. */
  private static String fileOf(Uri row) {
    // Queries only the DATA column; try-with-resources closes the cursor, and an empty result
    // gives null.
    try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(row, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
      return cursor.moveToFirst() ? cursor.getString(0) : null;
    }
  }

  @Test
  public void createFolderFromTheMenu() {
    start();
    menuKey();
    popupRow(R.string.create_new_folder_menu_item);
    View panel = activity.findViewById(R.id.createNewFolderDialog);
    assertEquals(View.VISIBLE, panel.getVisibility());
    ((EditText) activity.findViewById(R.id.createNewFolderDialogFolderName)).setText("Party");
    activity.findViewById(R.id.createFolder).performClick();
    // The folder is created synchronously by the click; the panel closes, and the gallery then
    // opens the new folder, seen through its title.
    assertTrue(new File(dir, "Party").isDirectory());
    assertEquals(View.GONE, panel.getVisibility());
    waitFor(() -> title().equals("Party"));
  }

  @Test
  public void pickedImageIsReturnedToTheCallingApp() {
    start();
    longPress("red.jpg");
    // Started plainly, the long-press menu has no row for returning an image.
    assertFalse(rows(popupList()).contains(activity.getString(R.string.use_this_image_in_previous_app)));
    activity.finish();

    StandInMediaStore.install();
    // started by another app to pick an image: opens the folder used last
    start(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
    longPress("red.jpg");
    popupRow(R.string.use_this_image_in_previous_app);
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    Uri picked = shadowOf(activity).getResultIntent().getData();
    // The result is an images row; removing its id must leave exactly the images content URI, and
    // its DATA path must be red's.
    assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentUris.removeId(picked));
    assertEquals(red.getPath(), fileOf(picked));
  }

  @Test
  public void selectFromLongPress() {
    start();
    longPress("red.jpg");
    popupRow(R.string.select);
    assertEquals(Arrays.asList(red), activity.getSelectedFiles());
    TextView caption = (TextView) cell("red.jpg").findViewById(R.id.caption);
    // A selected cell shows its caption in the yellow colour resource.
    assertEquals(activity.getResources().getColor(R.color.yellow), caption.getCurrentTextColor());
    longPress("red.jpg");
    popupRow(R.string.deselect);
    assertTrue(activity.getSelectedFiles().isEmpty());
  }

  /** The folder chooser on screen: opens a subfolder by its row and presses its button. */
  private void chooseFolder(String folder) {
    ViewGroup wrapper = (ViewGroup) activity.findViewById(R.id.popupWrapper);
    // The chooser is the newest child of popupWrapper, which stacks inline popups.
    View chooser = wrapper.getChildAt(wrapper.getChildCount() - 1);
    assertEquals(View.VISIBLE, chooser.getVisibility());
    ListView folders = (ListView) chooser.findViewById(R.id.folders);
    clickRow(folders, folder);
    // After opening the chosen folder the list must be empty, so callers pass a folder with no
    // subfolders, such as Holidays.
    assertTrue(rows(folders).isEmpty());
    chooser.findViewById(R.id.button).performClick();
    idle();
    // Pressing the button must remove every inline popup, the chooser included.
    assertEquals(0, wrapper.getChildCount());
  }

  private void waitForCopy(File target, String title) throws Exception {
    Dialog progress = ShadowDialog.getLatestDialog();
    // The latest dialog is the progress dialog; its title tells copy ("Copying files...") from
    // move ("Move files...").
    assertEquals(title, shadowOf(progress).getTitle().toString());
    // Both conditions: the target must exist and the dialog must have closed, so the whole
    // operation is done.
    waitFor(() -> target.exists() && !progress.isShowing());
  }

  @Test
  public void copyToAnotherFolderWithProgress() throws Exception {
    start();
    // Read before the copy, to compare the copy against the source byte for byte.
    byte[] bytes = Files.readAllBytes(red.toPath());
    longPress("red.jpg");
    popupRow(R.string.copy_to_menu_item);
    chooseFolder("Holidays");
    File copy = new File(holidays, "red.jpg");
    waitForCopy(copy, "Copying files...");
    assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
    assertTrue(red.exists());
  }

  @Test
  public void copyOverAnExistingFileAsksFirst() throws Exception {
    start();
    // A green file of the same name, so the copy meets a name clash.
    File existing = jpg(new File(holidays, "red.jpg"), Color.GREEN);
    longPress("red.jpg");
    popupRow(R.string.copy_to_menu_item);
    chooseFolder("Holidays");
    Dialog progress = ShadowDialog.getLatestDialog();
    // The overwrite button is added to the progress dialog only when the clash is reached in the
    // background.
    waitFor(() -> progress.findViewById(R.id.overwriteButton) != null);
    // The question names the clashing file at its end.
    assertTrue(((TextView) progress.findViewById(R.id.overwriteInfo)).getText().toString().endsWith(" red.jpg?"));
    progress.findViewById(R.id.overwriteButton).performClick();
    waitFor(() -> !progress.isShowing());
    // After overwriting, the target holds exactly the source's bytes.
    assertArrayEquals(Files.readAllBytes(red.toPath()), Files.readAllBytes(existing.toPath()));
  }

  @Test
  public void moveToAnotherFolderWithProgress() throws Exception {
    start();
    longPress("red.jpg");
    popupRow(R.string.move_to_menu_item);
    chooseFolder("Holidays");
    waitForCopy(new File(holidays, "red.jpg"), "Move files...");
    // A move leaves no source behind, and the grid drops the cell once it reloads.
    assertFalse(red.exists());
    waitFor(() -> !names().contains("red.jpg"));
  }

  @Test
  public void renameImageAndFolder() {
    start();
    longPress("red.jpg");
    popupRow(R.string.rename_menu_item);
    View panel = activity.findViewById(R.id.renameFileDialog);
    assertEquals(View.VISIBLE, panel.getVisibility());
    EditText name = (EditText) panel.findViewById(R.id.fileName);
    // The name field offers the file name without its extension; the rename keeps .jpg, giving
    // sunset.jpg.
    assertEquals("red", name.getText().toString());
    name.setText("sunset");
    panel.findViewById(R.id.renameButton).performClick();
    assertEquals(View.GONE, panel.getVisibility());
    assertTrue(new File(dir, "sunset.jpg").exists());
    waitFor(() -> names().contains("sunset.jpg"));

    // a folder has no extension to keep
    longPress("Holidays");
    popupRow(R.string.rename_menu_item);
    // A folder's full name is offered, and renaming it keeps its contents, as Trips/sea.jpg shows.
    assertEquals("Holidays", name.getText().toString());
    name.setText("Trips");
    panel.findViewById(R.id.renameButton).performClick();
    assertTrue(new File(dir, "Trips/sea.jpg").exists());
  }

  @Test
  public void deleteAsksThenDeletes() {
    start();
    longPress("red.jpg");
    popupRow(R.string.delete_menu_item);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    // The delete waits for the positive button of the confirmation dialog.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertFalse(red.exists());
    waitFor(() -> !names().contains("red.jpg"));
  }

  @Test
  public void exportListsShareTargetsAndSendsTheImage() {
    StandInMediaStore.install();
    ResolveInfo mail = new ResolveInfo();
    mail.nonLocalizedLabel = "Mail";
    mail.activityInfo = new ActivityInfo();
    mail.activityInfo.packageName = "org.example.mail";
    mail.activityInfo.name = "org.example.mail.Compose";
    mail.activityInfo.applicationInfo = new ApplicationInfo();
    mail.activityInfo.applicationInfo.packageName = "org.example.mail";
    // The only activity the package manager reports for sending a JPEG image.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), mail);

    start();
    longPress("red.jpg");
    popupRow(R.string.export_menu_item);
    // The export popup lists exactly the targets the package manager reports, by label.
    assertEquals(Arrays.asList("Mail"), rows(popupList()));
    popupRow("Mail");
    Intent send = nextStarted();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("org.example.mail.Compose", send.getComponent().getClassName());
    // The image is sent as EXTRA_STREAM, a media-library images row whose DATA is red's path.
    Uri sent = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentUris.removeId(sent));
    assertEquals(red.getPath(), fileOf(sent));
  }

  @Test
  public void menuStartsSlideshowSettingsAndGetPro() {
    start();
    menuKey();
    List<String> rows = rows(popupList());
    // The paid-version row is expected last in the menu.
    assertEquals(activity.getString(R.string.get_pro_without_ads), rows.get(rows.size() - 1));
    popupRow(R.string.slideshow_menu_item);
    Intent slideshow = nextStarted();
    assertEquals(SlideshowActivity.class.getName(), slideshow.getComponent().getClassName());
    assertEquals(Uri.fromFile(dir), slideshow.getData());

    menuKey();
    popupRow(R.string.setting_menu_item);
    assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());

    menuKey();
    popupRow(R.string.get_pro_without_ads);
    Intent pro = nextStarted();
    assertEquals(Intent.ACTION_VIEW, pro.getAction());
    // The view intent must carry the expected package in its id query parameter.
    assertEquals("com.brivenor.pro", pro.getData().getQueryParameter("id"));
  }

  @Test
  public void menuSelectModeThenCopyMoveAndDeleteSelected() throws Exception {
    start();
    menuKey();
    popupRow(R.string.enable_select_mode);
    click("red.jpg");
    click("clip.mp4");
    // The expected list is clip then red, while the clicks came red then clip, so the list does
    // not keep click order.
    assertEquals(Arrays.asList(clip, red), activity.getSelectedFiles());
    // In select mode a click selects and starts nothing, not even the player for the video.
    assertNull(nextStarted());

    menuKey();
    popupRow(R.string.copy_selected_to_menu_item);
    chooseFolder("Holidays");
    waitForCopy(new File(holidays, "red.jpg"), "Copying files...");
    // waitForCopy watches only red.jpg, so the second file is awaited separately.
    waitFor(() -> new File(holidays, "clip.mp4").exists());

    // Removes the copies so the move that follows meets no clash and no overwrite question.
    new File(holidays, "red.jpg").delete();
    new File(holidays, "clip.mp4").delete();
    menuKey();
    popupRow(R.string.move_selected_to_menu_item);
    chooseFolder("Holidays");
    waitForCopy(new File(holidays, "red.jpg"), "Move files...");
    // After moving both files only the folder is left in dir.
    waitFor(() -> !red.exists() && !clip.exists() && names().equals(Arrays.asList("Holidays")));

    menuKey();
    popupRow(R.string.disable_select_mode);
    click("Holidays");
    // Holidays now holds sea.jpg plus the two moved files.
    waitFor(() -> names().size() == 3);
    click("clip.mp4");
    // With select mode off, a click opens the video again.
    assertEquals(VideoViewActivity.class.getName(), nextStarted().getComponent().getClassName());
  }

  @Test
  public void menuDeleteSelected() {
    start();
    menuKey();
    popupRow(R.string.enable_select_mode);
    click("Holidays");
    click("red.jpg");
    menuKey();
    popupRow(R.string.delete_selected_to_menu_item);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitFor(() -> names().equals(Arrays.asList("clip.mp4")));
    // Deleting the selection removes the Holidays folder together with its contents.
    assertFalse(holidays.exists());
    assertFalse(red.exists());
  }

  @Test
  public void menuSwitchesBetweenGridAndDetails() {
    start();
    menuKey();
    popupRow(R.string.change_view_mode);
    // The details view uses DetailsGridAdapter; the wait also covers the grid's relayout.
    waitFor(() -> grid().getAdapter() instanceof DetailsGridAdapter && names().size() == 3);
    TextView size = (TextView) cell("clip.mp4").findViewById(R.id.textViewFileSize);
    assertEquals("8 B", size.getText().toString());
    // Folders show no size in the details view.
    assertEquals(View.GONE, cell("Holidays").findViewById(R.id.textViewFileSize).getVisibility());
    menuKey();
    popupRow(R.string.change_view_mode);
    waitFor(() -> !(grid().getAdapter() instanceof DetailsGridAdapter) && names().size() == 3);
  }

  @Test
  public void backClosesTheTopmostInlinePopup() {
    start();
    longPress("red.jpg");
    popupRow(R.string.copy_to_menu_item);
    longPress("clip.mp4");
    popupRow(R.string.rename_menu_item);
    View rename = activity.findViewById(R.id.renameFileDialog);
    ViewGroup wrapper = (ViewGroup) activity.findViewById(R.id.popupWrapper);
    // The chooser opened first sits at index 0, hidden while the rename panel is on top of it.
    View chooser = wrapper.getChildAt(0);
    assertEquals(View.GONE, chooser.getVisibility());
    assertEquals(View.VISIBLE, rename.getVisibility());

    backKey();
    // Each back press closes only the topmost inline popup and uncovers the one beneath it.
    assertEquals(View.GONE, rename.getVisibility());
    assertEquals(View.VISIBLE, chooser.getVisibility());
    backKey();
    assertEquals(View.GONE, chooser.getVisibility());
    assertFalse(activity.isFinishing());
    backKey();
    // Only with no inline popup left does back finish the activity.
    assertTrue(activity.isFinishing());
  }

  @Test
  public void copyOfAFolderOverTwoGigabytesShowsItsTotalSize() throws Exception {
    // a long video (a sparse file) in a folder; the target already holds both, so both are skipped
    File movies = new File(dir, "Movies");
    assertTrue(movies.mkdir());
    try (RandomAccessFile video = new RandomAccessFile(new File(movies, "long.mp4"), "rw")) {
      // 3000000000 bytes is above Integer.MAX_VALUE (2147483647), so the total has to be summed as
      // a long; setLength makes the file that size without writing its data.
      video.setLength(3000000000L);
    }
    assertTrue(new File(holidays, "Movies").mkdir());
    // The target already has Movies and a one-byte long.mp4, so both the folder and the file
    // clash.
    Files.write(new File(holidays, "Movies/long.mp4").toPath(), new byte[] {1});
    start();
    longPress("Movies");
    popupRow(R.string.copy_to_menu_item);
    // chooseFolder wants a target without subfolders
    ViewGroup wrapper = (ViewGroup) activity.findViewById(R.id.popupWrapper);
    View chooser = wrapper.getChildAt(wrapper.getChildCount() - 1);
    // Pressed directly because the target's own Movies subfolder means the folder list does not
    // end empty.
    clickRow((ListView) chooser.findViewById(R.id.folders), "Holidays");
    chooser.findViewById(R.id.button).performClick();
    idle();
    Dialog progress = ShadowDialog.getLatestDialog();
    waitFor(() -> progress.findViewById(R.id.skipButton) != null);
    // Two items, the Movies folder and long.mp4, totalling 3000000000 bytes, shown as 3.0 GB with
    // 1000-based units, where 1024-based units would give about 2.8.
    assertEquals("2 files and folders, 3.0 GB", ((TextView) progress.findViewById(R.id.info)).getText().toString());
    // One skip per clash: first the folder, then the file inside it, after which the dialog
    // closes.
    progress.findViewById(R.id.skipButton).performClick();
    waitFor(() -> progress.findViewById(R.id.skipButton) != null);
    progress.findViewById(R.id.skipButton).performClick();
    waitFor(() -> !progress.isShowing());
  }

  @Test
  public void folderThatCannotBeOpenedOpensTheHomeFolder() {
    // A path that does not exist makes the gallery fall back to its home folder under external
    // storage, named Camera Mania.
    start(new Intent(Intent.ACTION_MAIN).setData(Uri.fromFile(new File(dir, "Missing"))));
    assertEquals(new File(Environment.getExternalStorageDirectory(), "Camera Mania"), activity.getCurrentDirectory());
    assertEquals("Camera Mania", title());
  }

  @Test
  public void recordingIsKeptWhenItCannotBeCopied() throws Exception {
    StandInMediaStore.install();
    File recorded = new File(Environment.getExternalStorageDirectory(), "DCIM/VID_0002.mp4");
    recorded.getParentFile().mkdirs();
    Files.write(recorded.toPath(), new byte[] {7, 7, 7});
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DATA, recorded.getPath());
    Uri row = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    File party = new File(dir, "Party");
    assertTrue(party.mkdir());

    start(new Intent(Intent.ACTION_MAIN).setData(Uri.fromFile(party)));
    activity.findViewById(R.id.videoRecorderButton).performClick();
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    // the folder is removed while the recorder runs, so the copy into it fails
    assertTrue(party.delete());
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(row));
    // When the copy fails, the recording and its media-library row are both left in place.
    assertTrue(recorded.exists());
    assertEquals(recorded.getPath(), fileOf(row));
  }

  @Test
  public void folderChooserWorksWhenTheRootIsTheFilesystemRoot() {
    start();
    // storage whose root is "/", a folder without a parent
    org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(new File("/").toPath());
    longPress("red.jpg");
    popupRow(R.string.copy_to_menu_item);
    ViewGroup wrapper = (ViewGroup) activity.findViewById(R.id.popupWrapper);
    View chooser = wrapper.getChildAt(wrapper.getChildCount() - 1);
    ViewGroup path = (ViewGroup) chooser.findViewById(R.id.pathLayout);
    assertTrue(path.getChildCount() > 0);
    // The path bar starts with a Root crumb even though "/" has no parent, and ends with the open
    // folder.
    assertEquals("Root", ((TextView) path.getChildAt(0).findViewById(R.id.text)).getText().toString());
    assertEquals("Photos", ((TextView) path.getChildAt(path.getChildCount() - 1).findViewById(R.id.text)).getText().toString());
    ListView folders = (ListView) chooser.findViewById(R.id.folders);
    assertNotNull(folders.getAdapter());
    // The folder list shows the subfolders of Photos, which is only Holidays.
    assertEquals(Arrays.asList("Holidays"), rows(folders));
  }
}
