/*
 * Builds the settings screen in code by appending group headers, check boxes, two seek bar panels
 * and a button to one vertical container, each wired to read its start value from Configuration
 * and write a string back on every change. The thumbnail seek bar maps progress to a size in dp,
 * shows how many thumbnails fit across each screen side, and clears the file cache on its first
 * move. The editor seek bar maps progress to a pixel limit in steps of 100 from 800, with the top
 * position stored as 0, meaning unlimited.
 */
package com.brivenor.settings;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivenor.Configuration;
import com.brivenor.FileCache;
import com.brivenor.FileUtil;
import com.brivenor.ListAdapter;
import com.brivenor.R;
import com.brivenor.UiUtil;

public class SettingsActivity extends Activity {

	private LinearLayout container;
	private Configuration conf;
	/**
	 * Becomes true after the first thumbnail size change in this activity instance, so the cache
	 * is cleared at most once per instance.
	 */
	private boolean thumbSizeChanged = false;

    public SettingsActivity() {
        // Created before onCreate, and every listener below reads and writes settings through this
        // single instance.
        conf = new Configuration(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        container = (LinearLayout) findViewById(R.id.container);
		container.addView(createGroup(this.getString(R.string.galleryTitle),R.drawable.collections_collection));
		container.addView(createCheckBox(this.getString(R.string.show_android_application_bar), "show".equals(conf.getConfiguration("gallery_action_bar","show")), new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					conf.setConfiguration("gallery_action_bar", isChecked ? "show" : "hide");
				}
		}));
		// Get the dimensions of the display
		Display display = getWindowManager().getDefaultDisplay();
		final DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// Taking the longer side as landscape and the shorter as portrait makes the counts
		// independent of the current rotation; a 1080x1920 screen gives 1920 and 1080.
		final int landscape = Math.max(metrics.widthPixels, metrics.heightPixels);
		final int portrait = Math.min(metrics.widthPixels, metrics.heightPixels);
		// Settings are stored as strings, so a non-numeric stored value would make parseInt throw
		// here; the default is 110 dp.
		int thumbSizeDp = Integer.parseInt(conf.getConfiguration("GALLERY_THUMB_SIZE_DP","110"));
		final View thumbSizeSelector = getLayoutInflater().inflate(R.layout.settings_set_thumb_size,null);
		SeekBar thumbSizeSeekBar = (SeekBar) thumbSizeSelector.findViewById(R.id.seekBarThumbSize);
		// Inverse of the size formula in calculateThumbCounts: 110 dp becomes progress 30. This
		// runs before the listener is attached, so it neither saves a value nor clears the cache.
		thumbSizeSeekBar.setProgress(thumbSizeDp - 80);
		final TextView itemCountInPortraitModeTextView = (TextView) thumbSizeSelector.findViewById(R.id.itemCountInPortraitMode);
		final TextView itemCountInLandscapeModeTextView = (TextView) thumbSizeSelector.findViewById(R.id.itemCountInLandscapeMode);
		calculateThumbCounts(thumbSizeSeekBar.getProgress(), metrics, landscape, portrait, itemCountInLandscapeModeTextView, itemCountInPortraitModeTextView);
		thumbSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {	
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// calculateThumbCounts updates both count labels and returns the size in dp, which
				// is what gets saved.
				conf.setConfiguration("GALLERY_THUMB_SIZE_DP", String.valueOf(calculateThumbCounts(progress, metrics, landscape, portrait, itemCountInLandscapeModeTextView, itemCountInPortraitModeTextView)));
				// Only the first change clears the cache. A failure there is logged, but the new
				// size is still saved and the flag is still set, so no further attempt is made.
				if (!thumbSizeChanged) {
					try {
						FileCache cache = new FileCache(SettingsActivity.this, FileUtil.createHomeFolderFile());
						cache.clear();
					} catch (Exception e) {
						Log.e("SettingsActivity", "Error while cleaning cache", e);
					}
				}
				thumbSizeChanged = true;
			}
		});
		container.addView(thumbSizeSelector);
		container.addView(
				createButton(
						this.getString(R.string.clear_cached_thumbnails),
						new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Manual cache clear; if the cache or its home folder cannot be
								// created, the user gets an alert dialog instead of a log-only
								// failure.
								try {
									FileCache cache = new FileCache(SettingsActivity.this, FileUtil.createHomeFolderFile());
									cache.clear();
								} catch (Exception e) {
									Log.d("Gallery", "Can't create Camara Mania folder", e);
									UiUtil.okAlertDialog(SettingsActivity.this, SettingsActivity.this.getString(R.string.cant_create_camera_mania_folder), null);
								}
							}
						}
				)
		);
		container.addView(createGroup(this.getString(R.string.cameraTitle),R.drawable.collections_collection));
		container.addView(createCheckBox(this.getString(R.string.use_customized_camera_view), "custom".equals(conf.getConfiguration("camera_activity","custom")), new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					conf.setConfiguration("camera_activity", isChecked ? "custom" : "default");
				}
		}));
		container.addView(createGroup(this.getString(R.string.editorTitle),R.drawable.collections_collection));
		container.addView(createCheckBox(this.getString(R.string.show_android_application_bar), "show".equals(conf.getConfiguration("editor_action_bar","show")), new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					conf.setConfiguration("editor_action_bar", isChecked ? "show" : "hide");
				}
		}));
		{
			// Pixel limit for the longest image side, default 1200; a stored 0 means unlimited.
			final int imageSizeLimitPx = Integer.parseInt(conf.getConfiguration("EDITOR_DEFAULT_IMAGE_SIZE_LIMIT","1200"));
			final View defaultImageSizeLimit = getLayoutInflater().inflate(R.layout.settings_default_image_size_limit,null);
			SeekBar defaultImageSizeLimitSeekBar = (SeekBar) defaultImageSizeLimit.findViewById(R.id.seekBarThumbSize);
			final TextView defaultImageSizeLimitTextView = (TextView) defaultImageSizeLimit.findViewById(R.id.maximumSizeOfLongestSide);
			// Unlimited is shown as the bar's maximum position, which the listener maps back to 0.
			if (imageSizeLimitPx == 0) {
				defaultImageSizeLimitTextView.setText(getString(R.string.unlimited));
				defaultImageSizeLimitSeekBar.setProgress(defaultImageSizeLimitSeekBar.getMax());
			} else {
				defaultImageSizeLimitTextView.setText( "" + imageSizeLimitPx + " " + this.getString(R.string._pixels));
				// Inverse of progress * 100 + 800, so 1200 gives progress 4. Integer division
				// drops values between steps, so 1250 also gives 4 and becomes 1200 once the bar
				// moves.
				defaultImageSizeLimitSeekBar.setProgress((imageSizeLimitPx - 800) / 100);
			}
			defaultImageSizeLimitSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {	
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// For example, progress 4 gives 1200 px and progress 0 gives 800 px.
					int imageSizeLimitPx = progress * 100 + 800;
					// The top position overrides the formula, so max * 100 + 800 is never stored;
					// 0 is stored instead.
					if (progress == seekBar.getMax()) {
						imageSizeLimitPx = 0;
					}
					defaultImageSizeLimitTextView.setText(imageSizeLimitPx == 0 ? SettingsActivity.this.getString(R.string.unlimited) : "" + imageSizeLimitPx + " " + SettingsActivity.this.getString(R.string._pixels));
					conf.setConfiguration("EDITOR_DEFAULT_IMAGE_SIZE_LIMIT", String.valueOf(imageSizeLimitPx));
					
				}
			});
			container.addView(defaultImageSizeLimit);
		}
    }
    
    /**
     * Converts seek bar progress to a thumbnail size (progress + 80 dp), scales it to pixels by
     * display density, and rounds how many fit along each side. Example: density 2.0 and progress
     * 30 give 110 dp, which is 220 px; 1920 / 220 rounds to 9 and 1080 / 220 rounds to 5. It
     * returns the dp size for saving.
     */
    protected int calculateThumbCounts(int progress, DisplayMetrics metrics, int landscape, int portrait, TextView itemCountInLandscapeModeTextView, TextView itemCountInPortraitModeTextView) {
		final int sizeDp = progress + 80;
		final float sizePx = sizeDp * metrics.density;
		final int countLandscape = Math.round(landscape / sizePx);
		final int countPortrait = Math.round(portrait / sizePx);
		itemCountInPortraitModeTextView.setText(String.valueOf(countPortrait));
		itemCountInLandscapeModeTextView.setText(String.valueOf(countLandscape));
		return sizeDp;
	}
    
    /**
     * Inflates a header row with an icon and title. It is inflated without a parent and attached
     * by the caller; the ViewHolder only serves as a local handle and is not stored on the row.
     */
    private View createGroup(String text, int icon) {
        LayoutInflater inflater = getLayoutInflater();
        View rowView = inflater.inflate(R.layout.listview_icon_item, null);

        // text
        ListAdapter.ViewHolder viewHolder = new ListAdapter.ViewHolder();
        viewHolder.text = (TextView) rowView.findViewById(R.id.label);
        viewHolder.image = (ImageView) rowView.findViewById(R.id.icon);
        viewHolder.text.setText(text);
        viewHolder.image.setImageResource(icon);
        return rowView;
    }
    
    /**
     * Inflates a row holding one button with the given label and click handler; the caller adds
     * the row to the container.
     */
    private View createButton(String string,View.OnClickListener onClickListener) {
        LayoutInflater inflater = getLayoutInflater();
        View rowView = inflater.inflate(R.layout.settings_button, null);

        // text
        Button button = (Button) rowView.findViewById(R.id.button);
        button.setText(string);
        button.setOnClickListener(onClickListener);
        return rowView;
	}

	/**
	 * The initial checked state is set before the listener is attached, so building the row does
	 * not write the setting back.
	 */
	private View createCheckBox(String text, boolean checked, CompoundButton.OnCheckedChangeListener l) {
        LayoutInflater inflater = getLayoutInflater();
        View rowView = inflater.inflate(R.layout.settings_checkbox, null);

        // text
        CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.checkBox);
        checkBox.setText(text);
        checkBox.setChecked(checked);
        checkBox.setOnCheckedChangeListener(l);
        return rowView;
    }
    
}
