/*
 * Runs filters through their own process() with a handler that captures either a Bitmap or a File
 * result, on an 80 x 80 test image with known stripes and colour blocks. A File result is loaded
 * back into a bitmap of the source size, so every test compares pixels the same way. The tests
 * check in-place versus new-bitmap results, hue-weighted black and white, colour fill, top-only
 * blur, soft light versus colour gradients, neutral settings that leave the image unchanged, and
 * GaussianBlurFilter and TestFilter used outside the filter lists.
 */
package com.brivenor.image.filter2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.LinearLayout;

import com.brivenor.image.filter2.impl.blur.GaussianBlurFilter;
import com.brivenor.image.filter2.impl.color.TestFilter;
import com.brivenor.image.view.IProgressBar;
import com.brivenor.tools.NativeImageProcessing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;
import java.util.TreeMap;

/** Filters run through their own process() as the editor (in place) and the preview (new bitmap) run them. */
@RunWith(RobolectricTestRunner.class)
public class FilterPixelsTest {
    /**
     * Prefix for class names that are passed to FilterListHelper.getFilter.
     */
    private static final String P = "com.brivenor.image.filter2.impl.";
    /**
     * A real activity as context, both for process() and for show().
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Keys sit at even indices and values at the next odd index, so an odd-length call throws.
     * TreeMap keeps the keys sorted.
     */
    private static Map<String, String> params(String... kv) {
        Map<String, String> m = new TreeMap<String, String>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /** 80 x 80: left half vertical black/white stripes, right half an orange and a blue quarter. */
    private static Bitmap image() {
        // Columns with even x under 40 are black and odd ones white. On the right, rows under 40
        // are orange (200, 60, 30) and the rest blue (40, 120, 220). So (60, 10) is orange, (60,
        // 60) blue, (1, y) white and (0, y) black.
        Bitmap b = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 80; y++)
            for (int x = 0; x < 80; x++)
                b.setPixel(x, y, x < 40 ? (x % 2 == 0 ? Color.BLACK : Color.WHITE)
                        : y < 40 ? Color.rgb(200, 60, 30) : Color.rgb(40, 120, 220));
        return b;
    }

    /** Runs a filter as the app does and returns the bitmap it hands back (a file result is loaded into src's size). */
    private Bitmap run(String filter, Bitmap src, boolean inPlace, Map<String, String> params) throws Exception {
        // Looks the filter up by its full class name.
        return run(FilterListHelper.getFilter(filter), src, inPlace, params);
    }

    private Bitmap run(AbstractImageFilter filter, Bitmap src, boolean inPlace, Map<String, String> params) throws Exception {
        // Object-typed, since the handler may receive either a Bitmap or a File.
        final Object[] out = new Object[1];
        filter.process(activity, src, null, 1f, inPlace, params, new ImageProcessingHandler() {
            public IProgressBar createProgressBar() { return null; }
            public void onBeforeApply() { }
            public void complete(Bitmap b) { out[0] = b; }
            public void complete(File f) { out[0] = f; }
        }).run();
        shadowOf(Looper.getMainLooper()).idle();
        // A File result holds raw pixels and is read into a fresh ARGB_8888 bitmap of the source's
        // size.
        if (out[0] instanceof File) {
            Bitmap b = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
            try (FileInputStream in = new FileInputStream((File) out[0])) {
                NativeImageProcessing.loadTempFileToBitmap(in, b);
            }
            return b;
        }
        // Null if the handler was never called.
        return (Bitmap) out[0];
    }

    @Test
    public void basicBrightnessBrightensInPlace() throws Exception {
        Bitmap src = image();
        // The orange block before the filter runs.
        int before = src.getPixel(60, 10);
        Bitmap result = run(P + "basic.BrightnessFilter", src, true, params("lightnessAmount", "50"));
        // In place, the returned bitmap is the source itself.
        assertSame(src, result);
        int after = result.getPixel(60, 10);
        assertTrue(Color.red(after) > Color.red(before) && Color.green(after) > Color.green(before)
                && Color.blue(after) > Color.blue(before));
        // Brightening keeps the channel order of orange, with red above green above blue.
        assertTrue(Color.red(after) > Color.green(after) && Color.green(after) > Color.blue(after));
    }

    @Test
    public void colourBlackAndWhiteWeightsByHueAndColourFillMultiplies() throws Exception {
        String bw = P + "color.BlackAndWhiteFilter";
        // Six hue weights. A weight of 1 for each is the plain conversion.
        String[] keys = {"redAmount", "yellowAmount", "greenAmount", "cyanAmount", "blueAmount", "magentaAmount"};
        Map<String, String> plain = params(), redLight = params();
        for (String k : keys) { plain.put(k, "1"); redLight.put(k, "1"); }
        // Doubling the red weight should lighten red-hued pixels only.
        redLight.put("redAmount", "2");
        // in place the result comes back through a temp file of raw pixels
        Bitmap grey = run(bw, image(), true, plain);
        int red = grey.getPixel(60, 10);
        // The result is grey: all three channels are equal.
        assertTrue(Color.red(red) == Color.green(red) && Color.green(red) == Color.blue(red));
        // Luma weights on orange: 0.299 * 200 + 0.587 * 60 + 0.114 * 30 = 98.44, so the red
        // channel must lie within 1.5 of that.
        assertEquals(0.299 * 200 + 0.587 * 60 + 0.114 * 30, Color.red(red), 1.5);
        // White stays white in the plain conversion.
        assertEquals(Color.WHITE, grey.getPixel(1, 5));
        Bitmap lighter = run(bw, image(), true, redLight);
        // The orange pixel comes out more than 20 levels lighter with red weighted 2.
        assertTrue(Color.red(lighter.getPixel(60, 10)) > Color.red(red) + 20);
        // The blue block is almost unaffected by the red weight, within 2.
        assertEquals(Color.blue(grey.getPixel(60, 60)), Color.blue(lighter.getPixel(60, 60)), 2);

        // A new bitmap is made (not in place), with hue 0 at full saturation.
        Bitmap fill = run(P + "color.ColorFillFilter", image(), false, params("hueAmount", "0", "saturationAmount", "100"));
        // White becomes pure red and black stays black, as when the fill colour is multiplied in.
        assertEquals(Color.rgb(255, 0, 0), fill.getPixel(1, 3));
        assertEquals(Color.BLACK, fill.getPixel(0, 3));
    }

    @Test
    public void blurTopMakesANewBitmapBlurringOnlyTheTop() throws Exception {
        Bitmap src = image();
        // Not in place, at full amount.
        Bitmap result = run(P + "blur.BlurTopFilter", src, false, params("amount", "100"));
        assertNotSame(src, result);
        // The source is unchanged: its stripe pixel is still black.
        assertEquals(Color.BLACK, src.getPixel(2, 0));
        int top = result.getPixel(2, 0);
        // At the top, black and white stripes blend, so red lands strictly between 60 and 200.
        assertTrue(Color.red(top) > 60 && Color.red(top) < 200);
        // The bottom row is untouched, pixel for pixel.
        for (int x = 0; x < 80; x++) assertEquals(src.getPixel(x, 79), result.getPixel(x, 79));
    }

    @Test
    public void softLightGradientAppliesSoftLightNotColour() throws Exception {
        // Entries 6 and 7 of colorFilters. getFilter must return those same instances for each
        // class name, so the two entries are distinct classes.
        AbstractImageFilter colour = FilterListHelper.colorFilters.get(6), soft = FilterListHelper.colorFilters.get(7);
        assertSame(soft, FilterListHelper.getFilter(soft.getClass().getName()));
        assertSame(colour, FilterListHelper.getFilter(colour.getClass().getName()));
        // Colours are passed as decimal strings of their int values, for example Color.YELLOW as a
        // negative number because its alpha bits are set.
        Map<String, String> p = params("hilightColor", "" + Color.YELLOW, "hilightAmount", "100", "shadowColor", "" + Color.BLUE,
                "shadowAmount", "100", "gradientAngle", "90", "gradientMidpoint", "50");
        Bitmap c = run(colour.getClass().getName(), image(), true, p), s = run(soft.getClass().getName(), image(), true, p);
        int cp = c.getPixel(60, 10), sp = s.getPixel(60, 10); // orange under the yellow end
        assertEquals(Color.red(cp), Color.green(cp), 4); // colour blend: yellow at the pixel's lightness
        assertTrue(Color.red(sp) > Color.green(sp) + 60); // soft light keeps the orange
    }

    @Test
    public void neutralSettingsLeaveThePixels() throws Exception {
        // Each pair is a filter and settings that should leave every pixel as it was.
        Object[][] cases = {
                {"basic.BrightnessFilter", params("lightnessAmount", "0")},
                {"basic.ExposureFilter", params("exposureAmount", "0")},
                {"basic.ContrastFilter", params("contrastAmount", "0")},
                {"basic.HueFilter", params("hueAmount", "0")},
                {"basic.SaturationFilter", params("saturationAmount", "100")},
                {"basic.VignettingFilter", params("vignettingAmount", "0", "color", "" + Color.BLACK)},
                {"basic.LevelsFilter", params("shadowAmount", "0", "midtoneAmount", "127", "hilightAmount", "255")},
                {"basic.CurvesFilter", params()},
                {"color.ColorColorizeFilter", params("color", "" + Color.RED, "amount", "0")},
                {"color.ColorFillFilter", params("hueAmount", "120", "saturationAmount", "0")},
                {"color.TwoColorGradientFilter", params("hilightColor", "" + Color.RED, "hilightAmount", "0", "shadowColor",
                        "" + Color.BLUE, "shadowAmount", "0", "gradientAngle", "90", "gradientMidpoint", "50")},
                {"color.ColorGradientByLightnessToningFilter", params("hilightColor", "" + Color.BLACK, "shadowColor", "" + Color.BLACK)},
                {"color.RainbowToningFilter", params("saturation", "40", "amount", "0", "contrast", "50")},
                {"blur.BlurVignettingFilter", params("amount", "0")},
                {"blur.BlurHorizontalFilter", params("amount", "0")},
                {"blur.BlurRightFilter", params("amount", "0")},
        };
        // A fresh image to compare against; sameAs compares size, config and every pixel.
        Bitmap expected = image();
        for (Object[] c : cases) {
            Bitmap result = run(P + c[0], image(), true, (Map<String, String>) c[1]);
            // On failure, the filter's name is the message.
            assertTrue((String) c[0], expected.sameAs(result));
        }
    }

    @Test
    public void unlistedFiltersKeepTheBlurAmountAndAnswerInPlace() throws Exception {
        // Built directly, not taken from the filter lists.
        GaussianBlurFilter blur = new GaussianBlurFilter();
        LinearLayout panel = new LinearLayout(activity);
        blur.show(activity, panel, image());
        // A second show() on the same panel must not change the stored amount.
        blur.show(activity, panel, image()); // shown again, as on each return to its controls
        // The test expects the blur amount to read "10.0" after both calls.
        assertEquals("10.0", blur.getParams().get("amount"));

        // Run in place with null params. A result must still come back, with the orange pixel
        // changed.
        Bitmap hue = run(new TestFilter(), image(), true, null);
        assertNotNull(hue);
        assertTrue(hue.getPixel(60, 10) != Color.rgb(200, 60, 30));
    }
}
