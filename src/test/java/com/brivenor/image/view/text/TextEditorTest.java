/*
 * Adds text, speech-bubble and marker items to a plain grey 400x300 photo through the editor's
 * text menu, then finds each item by colour in rendered shots of the view or in the edited image.
 * Because the photo is grey, any white or pure-coloured pixels must belong to an added item, so
 * bounds() can locate it. Items are placed, dragged, restyled, recoloured with the picker popup,
 * removed, and finally applied into the image, where their bounds are mapped back to view
 * coordinates and compared.
 */
package com.brivenor.image.view.text;

import static com.brivenor.image.view.EditorTestSupport.canvas;
import static com.brivenor.image.view.EditorTestSupport.idle;
import static com.brivenor.image.view.EditorTestSupport.latestPopup;
import static com.brivenor.image.view.EditorTestSupport.menuHas;
import static com.brivenor.image.view.EditorTestSupport.photo;
import static com.brivenor.image.view.EditorTestSupport.render;
import static com.brivenor.image.view.EditorTestSupport.startEditor;
import static com.brivenor.image.view.EditorTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.brivenor.R;
import com.brivenor.image.view.EditorTestSupport;
import com.brivenor.image.view.ViewPhotoActivity;
import com.brivenor.image.view.zoom.ImageZoomView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Text, speech-bubble and marker items in the editor, on a plain grey 400x300 photo. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class TextEditorTest {
    /**
     * GREY is the photo's colour; WHITE is the colour the text and bubble items are expected to
     * draw before any recolouring.
     */
    private static final int GREY = 0xff808080, WHITE = 0xffffffff;

    private ViewPhotoActivity activity;
    private ImageZoomView view;

    @Before
    public void open() throws Exception {
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(GREY);
        activity = startEditor(photo("photo.jpg", b));
        view = activity.findViewById(R.id.imagePreview);
        TextView size = activity.findViewById(R.id.textViewFileSize);
        // Waits until the size label shows the photo's own size, which marks the full image as
        // loaded.
        waitFor(() -> "400x300".equals(size.getText().toString()));
    }

    /** Opens the text menu, then clicks the item whose label starts with each label's text in turn. */
    private void textMenu(int... labels) {
        EditorTestSupport.textMenu(activity, true, labels);
    }

    private void touch(int action, float x, float y) {
        EditorTestSupport.touch(view, action, x, y, 0);
        idle();
    }

    /** Bounds of the pixels near the colour. */
    private static Rect bounds(Bitmap b, int color) {
        // Returns null when no pixel is within 10 per channel of the colour, which is how the
        // tests tell that an item is absent.
        return EditorTestSupport.bounds(b, pixel -> near(color, pixel, 10));
    }

    private static boolean near(int a, int b, int tolerance) {
        // Compares blue, green and red (shifts 0, 8 and 16) and ignores alpha.
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs((a >> shift & 0xff) - (b >> shift & 0xff)) > tolerance) return false;
        }
        return true;
    }

    /** Opens the editor panel from "Add text", types the text and picks {tab, style} in turn. */
    private void addText(String text, int[]... picks) {
        textMenu(R.string.add_text_menu_item);
        View panel = activity.findViewById(R.id.createNewTextDialog);
        assertEquals(View.VISIBLE, panel.getVisibility());
        ((EditText) activity.findViewById(R.id.createNewTextDialogEditText)).setText(text);
        TabHost tabs = activity.findViewById(R.id.tabhost);
        GridView grid = activity.findViewById(R.id.textStyleExamplesGridView);
        for (int[] pick : picks) {
            // Robolectric's TabHost keeps no tab views: the tab is chosen as its click would.
            tabs.setCurrentTab(pick[0]);
            // The item id passed is the same as its position, and the chosen style must report
            // itself as selected.
            grid.performItemClick(grid, pick[1], pick[1]);
            assertTrue(((ExampleStyle) grid.getAdapter().getItem(pick[1])).isSelected());
        }
        // Clicking the update button closes the panel and adds the item.
        activity.findViewById(R.id.createNewTextDialogUpdateTextButton).performClick();
        idle();
        assertEquals(View.GONE, panel.getVisibility());
    }

    /** A new one-line item is placed mid image: its text box spans one line spacing above the middle. */
    private float[] textCentre(int fontSize) {
        // For example, a font size of 46 gives image point (200, 122.4), from 150 - 46 * 0.6 = 150
        // - 27.6.
        return canvas(view, 200, 150 - fontSize * 0.6f);
    }

    /** Picks a colour in the picker popup (the hue a fraction down the bar, full saturation and value), then OK. */
    private void pickColour(float hueFraction) {
        View body = latestPopup().getContentView();
        idle();
        View hue = body.findViewById(R.id.ambilwarna_viewHue);
        View square = body.findViewById(R.id.ambilwarna_viewSatBri);
        // Drags down the hue bar at x = 5 to the given fraction, then across the square from its
        // bottom-left corner to its top-right corner for full saturation and value: 1/3 gives
        // green 0xff00ff00 and 2/3 gives blue 0xff0000ff.
        ColorPickerTest.drag(hue, 5, 0, 5, hue.getHeight() * hueFraction);
        ColorPickerTest.drag(square, 0, square.getHeight(), square.getWidth(), 0);
        body.findViewById(R.id.okButton).performClick();
        idle();
    }

    @Test
    public void textStyleThenSpeechBubbleIsAddedMovedByDragAndAppliedIntoTheImage() {
        assertNull(bounds(render(view), WHITE));
        // A text style, then the speech tab's normal bubble: the style of the tab shown is taken.
        addText("Hello", new int[] {0, 2}, new int[] {1, 0});
        Rect bubble = bounds(render(view), WHITE);
        float[] c = textCentre(46);
        // The bubble's white area must cover the point where a new one-line item is centred.
        assertTrue(bubble + "", bubble.contains((int) c[0], (int) c[1]));

        touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
        touch(MotionEvent.ACTION_MOVE, c[0] - 20, c[1] + 10);
        touch(MotionEvent.ACTION_UP, c[0] - 40, c[1] + 20);
        Rect moved = bounds(render(view), WHITE);
        // The drag moves 40 pixels left and 20 down in total, and the bubble follows within 2
        // pixels.
        assertEquals(bubble.left - 40, moved.left, 2);
        assertEquals(bubble.bottom + 20, moved.bottom, 2);

        textMenu(R.string.apply_menu_item);
        // After apply, the white pixels are part of the image; mapping their bounds back to view
        // coordinates must match the dragged bubble within 3 pixels.
        Rect applied = bounds(view.getImage(), WHITE);
        float[] topLeft = canvas(view, applied.left, applied.top), bottomRight = canvas(view, applied.right, applied.bottom);
        assertEquals(moved.left, topLeft[0], 3);
        assertEquals(moved.top, topLeft[1], 3);
        assertEquals(moved.right, bottomRight[0], 3);
        assertEquals(moved.bottom, bottomRight[1], 3);
    }

    @Test
    public void fontFaceGalleryStyleColourAndSizeChangeTheSelectedText() {
        addText("Text", new int[] {0, 0});
        Bitmap last = render(view);
        float[] c = textCentre(72);
        // Style 0 on tab 0 is centred as a 72-point item.
        assertTrue(bounds(last, WHITE).contains((int) c[0], (int) c[1]));

        textMenu(R.string.font_face_menu_item, R.string.monospace_menu_item);
        // sameAs is called on the previous shot before the argument stores the new one, so each
        // step compares the last two renders.
        assertFalse(last.sameAs(last = render(view)));

        textMenu(R.string.font_face_menu_item, R.string.font_gallery_menu_item);
        View gallery = activity.findViewById(R.id.fontGalleryPopup);
        assertEquals(View.VISIBLE, gallery.getVisibility());
        ViewGroup fonts = activity.findViewById(R.id.fontGalleryPopupContent);
        // Child 5 is expected to be Old Style and child 6 Ice; clicking one closes the gallery and
        // must change the drawn text.
        assertEquals("Ice", ((TextView) fonts.getChildAt(6)).getText().toString());
        assertEquals("Old Style", ((TextView) fonts.getChildAt(5)).getText().toString());
        fonts.getChildAt(5).performClick();
        assertEquals(View.GONE, gallery.getVisibility());
        assertFalse(last.sameAs(last = render(view)));

        for (int style : new int[] {R.string.bold_menu_item, R.string.italic_menu_item,
                R.string.underline_menu_item, R.string.strike_menu_item}) {
            textMenu(R.string.font_style_menu_item, style);
            assertFalse(activity.getString(style), last.sameAs(last = render(view)));
        }

        textMenu(R.string.color_menu_item);
        pickColour(1 / 3f);
        last = render(view);
        // After green is picked, no near-white pixel is left, and the green text still covers the
        // middle point.
        assertNull(bounds(last, WHITE));
        Rect green = bounds(last, 0xff00ff00);
        assertTrue(green.contains((int) c[0], (int) c[1]));

        textMenu(R.string.show_font_size_selector_menu_item);
        SeekBar size = activity.findViewById(R.id.seekBarHorizontalSize);
        // The seek bar's progress is the font size minus 10: 72 shows as 62, and progress 26 sets
        // 36.
        assertEquals(72 - 10, size.getProgress());
        size.setProgress(36 - 10);
        Rect smaller = bounds(render(view), 0xff00ff00);
        // Halving the size should halve the text height, within an eighth of the old height.
        assertEquals(green.height() / 2f, smaller.height(), green.height() / 8f);
    }

    @Test
    @Config(qualifiers = "+xhdpi")
    public void fontGalleryNamesAre24dpHighOnADenseScreen() {
        addText("Text", new int[] {0, 0});
        textMenu(R.string.font_face_menu_item, R.string.font_gallery_menu_item);
        ViewGroup fonts = activity.findViewById(R.id.fontGalleryPopupContent);
        assertEquals(2f, activity.getResources().getDisplayMetrics().density, 0f);
        // 24dp at density 2 is 48 pixels.
        assertEquals(48f, ((TextView) fonts.getChildAt(6)).getTextSize(), 0f);
    }

    private boolean textMenuHas(int label) {
        // Opens the text menu without clicking any item, then dismisses it so that the next menu
        // opens fresh.
        textMenu();
        boolean result = menuHas(activity.getString(label));
        latestPopup().dismiss();
        return result;
    }

    @Test
    public void cancellingTheEditorAddsNothingAndRemoveDeletesTheItem() {
        Bitmap plain = render(view);
        textMenu(R.string.add_text_menu_item);
        ((EditText) activity.findViewById(R.id.createNewTextDialogEditText)).setText("Gone");
        activity.findViewById(R.id.createNewTextDialogCancelButton).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.createNewTextDialog).getVisibility());
        // Cancelling leaves the render pixel-identical and adds no selected item, so the menu
        // offers no text editor.
        assertTrue(plain.sameAs(render(view)));
        assertFalse(textMenuHas(R.string.text_editor_menu_item));

        addText("Here", new int[] {0, 0});
        assertFalse(plain.sameAs(render(view)));
        assertTrue(textMenuHas(R.string.text_editor_menu_item));
        textMenu(R.string.remove_selected_menu_item);
        // Removing the only item restores the original render and takes the editor item back out
        // of the menu.
        assertTrue(plain.sameAs(render(view)));
        assertFalse(textMenuHas(R.string.text_editor_menu_item));
    }

    @Test
    public void markerColourComesFromThePickerAndIsAppliedIntoTheImage() {
        textMenu(R.string.add_marker_menu_item);
        textMenu(R.string.color_menu_item);
        // 2/3 down the hue bar gives pure blue.
        pickColour(2 / 3f);
        // The marker is drawn across the image's middle row, from x 100 to x 300 at y 150.
        float[] a = canvas(view, 100, 150), b = canvas(view, 300, 150);
        touch(MotionEvent.ACTION_DOWN, a[0], a[1]);
        touch(MotionEvent.ACTION_MOVE, (a[0] + b[0]) / 2, a[1]);
        touch(MotionEvent.ACTION_UP, b[0], b[1]);
        textMenu(R.string.apply_menu_item);
        Bitmap image = view.getImage();
        assertTrue(near(0xff0000ff, image.getPixel(200, 150), 12));
        // The point 50 pixels above the stroke stays grey, so the stroke is thinner than 100
        // pixels.
        assertTrue(near(GREY, image.getPixel(200, 100), 12));
        // The stroke is 1/20 of the image height.
        assertEquals(300 / 20, bounds(image, 0xff0000ff).height(), 2);
    }
}
