/*
 * Runs the image operations the editor uses on small bitmaps built pixel by pixel and checks the
 * exact pixels they write. Each operation writes raw pixels, four bytes each, to a stream.
 * viaTempFile sends them to a temp file, checks its length and loads it back into a new bitmap
 * with loadTempFileToBitmap, so each check covers the write and the reload together. colorAt gives
 * each pixel its own colour, so a pixel moved to the wrong place fails the pixel checks. Further
 * tests cover progress reporting, byte order through BitmapOutputStream, short streams, and the
 * exceptions thrown on bad input.
 */
package com.brivenor.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.brivenor.image.view.IProgressBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** The editor's native operations, called as ViewPhotoActivity calls them, on bitmaps drawn here. */
@RunWith(RobolectricTestRunner.class)
public class NativeImageProcessingTest {

    /**
     * Fresh for each test; it holds one file per viaTempFile call.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One operation writing into the given stream; it lets viaTempFile take any of the static
     * calls as a lambda.
     */
    interface Op {
        void run(OutputStream out) throws IOException;
    }

    /** A distinct opaque colour for every pixel, so any misplaced pixel shows. */
    private static int colorAt(int x, int y) {
        // Red grows by 30 per column and green by 30 per row, both from 20, with blue fixed at
        // 200: (1, 2) gives rgb(50, 80, 200). Up to 8 columns and 8 rows stay within 255.
        return Color.rgb(20 + x * 30, 20 + y * 30, 200);
    }

    private static Bitmap picture(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                b.setPixel(x, y, colorAt(x, y));
            }
        }
        return b;
    }

    /** Runs the op into a temp file as the editor does, then reloads it as reloadBitmap does. */
    private Bitmap viaTempFile(Op op, int w, int h) throws IOException {
        File file = tmp.newFile();
        OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        op.run(out);
        // Close flushes the buffered bytes, so it must come before the length check.
        out.close();
        // Width × height × 4 bytes, computed as a long so that large sizes cannot overflow an int.
        assertEquals("raw pixels, 4 bytes each", (long) w * h * 4, file.length());
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The reload target already has the expected size, and loadTempFileToBitmap fills it from
        // the file.
        NativeImageProcessing.loadTempFileToBitmap(new SafeFileInputStream(file), result);
        return result;
    }

    /**
     * Checks the sizes first, then every pixel as hex text, so a failure names the pixel and both
     * colours.
     */
    private static void assertPixels(Bitmap expected, Bitmap actual) {
        assertEquals(expected.getWidth(), actual.getWidth());
        assertEquals(expected.getHeight(), actual.getHeight());
        for (int y = 0; y < expected.getHeight(); y++) {
            for (int x = 0; x < expected.getWidth(); x++) {
                assertEquals("pixel " + x + "," + y, Integer.toHexString(expected.getPixel(x, y)),
                        Integer.toHexString(actual.getPixel(x, y)));
            }
        }
    }

    @Test
    public void cropRotateAndFlipWriteTheRightPixels() throws IOException {
        final Bitmap b = picture(5, 3);

        // crop (top, right, bottom, left) = rect (1,1)-(4,3)
        Bitmap crop = viaTempFile(out -> NativeImageProcessing.cropBitmapToTempFile(b, 1, 4, 3, 1, out, null), 3, 2);
        // The crop must equal the same 3 × 2 window cut out by the platform.
        assertPixels(Bitmap.createBitmap(b, 1, 1, 3, 2), crop);

        // A quarter turn swaps width and height, so the 90 and 270 results are read back as 3 × 5,
        // while 180 and the flips keep 5 × 3.
        Bitmap cw = viaTempFile(out -> NativeImageProcessing.rotateBitmapToTempFile(b, out, 90, null), 3, 5);
        Bitmap ccw = viaTempFile(out -> NativeImageProcessing.rotateBitmapToTempFile(b, out, 270, null), 3, 5);
        Bitmap half = viaTempFile(out -> NativeImageProcessing.rotateBitmapToTempFile(b, out, 180, null), 5, 3);
        Bitmap h = viaTempFile(out -> NativeImageProcessing.flipHorizontallyToFile(b, out, null), 5, 3);
        Bitmap v = viaTempFile(out -> NativeImageProcessing.flipVerticallyToFile(b, out, null), 5, 3);
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 5; x++) {
                // Source (x, y) lands at (2 - y, x) clockwise and at (y, 4 - x) counter-clockwise,
                // so (0, 0) goes to (2, 0) and (0, 4); 180 maps to (4 - x, 2 - y), the horizontal
                // flip to (4 - x, y) and the vertical flip to (x, 2 - y).
                int c = colorAt(x, y);
                assertEquals("clockwise: top-left goes top-right", c, cw.getPixel(2 - y, x));
                assertEquals("counter-clockwise: top-left goes bottom-left", c, ccw.getPixel(y, 4 - x));
                assertEquals(c, half.getPixel(4 - x, 2 - y));
                assertEquals(c, h.getPixel(4 - x, y));
                assertEquals(c, v.getPixel(x, 2 - y));
            }
        }
    }

    @Test
    public void resizeScalesSmoothly() throws IOException {
        final Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        for (int y = 0; y < 4; y++) {
            b.setPixel(2, y, Color.BLUE);
            b.setPixel(3, y, Color.BLUE);
        }
        // Left half red, right half blue: halving to 2 × 1 mixes only same-coloured pixels, so
        // each output pixel must keep its half's exact colour.
        Bitmap small = viaTempFile(out -> NativeImageProcessing.resizeBitmapToTempFile(b, out, 2, 1, null), 2, 1);
        assertEquals(Color.RED, small.getPixel(0, 0));
        assertEquals(Color.BLUE, small.getPixel(1, 0));

        final Bitmap two = Bitmap.createBitmap(new int[] {Color.BLACK, Color.WHITE}, 2, 1, Bitmap.Config.ARGB_8888);
        // Doubling a black and a white pixel to 4 × 2: the ends keep pure black and white, while
        // (1, 0) must be a mix with red strictly between 30 and 128, not a copy of either
        // neighbour.
        Bitmap big = viaTempFile(out -> NativeImageProcessing.resizeBitmapToTempFile(two, out, 4, 2, null), 4, 2);
        assertEquals(Color.BLACK, big.getPixel(0, 1));
        assertEquals(Color.WHITE, big.getPixel(3, 0));
        int mid = Color.red(big.getPixel(1, 0));
        assertTrue("blended, not copied: " + mid, mid > 30 && mid < 128);
    }

    @Test
    public void straightenWritesTheCentredCropOfTheGivenSize() throws IOException {
        final Bitmap b = picture(5, 3);
        // A quarter turn by radians matches the clockwise rotation.
        Bitmap quarter = viaTempFile(out -> NativeImageProcessing.rotateBitmapToAnyAngleTempFile(b, out, Math.PI / 2, 3, 5, null), 3, 5);
        Bitmap cw = viaTempFile(out -> NativeImageProcessing.rotateBitmapToTempFile(b, out, 90, null), 3, 5);
        // The call takes an angle in radians plus the output size; at π/2 with a 3 × 5 output, the
        // result must match the 90° rotation pixel for pixel.
        assertPixels(cw, quarter);

        final Bitmap big = picture(8, 6);
        // A tilt of -0.2 rad on 8 × 6 with a 6 × 4 output keeps the middle: output (3, 2) sits
        // over source (4, 3), whose red is 20 + 4 × 30 = 140, within 15 either way, and fully
        // opaque.
        Bitmap tilted = viaTempFile(out -> NativeImageProcessing.rotateBitmapToAnyAngleTempFile(big, out, -0.2, 6, 4, null), 6, 4);
        assertEquals("the centre stays opaque", 255, Color.alpha(tilted.getPixel(3, 2)));
        assertEquals("the centre stays in place", Color.red(big.getPixel(4, 3)), Color.red(tilted.getPixel(3, 2)), 15);
    }

    @Test
    public void tempFileRoundTripKeepsTranslucentAnd565Pixels() throws IOException {
        final Bitmap b = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.argb(128, 255, 40, 0));
        b.setPixel(0, 0, Color.TRANSPARENT);
        // Half-transparent orange with one fully transparent pixel; createBitmap(b) gives an
        // immutable copy, so the crop is also checked on a bitmap that cannot be changed. The
        // full-size crop (0, 3, 2, 0) works as a plain copy, and every alpha and colour value must
        // come back exactly.
        final Bitmap immutable = Bitmap.createBitmap(b);
        Bitmap back = viaTempFile(out -> NativeImageProcessing.cropBitmapToTempFile(immutable, 0, 3, 2, 0, out, null), 3, 2);
        assertPixels(b, back);

        // the editor's drawing cache may be RGB_565
        final Bitmap cache = Bitmap.createBitmap(2, 2, Bitmap.Config.RGB_565);
        // Expected pixels are read from the 565 bitmap itself, so the check is that its colours
        // survive the four-byte form, not that 565 keeps every colour exactly.
        cache.eraseColor(Color.RED);
        cache.setPixel(1, 1, Color.GREEN);
        Bitmap fromCache = viaTempFile(out -> NativeImageProcessing.cropBitmapToTempFile(cache, 0, 2, 2, 0, out, null), 2, 2);
        assertPixels(cache, fromCache);
    }

    @Test
    public void bitmapOutputStreamAndShortStreamsFillOnlyTheirPixels() throws IOException {
        Bitmap target = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        target.eraseColor(Color.WHITE);
        // Four bytes per pixel in red, green, blue, alpha order, filled along rows: the first
        // write sets (0, 0) red and (1, 0) green, and the second sets (2, 0) blue.
        OutputStream out = new BitmapOutputStream(target);
        out.write(new byte[] {(byte) 255, 0, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255});
        out.write(new byte[] {0, 0, (byte) 255, (byte) 255, 9, 9});   // a part pixel is dropped
        assertEquals(Color.RED, target.getPixel(0, 0));
        assertEquals(Color.GREEN, target.getPixel(1, 0));
        assertEquals(Color.BLUE, target.getPixel(2, 0));
        // (0, 1) stays white because the two trailing bytes do not make a whole pixel.
        assertEquals(Color.WHITE, target.getPixel(0, 1));

        // a stream that ends early leaves the rest of the bitmap as it was
        Bitmap partial = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        partial.eraseColor(Color.WHITE);
        // Four bytes cover only (0, 0); the load stops at the end of the stream without an error.
        NativeImageProcessing.loadTempFileToBitmap(new ByteArrayInputStream(new byte[] {0, 0, 0, (byte) 255}), partial);
        assertEquals(Color.BLACK, partial.getPixel(0, 0));
        assertEquals(Color.WHITE, partial.getPixel(1, 0));
    }

    @Test
    public void progressIsReportedUpTo100WhenABarIsGiven() {
        final List<Integer> seen = new ArrayList<>();
        // Records every percentage the operation reports.
        IProgressBar bar = new IProgressBar() {
            public void updateProgress(int percent) { seen.add(percent); }
            public void dismiss() { }
            public void updateText(String s) { }
        };
        // The picture is 50 rows tall, enough that more than two reports are expected.
        Bitmap b = picture(4, 50);
        NativeImageProcessing.flipVerticallyToFile(b, new ByteArrayOutputStream(), bar);
        // More than two reports, each higher than the last, ending exactly at 100.
        assertTrue(seen.size() > 2);
        for (int i = 1; i < seen.size(); i++) {
            assertTrue("rising", seen.get(i) > seen.get(i - 1));
        }
        assertEquals(100, (int) seen.get(seen.size() - 1));
    }

    @Test
    public void failuresThrowJavaExceptions() {
        Bitmap b = picture(2, 2);
        // Every write fails as a full disk would; the rotation must pass an IOException out to the
        // caller.
        OutputStream failing = new OutputStream() {
            @Override
            public void write(int x) throws IOException { throw new IOException("disk full"); }
            @Override
            public void write(byte[] buf) throws IOException { throw new IOException("disk full"); }
        };
        try {
            NativeImageProcessing.rotateBitmapToTempFile(b, failing, 90, null);
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof IOException);
        }
        try {
            // Arguments are top, right, bottom, left: a right edge of 1 lies left of a left edge
            // of 2, which must be refused.
            NativeImageProcessing.cropBitmapToTempFile(b, 0, 1, 2, 2, new ByteArrayOutputStream(), null);
            fail("right < left");
        } catch (IllegalArgumentException expected) {
        }
        // A recycled source has no pixels to read; any RuntimeException is accepted.
        Bitmap recycled = picture(2, 2);
        recycled.recycle();
        try {
            NativeImageProcessing.flipHorizontallyToFile(recycled, new ByteArrayOutputStream(), null);
            fail();
        } catch (RuntimeException expected) {
        }
        try {
            // A null source must raise a NullPointerException.
            NativeImageProcessing.resizeBitmapToTempFile(null, new ByteArrayOutputStream(), 1, 1, null);
            fail();
        } catch (NullPointerException expected) {
        }
        // the source stays usable after a failure: nothing is left locked
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        NativeImageProcessing.flipHorizontallyToFile(b, out, null);
        // Flipping 2 × 2 puts source (1, 0) first: colorAt(1, 0) is rgb(50, 20, 200), written as
        // the bytes 50, 20, 200, 255.
        assertArrayEquals(new byte[] {(byte) 50, 20, (byte) 200, (byte) 255}, java.util.Arrays.copyOf(out.toByteArray(), 4));
    }
}
