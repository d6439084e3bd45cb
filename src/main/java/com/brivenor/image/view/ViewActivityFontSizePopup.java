/*
 * Drives a font size slider panel that is already in the activity layout. Slider progress maps to
 * a size by adding 10, and each change is passed to updateSize and shown as a number. show sizes
 * the panel width from the display metrics via SizeUtil, makes it visible and moves the slider to
 * the given size. onCancel only hides the panel.
 */
package com.brivenor.image.view;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivenor.R;
import com.brivenor.SizeUtil;
import com.brivenor.gallery.popup.InlinePopup;

public abstract class ViewActivityFontSizePopup implements InlinePopup {

    private Activity activity;
    private ViewGroup sizeValuePopup;
    private TextView sizeValueHorizontalPopupValue;
    private SeekBar seekBarHorizontalSize;

    public ViewActivityFontSizePopup(Activity activity) {
        this.activity = activity;
        sizeValuePopup = (ViewGroup) activity.findViewById(R.id.sizeValueHorizontalPopup);
        sizeValueHorizontalPopupValue = (TextView) sizeValuePopup.findViewById(R.id.sizeValueHorizontalPopupValue);

        seekBarHorizontalSize = (SeekBar) sizeValuePopup.findViewById(R.id.seekBarHorizontalSize);
        seekBarHorizontalSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 gives size 10, and progress 14 gives 24.
                int value = progress + 10;
                updateSize(value);
                sizeValueHorizontalPopupValue.setText(String.valueOf(value));
            }
        });
    }

    public void show(int fontSize) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        sizeValuePopup.getLayoutParams().width = SizeUtil.dpMaxWidth(metrics, 450);
        sizeValuePopup.setVisibility(View.VISIBLE);

        // Size 24 becomes progress 14. If the progress already had that value, the listener does
        // not fire and updateSize is not called. For that reason the number is set directly on the
        // next line.
        seekBarHorizontalSize.setProgress(fontSize - 10);
        sizeValueHorizontalPopupValue.setText(String.valueOf(fontSize));
    }

    protected abstract void updateSize(int size);

    @Override
    public void onCancel() {
        // Hides the panel without restoring or reporting any size.
        sizeValuePopup.setVisibility(View.GONE);
    }

    @Override
    public View getContentView() {
        return sizeValuePopup;
    }
}
