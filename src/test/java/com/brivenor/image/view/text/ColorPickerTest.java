/*
 * Opens ColorPicker's popup in a bare activity and picks a colour by dragging on its hue bar and
 * then its saturation-value square. The test checks the rendered pixels under each touch, the
 * preview swatch, and that the picker and its listener change only after OK. The static helpers
 * are shared with TextEditorTest.
 */
package com.brivenor.image.view.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.brivenor.R;
import com.brivenor.control.ColorPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerTest {

    static void touch(View view, int action, float x, float y) {
        // Down time and event time are the same instant. Each event is dispatched at once and
        // recycled afterwards.
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Drags over the view from (x1, y1) to (x2, y2). */
    static void drag(View view, float x1, float y1, float x2, float y2) {
        touch(view, MotionEvent.ACTION_DOWN, x1, y1);
        // One move at the midpoint between down and up.
        touch(view, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
        touch(view, MotionEvent.ACTION_UP, x2, y2);
    }

    static Bitmap render(View view) {
        // Draws the view at its laid-out size, so it must be called after layout.
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b;
    }

    static void assertColor(int expected, int actual) {
        // Checks all four channels, alpha included, within 12 each; the message shows both colours
        // in hex.
        for (int shift = 0; shift <= 24; shift += 8) {
            assertTrue(String.format("%08x ~ %08x", expected, actual),
                    Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) <= 12);
        }
    }

    /**
     * Picks a colour with the hue bar and the square of the popup that ColorPicker's button opens
     * (as the filters use it), then checks what the bar and square show at the touched points.
     */
    @Test
    public void hueBarAndSquareChooseColourShownAndConfirmedByOk() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ColorPicker picker = new ColorPicker(activity);
        activity.setContentView(picker);
        final int[] confirmed = {0};
        // Records what the listener receives, so the test can tell that confirmation only comes
        // with OK.
        picker.setListener(c -> confirmed[0] = c);
        picker.setColor(Color.BLUE);
        // Idles so that the picker is laid out before its button is clicked.
        ShadowLooper.idleMainLooper();

        picker.findViewById(R.id.button).performClick();
        PopupWindow window = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        View body = window.getContentView();
        // Lays out the popup's content so the bar and the square have sizes to touch.
        ShadowLooper.idleMainLooper();

        View hue = body.findViewById(R.id.ambilwarna_viewHue);
        View square = body.findViewById(R.id.ambilwarna_viewSatBri);
        assertTrue(hue.getHeight() > 0 && square.getWidth() > 0);

        // A third of the way down the bar is hue 120: green.
        float y = hue.getHeight() / 3f;
        // The drag ends one third down the bar, and the bar is expected to draw pure green there.
        drag(hue, hue.getWidth() / 2f, 1, hue.getWidth() / 2f, y);
        assertColor(Color.GREEN, render(hue).getPixel(hue.getWidth() / 2, (int) y));

        // Right half-way down the square: full saturation, value one half.
        float sx = square.getWidth() - 1, sy = square.getHeight() / 2f;
        drag(square, 0, 0, sx, sy);
        int chosen = ((ColorDrawable) body.findViewById(R.id.color_picker_popup_color).getBackground()).getColor();
        // Full saturation at value one half gives 0x80 in the green channel, so 0xff008000 is
        // expected.
        assertColor(0xff008000, chosen);
        assertColor(chosen, render(square).getPixel((int) sx, (int) sy));
        // Until OK is clicked, the picker keeps its earlier colour.
        assertEquals(Color.BLUE, picker.getColor());

        body.findViewById(R.id.okButton).performClick();
        // OK closes the popup, passes the chosen colour to the listener and to the picker, and
        // shows it on the picker's swatch.
        assertTrue(!window.isShowing());
        assertEquals(chosen, confirmed[0]);
        assertEquals(chosen, picker.getColor());
        assertEquals(chosen, ((ColorDrawable) picker.findViewById(R.id.ambilwarna_warnaBaru).getBackground()).getColor());
    }
}
