/*
 * Exercises the editor's sticker feature: setup registers an outside app answering a gallery
 * action, and pick writes a two-colour image, chooses that app from the text menu and feeds the
 * file back as the activity result. Placement, resizing, moving, flipping and applying are checked
 * by rendering the view and locating the red and green halves, with image points converted to
 * canvas points. Red fills the sticker's left half before a flip, so its bounds alone locate the
 * sticker.
 */
package com.brivenor.image.view;

import static com.brivenor.image.view.EditorTestSupport.canvas;
import static com.brivenor.image.view.EditorTestSupport.idle;
import static com.brivenor.image.view.EditorTestSupport.menu;
import static com.brivenor.image.view.EditorTestSupport.photo;
import static com.brivenor.image.view.EditorTestSupport.render;
import static com.brivenor.image.view.EditorTestSupport.startEditor;
import static com.brivenor.image.view.EditorTestSupport.touch;
import static com.brivenor.image.view.EditorTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;

import com.brivenor.R;
import com.brivenor.image.view.zoom.ImageZoomView;
import com.brivenor.stubs.StandInMediaStore;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** An image picked in an outside gallery app becomes a sticker on a plain grey 400x300 photo. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class StickerTest {
    private static final int GREY = 0xff808080, RED = 0xffff0000, GREEN = 0xff00ff00;
    private static final String GALLERY = "android.intent.action.CameraManiaExternalImageGallery";

    private ViewPhotoActivity activity;
    private ImageZoomView view;

    @Before
    public void open() throws Exception {
        StandInMediaStore.install();
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(GREY);
        activity = startEditor(photo("photo.jpg", b));
        view = activity.findViewById(R.id.imagePreview);
        waitFor(() -> !activity.history.isEmpty());
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.stickers";
        info.activityInfo.name = "org.example.stickers.PickActivity";
        info.nonLocalizedLabel = "Stickers";
        // With this resolve info the package manager reports one app, labelled Stickers, for the
        // gallery action; pick clicks that label in the menu.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(GALLERY), info);
    }

    private void textMenu(int label) {
        EditorTestSupport.textMenu(activity, false, label);
    }

    /** "Add image", the gallery's item; the gallery answers with a file of a 100x50 image, red left, green right. */
    private File pick(File sticker) throws Exception {
        Bitmap b = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        b.eraseColor(RED);
        Canvas c = new Canvas(b);
        c.clipRect(50, 0, 100, 50);
        c.drawColor(GREEN);
        try (FileOutputStream out = new FileOutputStream(sticker)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        textMenu(R.string.add_image_menu_item);
        menu("Stickers");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GALLERY, started.intent.getAction());
        assertEquals("org.example.stickers.PickActivity", started.intent.getComponent().getClassName());
        assertEquals(ViewPhotoActivity.EXTERNAL_GALLERY_INTENT_REQUEST_CODE, started.requestCode);
        // The picked file comes back as the result data, a file uri, answering the request code
        // checked above.
        shadowOf(activity).receiveResult(started.intent, 200, new Intent().setData(Uri.fromFile(sticker)));
        idle();
        return sticker;
    }

    private void drag(float[] from, float[] to) {
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 1}, {MotionEvent.ACTION_UP, 2}}) {
            // The three events sit at none, half and all of the way from start to end, so a drag
            // from x 100 to 50 reports the move at x 75.
            touch(view, step[0], from[0] + (to[0] - from[0]) * step[1] / 2, from[1] + (to[1] - from[1]) * step[1] / 2, 0);
            idle();
        }
    }

    private static Rect bounds(Bitmap b, int color) {
        return EditorTestSupport.bounds(b, pixel -> near(color, pixel));
    }

    private static boolean near(int a, int b) {
        // Sums the absolute red, green and blue differences, ignoring alpha, and accepts below 30;
        // grey against red or green gives 127 + 128 + 128 = 383, so grey cannot match.
        return Math.abs((a >> 16 & 0xff) - (b >> 16 & 0xff)) + Math.abs((a >> 8 & 0xff) - (b >> 8 & 0xff)) + Math.abs((a & 0xff) - (b & 0xff)) < 30;
    }

    /** The red half spans image (left, top)..(middle, bottom). */
    private void assertRed(Bitmap shot, float left, float top, float middle, float bottom) {
        Rect red = bounds(shot, RED);
        float[] a = canvas(view, left, top), b = canvas(view, middle, bottom);
        // Each edge may miss its expected canvas position by up to 3 pixels; the failure message
        // shows the found rectangle.
        assertTrue(red + "", Math.max(Math.max(Math.abs(a[0] - red.left), Math.abs(a[1] - red.top)),
                Math.max(Math.abs(b[0] - red.right), Math.abs(b[1] - red.bottom))) <= 3);
    }

    @Test
    public void pickedImageIsPlacedThenResizedByItsHandleMovedByDragAndRemoved() throws Exception {
        assertNull(bounds(render(view), RED));
        File sticker = pick(new File(Environment.getExternalStorageDirectory(), "sticker.png"));
        // The gallery's file is read and deleted; the sticker sits mid image, half the view wide.
        assertFalse(sticker.exists());
        Bitmap shot = render(view);
        // Red covers image x 100..200 and y 100..200: the sticker is 200 by 100, centred on the
        // 400x300 image at (200, 150).
        assertRed(shot, 100, 100, 200, 200);
        assertTrue(bounds(shot, GREEN).left > bounds(shot, RED).left);

        // The handle at the bottom left corner, dragged out along the diagonal: 300x150.
        drag(canvas(view, 100, 200), canvas(view, 50, 225));
        // Dragging (100, 200) to (50, 225) grows the sticker to 300 by 150 about its centre, still
        // (200, 150), so red spans x 50..200 and y 75..225.
        assertRed(render(view), 50, 75, 200, 225);

        // Dragging from inside the red half moves the sticker by (-40, +20), shifting red to x
        // 10..160 and y 95..245.
        drag(canvas(view, 120, 150), canvas(view, 80, 170));
        assertRed(render(view), 10, 95, 160, 245);

        textMenu(R.string.remove_selected_menu_item);
        // No green pixel anywhere in the rendering means the sticker was removed, not just moved.
        assertNull(bounds(render(view), GREEN));
    }

    @Test
    public void flipMirrorsTheStickerAndApplyDrawsItIntoTheImage() throws Exception {
        pick(new File(Environment.getExternalStorageDirectory(), "sticker.png"));
        textMenu(R.string.flip_menu_item);
        Bitmap shot = render(view);
        // After the flip green is on the left, and red takes the right half of the same 100..300
        // span.
        assertTrue(bounds(shot, GREEN).left < bounds(shot, RED).left);
        assertRed(shot, 200, 100, 300, 200);

        textMenu(R.string.apply_menu_item);
        Bitmap image = view.getImage();
        // Apply writes the flipped sticker into the image pixels: green at x 150, red at x 250,
        // grey outside it, plus a second history entry.
        assertTrue(near(GREEN, image.getPixel(150, 150)));
        assertTrue(near(RED, image.getPixel(250, 150)));
        assertTrue(near(GREY, image.getPixel(50, 50)));
        assertEquals(2, activity.history.size());
    }

    @Test
    public void fileInsideTheAppsOwnDataIsRefused() throws Exception {
        File own = pick(new File(activity.getFilesDir(), "sticker.png"));
        // A file under the app's own files directory is rejected with the external-gallery load
        // error; the file is kept and nothing is placed.
        assertEquals(activity.getString(R.string.error_while_loading_file_provided_by_external_gallery),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(own.exists());
        assertNull(bounds(render(view), RED));
    }
}
