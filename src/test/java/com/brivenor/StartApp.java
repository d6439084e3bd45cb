package com.brivenor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.brivenor.gallery.GalleryActivity;
import com.brivenor.stubs.StandInCamera;
import com.brivenor.stubs.StandInMediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its launcher does: GalleryActivity under Robolectric, on the folder given as
 * -Dfolder=... (default: the app's home folder), then saves a picture of its window to -Dout=...
 * Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

  @Test
  public void start() throws Exception {
    // A back and a front camera, so the camera screen runs when it is opened from the gallery.
    StandInCamera.install();
    // The phone's media library, for export, picking an image and the system camera.
    StandInMediaStore.install();
    Intent intent = new Intent(Intent.ACTION_MAIN);
    String folder = System.getProperty("folder", "");
    if (!folder.isEmpty()) {
      intent.setData(Uri.fromFile(new File(folder).getAbsoluteFile()));
    }
    ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class, intent).setup();
    GalleryActivity activity = controller.get();
    // The folder's contents and thumbnails load on background threads and post back to the UI.
    for (int i = 0; i < 40; i++) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
    }
    View root = activity.getWindow().getDecorView().getRootView();
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    File out = new File(System.getProperty("out", "target/gallery.png")).getAbsoluteFile();
    out.getParentFile().mkdirs();
    try (FileOutputStream stream = new FileOutputStream(out)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
    }
    System.out.println("Gallery window saved to " + out);
  }
}
