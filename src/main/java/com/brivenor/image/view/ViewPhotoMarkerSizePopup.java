/*
 * Drives a marker size slider panel that is already in the activity layout. Slider progress maps
 * to a size by adding 10, and each change is passed to updateSize and shown as a number. show
 * sizes the panel width from the display metrics via SizeUtil, makes it visible and moves the
 * slider to the given size. onCancel only hides the panel.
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

public abstract class ViewPhotoMarkerSizePopup implements InlinePopup {

    private Activity activity;
    private ViewGroup markerSizeValuePopup;
    private TextView sizeValueHorizontalPopupValue;
    private SeekBar seekBarHorizontalSize;

    public ViewPhotoMarkerSizePopup(Activity activity) {
        this.activity = activity;
        markerSizeValuePopup = (ViewGroup) activity.findViewById(R.id.markerSizeValueHorizontalPopup);
        sizeValueHorizontalPopupValue = (TextView) markerSizeValuePopup.findViewById(R.id.markerSizeValueHorizontalPopupValue);

        seekBarHorizontalSize = (SeekBar) markerSizeValuePopup.findViewById(R.id.markerSeekBarHorizontalSize);
        seekBarHorizontalSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 gives size 10, and progress 20 gives 30.
                int value = progress + 10;
                updateSize(value);
                sizeValueHorizontalPopupValue.setText(String.valueOf(value));
            }
        });
    }

    public void show(int size) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        markerSizeValuePopup.getLayoutParams().width = SizeUtil.dpMaxWidth(metrics, 450);
        markerSizeValuePopup.setVisibility(View.VISIBLE);

        // Size 30 becomes progress 20. An unchanged progress fires no callback, so the number is
        // also set directly on the next line.
        seekBarHorizontalSize.setProgress(size - 10);
        sizeValueHorizontalPopupValue.setText(String.valueOf(size));
        markerSizeValuePopup.setVisibility(View.VISIBLE);
    }

    protected abstract void updateSize(int size);

    @Override
    public void onCancel() {
        // Hides the panel; the last size already passed to updateSize stays in effect.
        markerSizeValuePopup.setVisibility(View.GONE);
    }

    @Override
    public View getContentView() {
        return markerSizeValuePopup;
    }
}
