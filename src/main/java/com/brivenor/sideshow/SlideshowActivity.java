package com.brivenor.sideshow;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.brivenor.Configuration;
import com.brivenor.FileUtil;
import com.brivenor.ImageUtil;
import com.brivenor.R;
import com.brivenor.UiUtil;
import com.brivenor.image.view.PopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows the .jpg images of the folder given as the intent data full screen, one at a time, in
 * name order. A swipe moves to the next or previous image, the menu key toggles the file-info
 * panel.
 */
public class SlideshowActivity extends Activity {

	private final Configuration conf = new Configuration(this);

	private ViewFlipper flipperView;
	private TextView fileInfoPanel;
	private final List<File> images = new ArrayList<File>();
	private GestureDetector gestureDetector;
	/** Images are decoded one after another, off the UI thread. */
	private final ExecutorService executorService = Executors.newSingleThreadExecutor();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.slideshow_activity);
		flipperView = (ViewFlipper) findViewById(R.id.flipperView);
		fileInfoPanel = (TextView) findViewById(R.id.fileInfoPanel);

		// The folder's images as the gallery lists them: no dot-named files, sorted by name.
		File[] files = new File(getIntent().getData().getPath()).listFiles();
		if (files != null) {
			for (File file : files) {
				if (!file.getName().startsWith(".") && file.isFile() && FileUtil.isImage(file)) {
					images.add(file);
				}
			}
		}
		if (images.isEmpty()) {
			Toast.makeText(this, R.string.no_images_in_this_folder, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		Collections.sort(images, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		});
		// One view per image; it shows the loading picture until its image is decoded.
		for (int i = 0; i < images.size(); i++) {
			ImageView imageView = new ImageView(this);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setImageResource(R.drawable.slideshow_loading);
			flipperView.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		showFileInfo("show".equals(conf.getConfiguration(Configuration.SLIDESHOW_SHOW_FILE_INFO, "hide")));

		gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (Math.abs(velocityX) <= Math.abs(velocityY)) {
					return false;
				}
				if (velocityX < 0) {
					showNextImage();
				} else {
					showPreviousImage();
				}
				return true;
			}
		});
		showImage(0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gestureDetector != null && gestureDetector.onTouchEvent(event)) {
			return true;
		}
		return super.onTouchEvent(event);
	}

	/** Swipe to the left: the next image comes in from the right. */
	protected void showNextImage() {
		flipperView.setInAnimation(this, R.anim.push_left_in);
		flipperView.setOutAnimation(this, R.anim.push_left_out);
		flipperView.showNext();
		showImage(flipperView.getDisplayedChild());
	}

	/** Swipe to the right: the previous image comes in from the left. */
	protected void showPreviousImage() {
		flipperView.setInAnimation(this, R.anim.push_right_in);
		flipperView.setOutAnimation(this, R.anim.push_right_out);
		flipperView.showPrevious();
		showImage(flipperView.getDisplayedChild());
	}

	private void showImage(final int index) {
		final File file = images.get(index);
		fileInfoPanel.setText(file.getName() + "  " + UiUtil.humanReadableByteCount(file.length(), true));
		int count = images.size();
		// Only the shown image and its neighbours (one of them is sliding out) keep their bitmaps.
		for (int i = 0; i < count; i++) {
			int distance = Math.abs(i - index);
			if (Math.min(distance, count - distance) > 1 && flipperView.getChildAt(i).getTag() != null) {
				ImageView other = (ImageView) flipperView.getChildAt(i);
				other.setTag(null);
				other.setImageResource(R.drawable.slideshow_loading);
			}
		}
		final ImageView imageView = (ImageView) flipperView.getChildAt(index);
		if (imageView.getTag() != null) {
			return;
		}
		imageView.setTag(file);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The longer screen side bounds both sides, so the image still fills the screen after rotation.
		final int maxSize = Math.max(metrics.widthPixels, metrics.heightPixels);
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					bitmap = ImageUtil.loadImageToBitmap(file, SlideshowActivity.this, maxSize, maxSize);
				} catch (Exception e) {
					Log.e("SlideshowActivity", "Error while reading " + file, e);
				}
				final Bitmap result = bitmap;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (result == null) {
							imageView.setTag(null);
							Toast.makeText(SlideshowActivity.this, R.string.cant_read_image, Toast.LENGTH_SHORT).show();
						} else if (imageView.getTag() == file) {
							imageView.setImageBitmap(result);
						}
					}
				});
			}
		});
	}

	private void showFileInfo(boolean show) {
		fileInfoPanel.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU && !images.isEmpty()) {
			final boolean shown = fileInfoPanel.getVisibility() == View.VISIBLE;
			LinkedList<PopupMenu.PopupMenuItem> items = new LinkedList<PopupMenu.PopupMenuItem>();
			items.add(new PopupMenu.PopupMenuItem(getString(shown ? R.string.hide_file_info_menu_item : R.string.show_file_info_menu_item), R.drawable.camera_select_info) {
				@Override
				public void onClick(View v) {
					conf.setConfiguration(Configuration.SLIDESHOW_SHOW_FILE_INFO, shown ? "hide" : "show");
					showFileInfo(!shown);
				}
			});
			new PopupMenu(this, items, flipperView).showInCenter();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		executorService.shutdownNow();
		super.onDestroy();
	}
}
