/*
 * Robolectric tests that open FilterActivity the way the editor does: a preview file written by
 * NativeImageProcessing.cropBitmapToTempFile, with the width, height, filter set and preview zoom
 * as intent extras. The helpers open the screen, fake user drags, touches and grid choices, and
 * idle the main looper so that posted work runs. waitFor polls because thumbnails and previews
 * arrive later than the call that asks for them. The tests cover thumbnails and captions, the
 * preview following the slider, the returned result and its in-place run, recreation, recycling on
 * cancel, Levels slider order and Curves hit testing.
 */
package com.brivenor.image.filter2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivenor.R;
import com.brivenor.control.CurvesControl;
import com.brivenor.image.filter2.impl.basic.BrightnessFilter;
import com.brivenor.image.view.IProgressBar;
import com.brivenor.tools.NativeImageProcessing;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** FilterActivity opened as the editor opens it: a raw temp file of the visible image and its size. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class FilterActivityTest {
    /**
     * Each test gets its own folder for the preview file, and the folder is removed after the
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One uniform colour means any checked pixel shows only what the filter did: red starts at
     * 100, so the brightness checks look for red above 150.
     */
    private static final int GREY = Color.rgb(100, 100, 100);

    /**
     * An ARGB_8888 bitmap of the given size with every pixel set to GREY.
     */
    private static Bitmap photo(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(GREY);
        return b;
    }

    /**
     * Polls at most 600 times, idling the main looper and then sleeping 50 ms each time, which is
     * about 30 s in all. The condition is checked once more after the loop, so a condition that
     * became true during the last sleep still passes.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 600 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    /**
     * Set by open and kept so that tests can recreate, pause, stop or destroy that same activity.
     */
    private ActivityController<FilterActivity> controller;

    /**
     * 60 x 40 by default, so pixel (30, 20), which the tests read, is the centre.
     */
    private FilterActivity open(String filtersSet) throws Exception {
        return open(filtersSet, 60, 40);
    }

    /**
     * Writes the whole photo, from top 0, right w, bottom h and left 0, to a temp file, then
     * starts the activity on it.
     */
    private FilterActivity open(String filtersSet, int w, int h) throws Exception {
        // the editor writes the visible part with cropBitmapToTempFile(bitmap, top, right, bottom, left, ...)
        File preview = tmp.newFile();
        // try-with-resources closes and flushes the stream before the activity reads the file.
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(preview))) {
            NativeImageProcessing.cropBitmapToTempFile(photo(w, h), 0, w, h, 0, out, null);
        }
        Intent intent = new Intent().setData(Uri.fromFile(preview)).putExtra("width", w).putExtra("height", h)
                .putExtra("filtersSet", filtersSet).putExtra("previewZoom", 1f);
        // setup() runs create, start and resume. After the first idle, window focus is given as on
        // a device, and the looper is idled again so that work posted from that callback also
        // runs.
        controller = Robolectric.buildActivity(FilterActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        controller.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** A user's drag: the slider's listener hears fromUser = true. */
    private static void drag(SeekBar bar, int progress) {
        // setProgress alone reports fromUser = false, so the listener is then called directly with
        // true to look like a drag.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    /**
     * One pointer goes down at (x, y), moves to (toX, toY) 10 ms later and lifts 10 ms after that,
     * all with meta state 0.
     */
    private static void touch(View view, float x, float y, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /**
     * getChildAt(position) assumes the item is laid out and that the grid has not scrolled, so
     * child index equals adapter position.
     */
    private static FilterActivity choose(FilterActivity activity, int position) {
        GridView grid = activity.findViewById(R.id.switchFilterGridView);
        grid.performItemClick(grid.getChildAt(position), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Stays false until at least count items are laid out and each of their images has a drawable,
     * that is, until each thumbnail has arrived.
     */
    private static boolean allThumbnails(GridView grid, int count) {
        if (grid.getChildCount() < count) return false;
        for (int i = 0; i < count; i++) {
            ImageView image = grid.getChildAt(i).findViewById(R.id.image);
            if (image.getDrawable() == null) return false;
        }
        return true;
    }

    @Test
    public void eachSetShowsItsThumbnailsAndControlsAndCancelReturnsNothing() throws Exception {
        // Each of the three sets is opened in its own activity and then cancelled.
        String[] sets = {FilterListHelper.BASIC_FILTERS, FilterListHelper.COLOR_FILTERS, FilterListHelper.BLUR_FILTERS};
        for (String set : sets) {
            FilterActivity activity = open(set);
            final GridView grid = activity.findViewById(R.id.switchFilterGridView);
            final List<AbstractImageFilter> filters = FilterListHelper.getFilterList(set);
            // One grid item per filter in the set.
            assertEquals(filters.size(), grid.getAdapter().getCount());
            waitFor(() -> allThumbnails(grid, filters.size()));
            ViewGroup options = activity.findViewById(R.id.filterSlidingDrawerContent);
            for (int i = 0; i < filters.size(); i++) {
                TextView caption = grid.getChildAt(i).findViewById(R.id.caption);
                assertEquals(activity.getString(filters.get(i).getName()), caption.getText().toString());
                // a caption of two lines stays above the next row
                int below = i + grid.getNumColumns();
                if (below < filters.size()) assertTrue(grid.getChildAt(i).getBottom() <= grid.getChildAt(below).getTop());
                // choosing it puts its own controls into the options panel
                grid.performItemClick(grid.getChildAt(i), i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                // Exactly one child after each click: choosing another filter replaces the
                // previous controls instead of adding to them.
                assertEquals(1, options.getChildCount());
            }
            // Called directly with a null view, as a tap on the cancel button would call it.
            activity.onCancel(null);
            assertTrue(activity.isFinishing());
            assertEquals(FilterActivity.CANCEL_RESULT, shadowOf(activity).getResultCode());
        }
    }

    @Test
    public void chosenFilterFollowsItsSliderAndApplyReturnsIt() throws Exception {
        final FilterActivity activity = open(FilterListHelper.BASIC_FILTERS);
        GridView grid = activity.findViewById(R.id.switchFilterGridView);
        grid.performItemClick(grid.getChildAt(0), 0, 0); // Brightness
        shadowOf(Looper.getMainLooper()).idle();
        SeekBar slider = activity.findViewById(R.id.seekBarAmount);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.filterSlidingDrawerContent).getVisibility());
        // 100 is Brightness's neutral point, because the returned lightnessAmount is progress
        // minus 100 (checked below).
        assertEquals(100, slider.getProgress());

        // the user drags the slider to three quarters: the preview is redone brighter
        long t = SystemClock.uptimeMillis();
        // Three quarters across the bar. Only a lower bound (above 130) is checked, since bar
        // padding shifts the exact progress a tap maps to.
        float x = slider.getWidth() * 0.75f, y = slider.getHeight() / 2f;
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(slider.getProgress() > 130);
        // The grey red of 100 must rise above 150 once the preview has been recomputed.
        waitFor(() -> Color.red(activity.imageContainerBitmap.getPixel(30, 20)) > 150);
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageContainer)).getDrawable()).getBitmap();
        // The ImageView shows this very bitmap, not a copy.
        assertSame(activity.imageContainerBitmap, shown);

        activity.onComplete(null);
        assertTrue(activity.isFinishing());
        assertEquals(FilterActivity.COMPLETE_RESULT, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(BrightnessFilter.class.getName(), result.getStringExtra("filter"));
        // The cast is unchecked; the extra is read back as a String-to-String map.
        Map<String, String> params = (Map<String, String>) result.getSerializableExtra("filterParams");
        // For example, progress 150 gives "50".
        assertEquals(String.valueOf(slider.getProgress() - 100), params.get("lightnessAmount"));

        // the editor then runs it in place on the full image
        Bitmap full = photo(200, 150);
        // A one-slot array lets the anonymous handler hand back its bitmap.
        final Bitmap[] done = new Bitmap[1];
        // process returns a Runnable, which is run here on the test thread. The looper is then
        // idled in case complete is posted to the main thread.
        FilterListHelper.getFilter(result.getStringExtra("filter")).process(activity, full, null, 1f, true, params,
                new ImageProcessingHandler() {
                    public IProgressBar createProgressBar() { return null; }
                    public void onBeforeApply() { }
                    public void complete(Bitmap b) { done[0] = b; }
                    public void complete(File f) { }
                }).run();
        shadowOf(Looper.getMainLooper()).idle();
        // In place: the handler receives the same full-size bitmap it was given.
        assertSame(full, done[0]);
        // Both pixels started as the same grey and got the same params, so the full image must
        // match the preview pixel for pixel.
        assertEquals(activity.imageContainerBitmap.getPixel(30, 20), full.getPixel(150, 100));
    }

    @Test
    public void aRetainedFilterStillRedrawsAfterTheScreenIsRecreated() throws Exception {
        choose(open(FilterListHelper.BASIC_FILTERS), 0); // Brightness
        // recreate() destroys the activity and builds a new one. Focus is given again as in open,
        // and controller.get() then returns the new instance.
        controller.recreate();
        controller.windowFocusChanged(true);
        final FilterActivity again = controller.get();
        // 150 means lightnessAmount 50 in the new instance, which is expected to brighten the grey
        // as before.
        drag((SeekBar) again.findViewById(R.id.seekBarAmount), 150);
        waitFor(() -> Color.red(again.imageContainerBitmap.getPixel(30, 20)) > 150);
    }

    @Test
    public void cancelWhileFiltersRunRecyclesThePreviewOnlyAfterThem() throws Exception {
        // A large 1500 x 1000 image makes each job long enough to still be running when the screen
        // is cancelled and destroyed.
        FilterActivity activity = open(FilterListHelper.BASIC_FILTERS, 1500, 1000);
        // Captured before the cancel, because the screen may drop its reference.
        final Bitmap source = activity.imageContainerBitmap;
        GridView grid = activity.findViewById(R.id.switchFilterGridView);
        // Each click starts a preview job for a different filter.
        for (int i = 0; i < 3; i++) grid.performItemClick(grid.getChildAt(i), i, 0); // three jobs queued
        activity.onCancel(null);
        controller.pause().stop().destroy();
        // The preview bitmap has to be recycled, and the log check below proves that no job
        // touched it afterwards.
        waitFor(source::isRecycled);
        Thread.sleep(1000); // time for any job still running to fail on a recycled bitmap
        // Any log entry with that message fails the test, and the entry's text becomes the failure
        // message.
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) assertFalse(log.toString(), "Filter execution error".equals(log.msg));
    }

    @Test
    public void levelsSlidersKeepShadowMidtoneAndHighlightApart() throws Exception {
        // Item 7 of the basic set is Levels.
        FilterActivity activity = choose(open(FilterListHelper.BASIC_FILTERS), 7); // Levels
        SeekBar shadow = activity.findViewById(R.id.seekBarBlack), midtone = activity.findViewById(R.id.seekBarMidtone),
                highlight = activity.findViewById(R.id.seekBarWhite);
        // The highlight goes to 200 first, so that moving the shadow to 200 collides with it.
        drag(highlight, 200);
        drag(shadow, 200); // onto the highlight: the highlight moves up
        assertTrue(highlight.getProgress() > shadow.getProgress());
        // The midtone title is expected to read "1.00" at progress 201 with shadow and highlight
        // where they now stand.
        drag(midtone, 201);
        assertEquals("1.00", ((TextView) activity.findViewById(R.id.seekBarMidtoneTitle)).getText().toString());
        drag(midtone, 10); // below the shadow: held just above it
        drag(highlight, 255);
        // After the moves, shadow < midtone < highlight must hold strictly.
        assertTrue(midtone.getProgress() > shadow.getProgress() && midtone.getProgress() < highlight.getProgress());
    }

    @Test
    @Config(qualifiers = "+xhdpi")
    public void curveTouchesGrabOnlyNearbyPointsAndMoveTheCurveEnds() throws Exception {
        // Item 8 of the basic set is Curves. Under xhdpi the density is 2, so dp values below
        // double in pixels.
        FilterActivity activity = choose(open(FilterListHelper.BASIC_FILTERS), 8); // Curves
        CurvesControl curves = activity.findViewById(R.id.curvesControl);
        // offset is 10 dp (20 px here). bottom is the y of curve value 0, and scale is pixels per
        // curve unit over the 0 to 255 range.
        float offset = 10 * activity.getResources().getDisplayMetrics().density, bottom = curves.getHeight() - offset;
        float scale = (curves.getWidth() - 2 * offset) / 255f;
        // 60 px (30 dp) up and right of the (0,0) point, on the line: outside its 26 dp hit box
        touch(curves, offset + 60, bottom - 60, offset + 60, bottom - 60);
        // Still three points with the first at x 0: the touch neither grabbed nor added a point.
        assertEquals(3, curves.getRGBCurvePoints().size());
        assertEquals(0, curves.getRGBCurvePoints().get(0).x, 0);
        // the red curve's (0,0) point dragged up to 100: red 0 then becomes 100
        curves.editRed();
        // Starts 20 px above the red (0,0) point, inside its hit box, and drags to 100 curve units
        // above the bottom.
        touch(curves, offset, bottom - 20, offset, bottom - 100 * scale);
        // Entry 0 of the red lookup table must be within 0.5 of 100.
        assertEquals(100, CurvesControl.buildLookupTable(curves.getRedCurvePoints())[0], 0.5);
    }
}
