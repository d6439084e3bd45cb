/*
 * Applies a black, gray and white levels adjustment using three linked seek bars drawn over a live
 * histogram of the preview. show wires the sliders so their values stay ordered. onAfterShow
 * builds the histogram off the UI thread, and displayHistorgamWithIndicators then draws it with
 * one pointer per slider. midTonePosition holds the midtone's fraction of the shadow-to-highlight
 * span and is shared by all three listeners, so the gray point keeps its relative place when
 * either end moves. getParams and createFilterThread carry the three values to a
 * LevelsFilterThread, which calls the native filterLevels in place or into a result bitmap;
 * destruct recycles the histogram bitmaps.
 */
package com.brivenor.image.filter2.impl.basic;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivenor.R;
import com.brivenor.image.filter2.AbstractImageFilter;
import com.brivenor.image.filter2.ImageProcessingHandler;
import com.brivenor.image.view.IProgressBar;

import java.util.Map;
import java.util.TreeMap;

public class LevelsFilter extends AbstractImageFilter {

    private View view;
    private SeekBar shadowSeekBar;
    private SeekBar midtoneSeekBar;
    private SeekBar highlightSeekBar;
    /**
     * Raw 256 by 100 histogram from onAfterShow; it is written on a background thread and stays
     * null until generation succeeds.
     */
    private Bitmap historgamBitmap;
    private TextView shadowSeekBarTitle;
    private TextView midtoneSeekBarTitle;
    private TextView highlightSeekBarTitle;
    private ImageView histogramImageView;

    /**
     * Pointer markers decoded in show; displayHistorgamWithIndicators centres each one on its
     * slider value.
     */
    private Bitmap levelsHistogramPointerBlack;
    private Bitmap levelsHistogramPointerGray;
    private Bitmap levelsHistogramPointerWhite;
    // Histogram with the level pointers, shown in the histogram view
    private Bitmap histogramWithPointers = Bitmap.createBitmap(276, 100, Bitmap.Config.ARGB_8888);
    /**
     * Midtone as a fraction of the shadow-to-highlight distance, where 0.5 is halfway; it drives
     * both the midtone slider when an end moves and the midtone label.
     */
    private float midTonePosition = 0.5f;

    @Override
    public int getName() {
        return R.string.levels_filter;
    }

    @Override
    public int getIconRes() {
        return R.drawable.thumb_basic_levels;
    }

    @Override
    public boolean show(Activity activity, LinearLayout mOptionsPanel, final Bitmap mPreviewBitmap) {
        mOptionsPanel.removeAllViews();
        view = activity.getLayoutInflater().inflate(R.layout.filter_controls_levels, null);
        mOptionsPanel.addView(view);
        shadowSeekBar = (SeekBar) view.findViewById(R.id.seekBarBlack);
        midtoneSeekBar = (SeekBar) view.findViewById(R.id.seekBarMidtone);
        highlightSeekBar = (SeekBar) view.findViewById(R.id.seekBarWhite);
        shadowSeekBarTitle = (TextView) view.findViewById(R.id.seekBarBlackTitle);
        midtoneSeekBarTitle = (TextView) view.findViewById(R.id.seekBarMidtoneTitle);
        highlightSeekBarTitle = (TextView) view.findViewById(R.id.seekBarWhiteTitle);
        histogramImageView = (ImageView) view.findViewById(R.id.histogram);
        levelsHistogramPointerBlack = BitmapFactory.decodeResource(activity.getResources(), R.drawable.levels_histogram_pointer_black);
        levelsHistogramPointerGray = BitmapFactory.decodeResource(activity.getResources(), R.drawable.levels_histogram_pointer_grey);
        levelsHistogramPointerWhite = BitmapFactory.decodeResource(activity.getResources(), R.drawable.levels_histogram_pointer_white);

        shadowSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    int white = highlightSeekBar.getProgress();
                    // Capping shadow at 253 leaves room for the highlight at shadow + 2, with the
                    // midtone between them.
                    if (progress > 253) {
                        progress = 253;
                        // setProgress called from code calls back with fromUser false, so these
                        // corrections don't re-enter the checks here.
                        shadowSeekBar.setProgress(progress);
                    }
                    // A shadow pushed into the highlight drags the highlight along to keep a gap
                    // of 2; for example, shadow 200 against highlight 201 moves the highlight to
                    // 202.
                    if (progress >= white) {
                        white = progress + 2;
                        highlightSeekBar.setProgress(white);
                    }
                    // The midtone keeps its fraction of the new span: with shadow 200, highlight
                    // 202 and position 0.5 it lands on 201.
                    midtoneSeekBar.setProgress((int) ((white - progress) * midTonePosition + progress));
                    displayHistorgamWithIndicators();
                    setOptionsChanged(true);
                }
            }
        });
        midtoneSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    int shadowProgress = shadowSeekBar.getProgress();
                    int whiteProgress = highlightSeekBar.getProgress();
                    // The midtone is pushed back inside the span: below the shadow it becomes
                    // shadow + 1, and above the highlight it becomes highlight - 1.
                    if (shadowProgress > progress) {
                        progress = shadowProgress + 1;
                        midtoneSeekBar.setProgress(progress);
                    }
                    if (whiteProgress < progress) {
                        progress = whiteProgress - 1;
                        midtoneSeekBar.setProgress(progress);
                    }
                    // Records the new relative position; for example, shadow 0, highlight 255 and
                    // midtone 64 give about 0.251, which the label shows as 1.50.
                    midTonePosition = (float) (progress - shadowProgress) / (float) (whiteProgress - shadowProgress);
                    displayHistorgamWithIndicators();
                    setOptionsChanged(true);
                }
            }
        });
        highlightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    int black = shadowSeekBar.getProgress();
                    // A highlight below 1 is raised to 2 so the shadow can still sit two below it,
                    // at 0.
                    if (progress < 1) {
                        progress = 2;
                        highlightSeekBar.setProgress(progress);
                    }
                    // A highlight pushed into the shadow drags the shadow down to keep the gap of
                    // 2; for example, highlight 50 against shadow 60 moves the shadow to 48.
                    if (black >= progress) {
                        black = progress - 2;
                        shadowSeekBar.setProgress(black);
                    }
                    // Repositions the midtone the same way the shadow listener does, using the
                    // possibly corrected shadow value.
                    midtoneSeekBar.setProgress((int) ((progress - black) * midTonePosition + black));
                    displayHistorgamWithIndicators();
                    setOptionsChanged(true);
                }
            }
        });
        // Histogram generation starts only after all controls and pointers exist, because its
        // completion redraws them.
        onAfterShow(mPreviewBitmap);
        return true;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new TreeMap<String, String>();
        if (view != null) {
            params.put("shadowAmount", String.valueOf(shadowSeekBar.getProgress()));
            params.put("midtoneAmount", String.valueOf(midtoneSeekBar.getProgress()));
            params.put("hilightAmount", String.valueOf(highlightSeekBar.getProgress()));
        } else {
            // Neutral defaults when no controls were shown: the full 0 to 255 range with the
            // midtone at 127.
            params.put("shadowAmount", String.valueOf(0));
            params.put("midtoneAmount", String.valueOf(127));
            params.put("hilightAmount", String.valueOf(255));
        }
        return params;
    }

    @Override
    protected FilterThread<? extends FilterThreadArgs> createFilterThread(FilterThreadBasicArgs basicArgs, ImageProcessingHandler onApplyHandler) {
        LevelsFilterThreadArgs args = new LevelsFilterThreadArgs();
        args.basic = basicArgs;
        // Stored params take precedence over the sliders; each of the three keys must be present
        // or parseInt throws NumberFormatException.
        Map<String, String> params = args.basic.params == null ? getParams() : args.basic.params;
        args.shadowAmount = Integer.parseInt(params.get("shadowAmount"));
        args.midtoneAmount = Integer.parseInt(params.get("midtoneAmount"));
        args.hilightAmount = Integer.parseInt(params.get("hilightAmount"));
        return new LevelsFilter.LevelsFilterThread(args, onApplyHandler);
    }

    /**
     * Native levels pass; the thread's modifySrc branch passes a null resultBitmap and then hands
     * sourceBitmap to the handler as the result.
     */
    private static native void filterLevels(Bitmap sourceBitmap,
            Bitmap resultBitmap,
            int shadowAmount,
            int midtoneAmount,
            int hilightAmount);

    /**
     * Native; fills resultBitmap, here 256 by 100, from sourceBitmap.
     */
    private static native void generateColorHistogramBitmap(Bitmap sourceBitmap, Bitmap resultBitmap);

    /**
     * Builds the histogram on a background thread, then redraws on the UI thread; the pointers are
     * drawn even if generation failed.
     */
    public void onAfterShow(final Bitmap mPreviewBitmap) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Its 256 columns line up with slider values 0 to 255, matching the pointer x
                    // positions used when drawing.
                    Bitmap destBitmap = Bitmap.createBitmap(256, 100, Bitmap.Config.ARGB_8888);
                    generateColorHistogramBitmap(mPreviewBitmap, destBitmap);
                    historgamBitmap = destBitmap;
                } catch (Exception e) {
                    // A failure is logged and leaves historgamBitmap unchanged, so the view shows
                    // pointers without a new histogram.
                    Log.e("GalleryActivity", "Can't generate historgam", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                displayHistorgamWithIndicators();
            }
        }.execute();
    }

    protected void displayHistorgamWithIndicators() {
        // Cleared first because the same bitmap is reused on each redraw, and old pointers would
        // otherwise remain.
        histogramWithPointers.eraseColor(Color.TRANSPARENT);
        Canvas comboImage = new Canvas(histogramWithPointers);
        if (historgamBitmap != null) {
            // The 10 px x offset matches the left margin in histogramWithPointers.
            comboImage.drawBitmap(historgamBitmap, 10, 0f, null);
        }
        int shadowAmount = shadowSeekBar.getProgress();
        int midToneAmount = midtoneSeekBar.getProgress();
        int hilightAmount = highlightSeekBar.getProgress();
        shadowSeekBarTitle.setText(Integer.toString(shadowAmount));
        // The midtone label maps position 0..1 to 2.00..0.00, so the default 0.5 reads 1.00.
        midtoneSeekBarTitle.setText(String.format("%.2f", 2f - midTonePosition * 2f));
        highlightSeekBarTitle.setText(Integer.toString(hilightAmount));
        // Each pointer is centred on x = value + 10, the histogram's offset; a 10 px wide pointer
        // at shadow 0 starts at x 5. The 276 px canvas leaves 10 px on each side of the 256 px
        // histogram.
        comboImage.drawBitmap(levelsHistogramPointerBlack, shadowAmount + 10 - levelsHistogramPointerBlack.getWidth() / 2, 0f, null);
        comboImage.drawBitmap(levelsHistogramPointerGray, midToneAmount + 10 - levelsHistogramPointerGray.getWidth() / 2, 0f, null);
        comboImage.drawBitmap(levelsHistogramPointerWhite, hilightAmount + 10 - levelsHistogramPointerWhite.getWidth() / 2, 0f, null);
        histogramImageView.setImageBitmap(histogramWithPointers);
    }

    @Override
    public void destruct() {
        // Recycling frees pixel memory, and nulling the fields means a repeated destruct skips
        // bitmaps that were already recycled.
        super.destruct();
        if (historgamBitmap != null) {
            historgamBitmap.recycle();
            historgamBitmap = null;
        }
        if (histogramWithPointers != null) {
            histogramWithPointers.recycle();
            histogramWithPointers = null;
        }
    }

    protected static class LevelsFilterThread extends FilterThread<LevelsFilterThreadArgs> {

        public LevelsFilterThread(LevelsFilterThreadArgs args, ImageProcessingHandler onApplyHandler) {
            super(args, onApplyHandler, false);
        }

        @Override
        protected void filter(LevelsFilterThreadArgs args, IProgressBar progressBar, ImageProcessingHandler onApplyHandler) {
            // Width and height are used only to size a newly allocated result bitmap.
            int w = args.basic.sourceBitmap.getWidth();
            int h = args.basic.sourceBitmap.getHeight();
            // modifySrc edits the source in place and hands it to the handler; otherwise a
            // caller-supplied or freshly allocated ARGB_8888 bitmap receives the result.
            if (args.basic.modifySrc) {
                filterLevels(args.basic.sourceBitmap, null, args.shadowAmount, args.midtoneAmount, args.hilightAmount);
                onApplyHandler.complete(args.basic.sourceBitmap);
            }
            else {
                Bitmap resultBitmap;
                if (args.basic.resultBitmap == null) {
                    resultBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                } else {
                    resultBitmap = args.basic.resultBitmap;
                }
                filterLevels(args.basic.sourceBitmap, resultBitmap, args.shadowAmount, args.midtoneAmount, args.hilightAmount);
                onApplyHandler.complete(resultBitmap);
            }
        }
    }

    protected static class LevelsFilterThreadArgs extends FilterThreadArgs {

        public int shadowAmount;
        public int midtoneAmount;
        public int hilightAmount;
    }
}
