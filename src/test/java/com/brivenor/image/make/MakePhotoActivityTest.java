/*
 * Tests MakePhotoActivity as it is opened from GalleryActivity, with StandInCamera installed and a
 * fresh Photos folder on external storage before each test. openCamera goes through the gallery's
 * camera action and waits until the activity's private camera field is set and previewing. Helpers
 * click views, dispatch keys, pick popup menu rows by text, list pictures named CM, 14 digits and
 * .jpg, and count visible info panels. The tests cover shooting and focus, name collisions, the
 * timer, menu settings and their absence, the info panel, switching cameras, zoom by buttons, keys
 * and drags, cancel, and pause and resume races made repeatable by holding the activity's lock.
 * The last test drives Preview alone to check that the preview starts only once both camera and
 * surface exist.
 */
package com.brivenor.image.make;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TextView;

import com.brivenor.GenericListViewMenu;
import com.brivenor.R;
import com.brivenor.gallery.GalleryActivity;
import com.brivenor.stubs.StandInCamera;
import com.brivenor.stubs.StandInMediaStore;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MakePhotoActivityTest {
  /**
   * Created fresh for each test; mkdirs returns true only when the folder did not exist yet.
   */
  private File folder;
  /**
   * Kept to receive the camera screen's result and to start the next camera activity.
   */
  private GalleryActivity gallery;
  /**
   * The intent the gallery started. It is reused as the request when results are handed back to
   * the gallery.
   */
  private Intent cameraIntent;
  private ActivityController<MakePhotoActivity> controller;
  private MakePhotoActivity activity;

  @Before
  public void installCamera() {
    // Installed before any activity opens a camera.
    StandInCamera.install();
    folder = new File(Environment.getExternalStorageDirectory(), "Photos");
    assertTrue(folder.mkdirs());
  }

  /** The gallery on a fresh folder opens the camera screen with its camera button; waits for the preview. */
  private void openCamera() throws Exception {
    // The gallery is opened on the folder's file URI, and its camera action starts the activity
    // under test.
    gallery = Robolectric.buildActivity(GalleryActivity.class,
        new Intent(Intent.ACTION_MAIN, Uri.fromFile(folder))).setup().get();
    gallery.onShowCamera(null);
    cameraIntent = shadowOf(gallery).getNextStartedActivity();
    controller = Robolectric.buildActivity(MakePhotoActivity.class, cameraIntent).setup();
    activity = controller.get();
    // Both conditions must hold: the camera is open and its preview is running.
    waitFor(() -> camera() != null && shadowOf(camera()).isPreviewing());
  }

  /**
   * Reads the activity's private field by name. It is null while no camera is open.
   */
  private Camera camera() {
    return ReflectionHelpers.getField(activity, "camera");
  }

  /**
   * Throws if no camera is open, so call it only after the camera is ready.
   */
  private Camera.Parameters parameters() {
    return camera().getParameters();
  }

  /**
   * The looper is idled before each check. Fails after 30 s, polling every 10 ms.
   */
  private static void waitFor(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 30000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.call()) return;
      if (System.currentTimeMillis() > end) fail("waited in vain");
      Thread.sleep(10);
    }
  }

  /**
   * Clicks and then runs any work the click posted.
   */
  private void click(int id) {
    activity.findViewById(id).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void key(int keyCode, int action) {
    // The activity must report the key as handled.
    assertTrue(activity.dispatchKeyEvent(new KeyEvent(action, keyCode)));
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Picks the row with this text from the latest popup menu. */
  private void choose(String text) {
    // Uses the most recently shown popup, which must still be showing.
    PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    assertTrue(popup.isShowing());
    ListView list = (ListView) popup.getContentView();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      if (((GenericListViewMenu.MoreActionsItem) list.getAdapter().getItem(i)).text.equals(text)) {
        // Clicks the first row whose text matches, with a null view and position and id both i.
        list.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
        return;
      }
    }
    fail("no menu row " + text);
  }

  private File[] pictures() {
    // CM, exactly 14 digits (the yyyyMMddHHmmss form used below) and .jpg.
    return folder.listFiles((dir, name) -> name.matches("CM\\d{14}\\.jpg"));
  }

  /**
   * Counts the root layout's TableLayout children that are visible, which is how the info panels
   * are found.
   */
  private ArrayList<View> shownInfoPanels() {
    ArrayList<View> shown = new ArrayList<>();
    ViewGroup root = activity.findViewById(R.id.rootRelativeLayout);
    for (int i = 0; i < root.getChildCount(); i++) {
      View child = root.getChildAt(i);
      if (child instanceof TableLayout && child.getVisibility() == View.VISIBLE) shown.add(child);
    }
    return shown;
  }

  @Test
  public void shootWritesTheCamerasPictureIntoTheGalleryFolder() throws Exception {
    openCamera();
    // The focus marker is hidden until a shot begins.
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.cameraFocusMarker).getVisibility());
    activity.findViewById(R.id.shootButton).performClick();
    // Shown right after the press, while focus runs.
    assertEquals(View.VISIBLE, activity.findViewById(R.id.cameraFocusMarker).getVisibility());
    // Done once the file exists and the preview has restarted after the shot.
    waitFor(() -> pictures().length == 1 && shadowOf(camera()).isPreviewing());
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.cameraFocusMarker).getVisibility());
    Bitmap picture = BitmapFactory.decodeFile(pictures()[0].getPath());
    // 1280 x 960 is the size the camera reports by default. The centre pixel's blue channel is
    // expected within 4 of 0x80.
    assertEquals(1280, picture.getWidth());
    assertEquals(960, picture.getHeight());
    assertEquals(0x80, picture.getPixel(640, 480) & 0xff, 4);

    // Back in the gallery, the folder lists the new picture.
    GridView grid = gallery.findViewById(R.id.gridview);
    // Empty before the camera screen returns.
    assertEquals(0, grid.getAdapter().getCount());
    activity.onCancel(null);
    // Hands the camera screen's result code back to the gallery for the request it started.
    shadowOf(gallery).receiveResult(cameraIntent, shadowOf(activity).getResultCode(), null);
    waitFor(() -> grid.getAdapter().getCount() == 1);
  }

  @Test
  public void aFailedFocusTakesNoPictureAndTheNextPressShoots() throws Exception {
    openCamera();
    activity.findViewById(R.id.shootButton).performClick();
    // Reports that auto focus failed.
    shadowOf(camera()).invokeAutoFocusCallback(false, camera());
    shadowOf(Looper.getMainLooper()).idle();
    // A failed focus hides the marker and saves no file.
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.cameraFocusMarker).getVisibility());
    assertEquals(0, pictures().length);
    // The next press works normally and shoots.
    click(R.id.shootButton);
    waitFor(() -> pictures().length == 1);
  }

  @Test
  public void aShotInTheSameSecondAsAnEarlierPictureKeepsBoth() throws Exception {
    openCamera();
    // Earlier pictures named for this second and the next 30, however long the shot takes.
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
    long now = System.currentTimeMillis();
    // 31 one-byte files, named for now through now plus 30 s.
    for (int i = 0; i <= 30; i++) {
      Files.write(new File(folder, "CM" + format.format(new Date(now + i * 1000L)) + ".jpg").toPath(), new byte[] {1});
    }
    click(R.id.shootButton);
    // 32 files means the new shot was added and nothing was overwritten.
    waitFor(() -> folder.list().length == 32);
    // Every file matching the pattern must still be one byte long, so the new picture is stored
    // under a name outside that pattern.
    for (File earlier : pictures()) assertEquals(1, earlier.length());
  }

  @Test
  public void timerCountsDownThenShoots() throws Exception {
    openCamera();
    // The timer button shows the panel at 10 s.
    click(R.id.selectTimerButton);
    View panel = activity.findViewById(R.id.timerPanel);
    TextView value = activity.findViewById(R.id.timerPanelValue);
    assertEquals(View.VISIBLE, panel.getVisibility());
    assertEquals("10s", value.getText().toString());
    click(R.id.shootButton);
    // The countdown has ticked to between 1 and 8 s and no picture exists yet.
    waitFor(() -> value.getText().toString().matches("[1-8]s"));
    assertEquals(0, pictures().length);
    waitFor(() -> pictures().length == 1);
    // After the shot the display resets to 10 s.
    assertEquals("10s", value.getText().toString());

    // A second press on the timer button hides the panel.
    click(R.id.selectTimerButton);
    assertEquals(View.GONE, panel.getVisibility());
  }

  @Test
  public void shootDuringTheCountdownCancelsIt() throws Exception {
    openCamera();
    click(R.id.selectTimerButton);
    TextView value = activity.findViewById(R.id.timerPanelValue);
    click(R.id.shootButton);
    waitFor(() -> value.getText().toString().matches("[1-9]s"));
    // A press during the countdown cancels it and resets the display at once.
    click(R.id.shootButton);
    assertEquals("10s", value.getText().toString());
    // Over 1.5 s no further tick changes the display and no picture is taken.
    Thread.sleep(1500);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("10s", value.getText().toString());
    assertEquals(0, pictures().length);

    // The camera is ready again: without the timer the next press shoots at once.
    click(R.id.selectTimerButton);
    click(R.id.shootButton);
    waitFor(() -> pictures().length == 1);
  }

  @Test
  public void flashExposureAndTheMenusSettingsChangeTheCamera() throws Exception {
    openCamera();
    click(R.id.selectFlashModeButton);
    choose("On");
    assertEquals("on", parameters().getFlashMode());

    // The menu key opens the settings popup. Choosing a setting opens a second popup of its
    // values.
    key(KeyEvent.KEYCODE_MENU, KeyEvent.ACTION_DOWN);
    choose("Exposure");
    choose("+2");
    assertEquals(2, parameters().getExposureCompensation());
    key(KeyEvent.KEYCODE_MENU, KeyEvent.ACTION_DOWN);
    choose("ISO");
    choose("400");
    // ISO is read back through the raw "iso" key.
    assertEquals("400", parameters().get("iso"));
    key(KeyEvent.KEYCODE_MENU, KeyEvent.ACTION_DOWN);
    choose("Picture size");
    choose("640x480");
    assertEquals(640, parameters().getPictureSize().width);
    key(KeyEvent.KEYCODE_MENU, KeyEvent.ACTION_DOWN);
    choose("Scene mode");
    choose("Night");
    assertEquals("night", parameters().getSceneMode());
    key(KeyEvent.KEYCODE_MENU, KeyEvent.ACTION_DOWN);
    choose("White balance");
    choose("Cloudy daylight");
    assertEquals("cloudy-daylight", parameters().getWhiteBalance());
    key(KeyEvent.KEYCODE_MENU, KeyEvent.ACTION_DOWN);
    choose("Focus mode");
    choose("Infinity");
    assertEquals("infinity", parameters().getFocusMode());

    // Outside auto focus the shot needs no focus pass, and it has the chosen size.
    click(R.id.shootButton);
    // In infinity focus mode no auto focus is requested before the shot.
    assertFalse(shadowOf(camera()).hasRequestedAutoFocus());
    waitFor(() -> pictures().length == 1);
    // The picture has the chosen width of 640.
    assertEquals(640, BitmapFactory.decodeFile(pictures()[0].getPath()).getWidth());
  }

  @Test
  public void theMenuListsOnlySettingsTheCameraReports() throws Exception {
    // The value lists are removed before the screen opens the camera. The expected menu then has
    // no ISO, scene mode or white balance rows.
    Camera camera = Camera.open(0);
    Camera.Parameters parameters = camera.getParameters();
    parameters.remove("iso-values");
    parameters.remove("scene-mode-values");
    parameters.remove("whitebalance-values");
    // Released so the activity can open the camera itself.
    camera.release();
    openCamera();
    key(KeyEvent.KEYCODE_MENU, KeyEvent.ACTION_DOWN);
    ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    ArrayList<String> rows = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      rows.add(((GenericListViewMenu.MoreActionsItem) list.getAdapter().getItem(i)).text);
    }
    // Exact rows in order. Switching to the system camera is offered regardless.
    assertEquals("[Exposure, Picture size, Focus mode, Switch to the system camera]", rows.toString());
  }

  @Test
  public void infoPanelShowsAndHidesOnEachPressAlsoAfterSwitchingCameras() throws Exception {
    openCamera();
    // Each press toggles the panel.
    click(R.id.selectInfoButton);
    assertEquals(1, shownInfoPanels().size());
    View panel = shownInfoPanels().get(0);
    // The info shows the back camera, auto flash and a 1280 x 960 picture size.
    assertEquals("back", ((TextView) panel.findViewById(R.id.textViewCamera)).getText().toString());
    assertEquals("auto", ((TextView) panel.findViewById(R.id.textViewFlash)).getText().toString());
    assertEquals("1280x960", ((TextView) panel.findViewById(R.id.textViewFileSize)).getText().toString());
    click(R.id.selectInfoButton);
    assertEquals(0, shownInfoPanels().size());
    click(R.id.selectInfoButton);
    assertEquals(1, shownInfoPanels().size());

    click(R.id.selectCameraButton);
    choose("Camera 1 (front)");
    // Waits until camera 1 has been opened and is previewing.
    waitFor(() -> ShadowCamera.getLastOpenedCameraId() == 1 && shadowOf(camera()).isPreviewing());
    // The panel is hidden after switching, and one press shows it again with "front".
    assertEquals(0, shownInfoPanels().size());
    click(R.id.selectInfoButton);
    assertEquals(1, shownInfoPanels().size());
    assertEquals("front",
        ((TextView) shownInfoPanels().get(0).findViewById(R.id.textViewCamera)).getText().toString());
    click(R.id.selectInfoButton);
    assertEquals(0, shownInfoPanels().size());
  }

  @Test
  public void theFrontCameraHidesFlashAndZoomAndTheBackCameraShowsThemAgain() throws Exception {
    openCamera();
    click(R.id.selectCameraButton);
    choose("Camera 1 (front)");
    waitFor(() -> ShadowCamera.getLastOpenedCameraId() == 1 && shadowOf(camera()).isPreviewing());
    // On the front camera the flash and both zoom buttons are invisible.
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.selectFlashModeButton).getVisibility());
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.zoomInCameraButton).getVisibility());
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.zoomOutCameraButton).getVisibility());
    click(R.id.shootButton);
    waitFor(() -> pictures().length == 1);
    // The front camera's pictures come out 640 wide.
    assertEquals(640, BitmapFactory.decodeFile(pictures()[0].getPath()).getWidth());

    click(R.id.selectCameraButton);
    choose("Camera 0 (back)");
    waitFor(() -> ShadowCamera.getLastOpenedCameraId() == 0 && shadowOf(camera()).isPreviewing());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.selectFlashModeButton).getVisibility());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.zoomInCameraButton).getVisibility());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.zoomOutCameraButton).getVisibility());
    // Back on camera 0, zoom works again.
    click(R.id.zoomInCameraButton);
    assertEquals(1, parameters().getZoom());
  }

  @Test
  public void zoomButtonsVolumeKeysAndLongPressDragChangeTheZoom() throws Exception {
    openCamera();
    View zoomIn = activity.findViewById(R.id.zoomInCameraButton);
    assertEquals(View.VISIBLE, zoomIn.getVisibility());
    click(R.id.zoomInCameraButton);
    assertEquals(1, parameters().getZoom());
    // Volume up pressed and released gives one zoom step in all.
    key(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_DOWN);
    key(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_UP);
    assertEquals(2, parameters().getZoom());
    // The volume down press alone zooms out one step.
    key(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.ACTION_DOWN);
    assertEquals(1, parameters().getZoom());
    click(R.id.zoomOutCameraButton);
    // Two zoom-outs from 1 stop at 0.
    click(R.id.zoomOutCameraButton);
    assertEquals(0, parameters().getZoom());

    // Held past the long-press time, a drag up by 45 dp zooms in 3 steps from where it started.
    View preview = activity.findViewById(R.id.previewSurfaceView);
    float density = activity.getResources().getDisplayMetrics().density;
    long t = SystemClock.uptimeMillis();
    preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
    // Advances the looper past the long-press timeout so the hold counts as a long press.
    ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 10, java.util.concurrent.TimeUnit.MILLISECONDS);
    // 46 dp up clears the 45 dp that the comment above gives for 3 steps.
    preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 300 - 46 * density, 0));
    preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 300 - 46 * density, 0));
    assertEquals(3, parameters().getZoom());
    // A press cancelled before the long-press time (a parent took it) starts no zoom: a quick drag
    // afterwards changes nothing.
    preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
    // A cancel before the timeout, followed by a quick drag down without waiting, leaves zoom at
    // 3.
    preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 100, 300, 0));
    ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 10, java.util.concurrent.TimeUnit.MILLISECONDS);
    preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
    preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 300 + 46 * density, 0));
    preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 300 + 46 * density, 0));
    assertEquals(3, parameters().getZoom());
    // Up to the camera's maximum and no further.
    for (int i = 0; i < 3; i++) click(R.id.zoomInCameraButton);
    assertEquals(4, parameters().getZoom());
  }

  @Test
  public void withoutZoomTheButtonsHideAndKeysChangeNothing() throws Exception {
    Camera camera = Camera.open(0);
    // Zoom is reported as unsupported before the screen opens the camera.
    camera.getParameters().set("zoom-supported", "false");
    camera.release();
    openCamera();
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.zoomInCameraButton).getVisibility());
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.zoomOutCameraButton).getVisibility());
    // The key is still handled, but zoom stays at 0.
    key(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_UP);
    assertEquals(0, parameters().getZoom());
  }

  @Test
  public void cancelReturnsToTheGallery() throws Exception {
    openCamera();
    ArrayList<View> found = new ArrayList<>();
    // Finds the cancel control by its content description.
    activity.getWindow().getDecorView().findViewsWithText(found, "Cancel", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    found.get(0).performClick();
    assertTrue(activity.isFinishing());
    // Cancel finishes the activity with RESULT_CANCELED.
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
  }

  @Test
  public void aPauseWhileTheCameraOpensLeavesItClosedUntilResume() throws Exception {
    openCamera();
    controller.pause();
    // Pausing closes the camera and clears the field.
    assertNull(camera());
    // Holding the screen's lock keeps the open that resume starts from running before the pause.
    synchronized (activity) {
      controller.resume().pause();
    }
    // An empty task on the same single-thread executor finishes only after every task queued
    // before it, including the open.
    Future<?> afterTheOpen = ReflectionHelpers.<ExecutorService>getField(activity, "singleThreadExecutorService").submit(() -> {});
    waitFor(afterTheOpen::isDone);
    // The open found the screen paused and left the camera closed.
    assertNull(camera());
    controller.resume();
    waitFor(() -> camera() != null && shadowOf(camera()).isPreviewing());
  }

  @Test
  public void theMenuWhileNoCameraIsOpenStillOffersTheSystemCamera() throws Exception {
    openCamera();
    controller.pause();
    // Holding the screen's lock keeps the camera from opening again while the menu is built.
    synchronized (activity) {
      controller.resume();
      key(KeyEvent.KEYCODE_MENU, KeyEvent.ACTION_DOWN);
    }
    waitFor(() -> camera() != null && shadowOf(camera()).isPreviewing());
    // The row still works once the camera has opened.
    choose("Switch to the system camera");
    assertTrue(activity.isFinishing());
  }

  @Test
  public void switchToDefaultCameraMakesTheGalleryUseTheSystemCamera() throws Exception {
    // The system camera intent asks the media store to scan its output file.
    StandInMediaStore.install();
    openCamera();
    key(KeyEvent.KEYCODE_MENU, KeyEvent.ACTION_DOWN);
    choose("Switch to the system camera");
    assertTrue(activity.isFinishing());
    // On this result the gallery starts ACTION_IMAGE_CAPTURE at once.
    shadowOf(gallery).receiveResult(cameraIntent, shadowOf(activity).getResultCode(), null);
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(gallery).getNextStartedActivity().getAction());
    // Later camera requests also go to the system camera.
    gallery.onShowCamera(null);
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(gallery).getNextStartedActivity().getAction());
  }

  @Test
  public void previewStartsWhenTheSurfaceComesAfterTheCamera() throws Exception {
    // Built alone, with no attribute set.
    Preview preview = new Preview(RuntimeEnvironment.getApplication(), null);
    // Follows the start and stop callbacks.
    final boolean[] running = {false};
    preview.setOnStartPreviewEvent(new Preview.OnStartPreviewEvent() {
      public void onStartPreview() { running[0] = true; }
      public void onStopPreview() { running[0] = false; }
    });
    Camera camera = Camera.open(0);
    preview.setCameraAndRun(camera, camera.getParameters());
    // A camera set before the surface exists does not start the preview.
    assertFalse(shadowOf(camera).isPreviewing());
    assertFalse(running[0]);
    // The surface arriving starts the preview and sets its display.
    preview.surfaceCreated(preview.getHolder());
    assertTrue(shadowOf(camera).isPreviewing());
    assertTrue(running[0]);
    assertNotNull(shadowOf(camera).getPreviewDisplay());
    // Removing the camera stops the preview and clears its display.
    preview.removeCamera();
    assertFalse(shadowOf(camera).isPreviewing());
    assertFalse(running[0]);
    assertNull(shadowOf(camera).getPreviewDisplay());
    camera.release();
  }
}
