/*
 * Lets the user choose a new pixel size for an image as one scale factor applied to both sides, so
 * the aspect ratio holds up to int truncation. show stores the current size, resets the scale to
 * 1, locks the orientation and shows the panel. The seek bar sets the scale directly, and four
 * buttons nudge it so that width or height moves by about one pixel. Resize passes the truncated
 * scaled size to doResize and closes the panel; cancel only closes it. Closing restores the saved
 * orientation.
 */
package com.brivenor.image.view;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivenor.R;
import com.brivenor.SizeUtil;
import com.brivenor.UiUtil;
import com.brivenor.gallery.popup.InlinePopup;

public abstract class ViewPhotoImageSizePopup implements InlinePopup {

    private Activity activity;
    private View imageSizeDialog;
    private TextView imageSizeCurrent;
    private TextView imageSizeNew;
    private SeekBar imageSizeSeekBar;

    /**
     * Original size set by show. The button steps divide by these values, and new sizes multiply
     * them.
     */
    private int width;
    private int height;
    /**
     * Factor applied to both sides; each new side is the original side times this factor,
     * truncated to int.
     */
    private double imageSizeDialogScale;
    private int orientation;

    public ViewPhotoImageSizePopup(Activity activity) {
        this.activity = activity;
        // Find dialog views
        imageSizeDialog = activity.findViewById(R.id.imageSizePopup);
        imageSizeCurrent = (TextView) imageSizeDialog.findViewById(R.id.imageSizeCurrent);
        imageSizeNew = (TextView) imageSizeDialog.findViewById(R.id.imageSizeNew);
        imageSizeSeekBar = (SeekBar) imageSizeDialog.findViewById(R.id.imageSizeSeekBar);
        imageSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress p maps to (p + 25) / 200, so 0 gives 0.125, 175 gives 1.0 and 375 gives
                // 2.0.
                ViewPhotoImageSizePopup.this.imageSizeDialogScale = (progress + 25) / 200d;
                ViewPhotoImageSizePopup.this.updateNewSizeInfo();
            }
        });

        Button imageSizeWidthMinusButton = (Button) imageSizeDialog.findViewById(R.id.imageSizeWidthMinusButton);
        imageSizeWidthMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lowers the scale so the new width drops by one pixel: width 800 at 1.0 gives
                // 799/800. Height follows the same scale. Needs a nonzero width, which show sets.
                // The seek bar is not moved, and no step leaves a side below one pixel.
                double scale = (ViewPhotoImageSizePopup.this.width * ViewPhotoImageSizePopup.this.imageSizeDialogScale - 1) / ViewPhotoImageSizePopup.this.width;
                if ((int) (width * scale) > 0 && (int) (height * scale) > 0) {
                    ViewPhotoImageSizePopup.this.imageSizeDialogScale = scale;
                }
                ViewPhotoImageSizePopup.this.updateNewSizeInfo();
            }
        });

        Button imageSizeWidthPlusButton = (Button) imageSizeDialog.findViewById(R.id.imageSizeWidthPlusButton);
        imageSizeWidthPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Raises the scale so the new width aims one pixel higher: width 800 at 1.0 gives
                // 801/800. Height scales with it.
                ViewPhotoImageSizePopup.this.imageSizeDialogScale = (ViewPhotoImageSizePopup.this.width * ViewPhotoImageSizePopup.this.imageSizeDialogScale + 1) / ViewPhotoImageSizePopup.this.width;
                ViewPhotoImageSizePopup.this.updateNewSizeInfo();
            }
        });

        Button imageSizeHeightMinusButton = (Button) imageSizeDialog.findViewById(R.id.imageSizeHeightMinusButton);
        imageSizeHeightMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same one-pixel step, measured on height. For example, height 600 at 1.0 gives
                // 599/600, and again no side below one pixel.
                double scale = (ViewPhotoImageSizePopup.this.height * ViewPhotoImageSizePopup.this.imageSizeDialogScale - 1) / ViewPhotoImageSizePopup.this.height;
                if ((int) (width * scale) > 0 && (int) (height * scale) > 0) {
                    ViewPhotoImageSizePopup.this.imageSizeDialogScale = scale;
                }
                ViewPhotoImageSizePopup.this.updateNewSizeInfo();
            }
        });

        Button imageSizeHeightPlusButton = (Button) imageSizeDialog.findViewById(R.id.imageSizeHeightPlusButton);
        imageSizeHeightPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same step measured on height: height 600 at 1.0 gives 601/600.
                ViewPhotoImageSizePopup.this.imageSizeDialogScale = (ViewPhotoImageSizePopup.this.height * ViewPhotoImageSizePopup.this.imageSizeDialogScale + 1) / ViewPhotoImageSizePopup.this.height;
                ViewPhotoImageSizePopup.this.updateNewSizeInfo();
            }
        });

        Button imageSizeResizeButton = (Button) imageSizeDialog.findViewById(R.id.imageSizeResizeButton);
        imageSizeResizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both sides are truncated, so 800 x 600 at 0.5 becomes 400 x 300.
                doResize((int) (width * imageSizeDialogScale), (int) (height * imageSizeDialogScale));
                onCancel();
            }
        });

        Button imageSizeCancelButton = (Button) imageSizeDialog.findViewById(R.id.imageSizeCancelButton);
        imageSizeCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });
    }

    /**
     * Shows the size that resize would use, truncated the same way as in the resize click.
     */
    protected void updateNewSizeInfo() {
        imageSizeNew.setText(activity.getString(R.string.new_image_size, (int) (width * imageSizeDialogScale), (int) (height * imageSizeDialogScale)));
    }

    public void show(int width, int height) {
        // Resize popup for current screen size
        {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            imageSizeDialog.getLayoutParams().width = SizeUtil.dpMaxWidth(metrics, 450);
            imageSizeDialog.setVisibility(View.VISIBLE);
        }

        // Saved before locking, so onCancel can restore the earlier request.
        orientation = activity.getRequestedOrientation();
        activity.setRequestedOrientation(UiUtil.getCurrentOrientation(activity));

        this.width = width;
        this.height = height;
        // The scale is reset on each show, so a previous choice does not carry over.
        imageSizeDialogScale = 1;
        imageSizeCurrent.setText(activity.getString(R.string.current_image_size, width, height));
        updateNewSizeInfo();
        // Scale 1 becomes progress 175. Any callback this fires recomputes (175 + 25) / 200, which
        // is 1 again, so the reset stands.
        imageSizeSeekBar.setProgress((int) (imageSizeDialogScale * 200 - 25));
    }

    @Override
    public void onCancel() {
        imageSizeDialog.setVisibility(View.GONE);
        activity.setRequestedOrientation(orientation);
    }

    @Override
    public View getContentView() {
        return imageSizeDialog;
    }

    /**
     * Receives the target width and height in pixels, already truncated.
     */
    protected abstract void doResize(int width, int height);
}
