/*
 * Turns an image sepia with an Android ColorMatrix: it first lowers saturation and then scales
 * green and blue down, and one slider sets the strength. show builds the slider and flags options
 * as changed when the user drags it. getParams turns the slider into a sepiaAmount string, or
 * gives a default before any controls exist. createFilterThread parses that string into thread
 * arguments. The thread's filter maps the amount to a percentage and draws the source through the
 * matrix, either onto the source itself or onto a result bitmap, and then passes that bitmap to
 * the completion handler.
 */
package com.brivenor.image.filter2.impl.basic;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivenor.R;
import com.brivenor.image.filter2.AbstractImageFilter;
import com.brivenor.image.filter2.ImageProcessingHandler;
import com.brivenor.image.view.IProgressBar;
import com.brivenor.tools.NativeImageProcessing;

import java.util.Map;
import java.util.TreeMap;

public class SepiaFilter extends AbstractImageFilter {

    @Override
    public int getName() {
        return R.string.sepia_filter;
    }

    @Override
    public int getOverFilterIconRes(){
        return R.drawable.thumb_basic_sepia;
    }

    /**
     * Both fields are set only by show; while view is null, getParams returns its default instead
     * of reading the slider.
     */
    private View view;
    private SeekBar sepia;

    @Override
    public boolean show(Activity activity, LinearLayout layout, Bitmap previewBitmap) {
        layout.removeAllViews();
        this.view = activity.getLayoutInflater().inflate(R.layout.filter_controls_one_slider, null);
        layout.addView(this.view);
        TextView caption = (TextView) this.view.findViewById(R.id.caption);
        caption.setText(getName());
        sepia = (SeekBar) this.view.findViewById(R.id.seekBarAmount);
        // The slider starts at 200, which getParams reports as 200 - 100 = 100. That matches the
        // value it gives before any controls exist, so opening the controls does not change the
        // strength.
        sepia.setProgress(200);
        // The listener is attached after setProgress, and the fromUser check also keeps
        // programmatic changes from flagging options as changed.
        sepia.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    setOptionsChanged(true);
                }

            }
        });
        return true;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new TreeMap<String, String>();
        if (view != null) {
            // The slider value is offset by 100, so a progress of 0 gives -100 and a progress of
            // 200 gives 100.
            params.put("sepiaAmount", String.valueOf(sepia.getProgress()-100));
        } else {
            params.put("sepiaAmount", String.valueOf(100));
        }
        return params;
    }

    protected static class SepiaFilterThreadArgs extends FilterThreadArgs {
        public int sepiaAmount;
    }

    @Override
    protected FilterThread<? extends FilterThreadArgs> createFilterThread(FilterThreadBasicArgs basic, ImageProcessingHandler onApplyHandler) {
        SepiaFilterThreadArgs args = new SepiaFilterThreadArgs();
        args.basic = basic;
        // Explicit params in basic take precedence over the live slider. A missing or non-numeric
        // sepiaAmount makes parseInt throw here, before any thread is created.
        args.sepiaAmount = Integer.parseInt((args.basic.params == null ? getParams() : args.basic.params).get("sepiaAmount"));
        return new SepiaFilterThread(args, onApplyHandler);
    }


    /**
     * Draws srcImage through the combined matrix onto dstImage, or onto srcImage itself when
     * dstImage is null; Canvas requires the target bitmap to be mutable.
     */
    private static void filterSepia(Bitmap srcImage, Bitmap dstImage, int blendColor, int alpha,IProgressBar progressBar) {
        if (dstImage == null)
            dstImage = srcImage;
        Canvas canvas = new Canvas(dstImage);
        // alpha is a percentage. 100 gives saturation 0 (full grayscale), 50 gives 0.5, and 0
        // leaves saturation at 1.
        float af = 1.0f - (float) alpha / 100.0f;

        ColorMatrix colorMatrix1 = new ColorMatrix();
        colorMatrix1.setSaturation(af);
        ColorMatrix colorMatrix2 = new ColorMatrix();
        colorMatrix2.setScale(1f, 0.95f, 0.82f, 1.0f);

        // setConcat(a, b) stores a times b, so each pixel passes through the saturation matrix
        // first and the scale second. The gray value keeps its red and loses 5% of its green and
        // 18% of its blue.
        colorMatrix1.setConcat(colorMatrix2, colorMatrix1);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix1));
        canvas.drawBitmap(srcImage, 0, 0, paint);
    }

    protected static class SepiaFilterThread extends FilterThread<SepiaFilterThreadArgs> {
        public SepiaFilterThread(SepiaFilterThreadArgs args, ImageProcessingHandler onApplyHandler) {
            super(args, onApplyHandler, false);
        }

        @Override
        protected void filter(SepiaFilterThreadArgs args, IProgressBar progressBar,ImageProcessingHandler onApplyHandler) {
            int color = 0x9A8465;
            // Maps sepiaAmount onto a percentage. For example, 100 gives (100 + 100) / 2 = 100,
            // which is full desaturation; 0 gives 50; and -100 gives 0.
            int alpha = (args.sepiaAmount+100)/2;
            // With modifySrc the source bitmap serves as both canvas and drawing source, and that
            // same bitmap is what complete receives.
            if (args.basic.modifySrc) {
                filterSepia(args.basic.sourceBitmap, null, NativeImageProcessing.BGR(color), alpha,progressBar);
                onApplyHandler.complete(args.basic.sourceBitmap);
            } else {
                Bitmap result;
                // A caller-supplied resultBitmap is reused; otherwise a new ARGB_8888 bitmap the
                // size of the source is allocated.
                if (args.basic.resultBitmap == null)
                    result = Bitmap.createBitmap(args.basic.sourceBitmap.getWidth(), args.basic.sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                else
                    result = args.basic.resultBitmap;

                filterSepia(args.basic.sourceBitmap, result, NativeImageProcessing.BGR(color), alpha,progressBar);
                onApplyHandler.complete(result);
            }
        }
    }
}
