/*
 * Browses one folder of images, videos and subfolders in a grid, and opens viewers, cameras and
 * popups from it. onStart picks the folder to show and calls updateDirecotry. That method installs
 * a fresh, empty grid or details adapter and hands the old adapter to the shared single-thread
 * executor to be destroyed. It then starts a LoadDirectoryContents thread, which lists and sorts
 * the folder and posts the items back to the UI thread, but only while that adapter is still the
 * current one. A stack of inline popups takes over the back key and locks the screen orientation
 * while any popup is shown. Camera and recorder results refresh the folder, and recorded videos
 * are first copied into it.
 */
package com.brivenor.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivenor.ActivityUtil;
import com.brivenor.Configuration;
import com.brivenor.FileCache;
import com.brivenor.FileUtil;
import com.brivenor.R;
import com.brivenor.SizeUtil;
import com.brivenor.UiUtil;
import com.brivenor.gallery.grid.AbstractGridAdapter;
import com.brivenor.gallery.grid.DestroyGridAdapter;
import com.brivenor.gallery.grid.DetailsGridAdapter;
import com.brivenor.gallery.grid.GridGridAdapter;
import com.brivenor.gallery.popup.GalleryItemActionsPopupMenu;
import com.brivenor.gallery.popup.GalleryMoreActionsPopupMenu;
import com.brivenor.gallery.popup.InlinePopup;
import com.brivenor.image.view.ViewPhotoActivity;
import com.brivenor.videoview.VideoViewActivity;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GalleryActivity extends Activity {

	private static final String TAG = "GalleryActivity";

	/**
	 * Single thread executor for background tasks
	 */
	private ExecutorService executorService = Executors.newSingleThreadExecutor();

	/**
	 * If activity was opened from another one with pick action
	 */
	private boolean pickImage = false;

	/**
	 * Is in select mode
	 */
	public boolean selectMode = false;

	/**
	 * Created in onCreate under the home folder and passed to every adapter. It is cleared
	 * whenever the stored APP_VERSION differs from the installed versionCode.
	 */
	private FileCache fileCache;

	/**
	 * Set only by updateDirecotry and saved as "galleryDirectory", so a later onStart can reopen
	 * it. It stays null until the first onStart.
	 */
	private File currentDirectory;
	/**
	 * Null when onCreate could not create the folder; onStart then skips loading.
	 */
	private File cameraManiaHomeFolder;

	private TextView activityTitle;
	private ImageButton folderUpButton;
	private TextView backgroundStatusTextView;

	private GridView gridView;
	/**
	 * Replaced on every updateDirecotry call. LoadDirectoryContents compares itself against this
	 * field to drop results for a folder that is no longer shown.
	 */
	private AbstractGridAdapter gridViewItemAdapter;

	/**
	 * Orientation of activity before showing internal popups
	 */
	private int orientation;

	/**
	 * Configuration from local file
	 */
	private Configuration conf = new Configuration(this);

	private AdView adView;

	/**
	 * First visible grid position, saved in onStop and restored in onResume.
	 */
	private int currentGridViewPosition = 0;

	private GalleryItemActionsPopupMenu galleryItemActionsPopupMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// check for action bar presence
		if (!"show".equals(conf.getConfiguration("gallery_action_bar", "show"))) {
			// hide action/status bar on gallery activity
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		setContentView(R.layout.gallery_activity);

		activityTitle = (TextView) findViewById(R.id.activityTitle);
		folderUpButton = (ImageButton) findViewById(R.id.folderUpButton);
		backgroundStatusTextView = (TextView) findViewById(R.id.backgroundStatusTextView);

		gridView = (GridView) findViewById(R.id.gridview);
		gridView.setHorizontalSpacing(0);
		gridView.setVerticalSpacing(2);
		gridView.setPadding(0, 0, 0, 0);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item is read from the row view's tag, which the adapter sets, rather than
				// looked up by position.
				GalleryItem galleryItem = ((AbstractGridAdapter.ViewAdapter) view.getTag()).galleryItem;
				if (selectMode) {
					onDoSelect(view, galleryItem);
				} else {
					itemClick(galleryItem);
				}
			}
		});
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
				// show popup with options for the folder or file
				GalleryItem galleryItem = ((AbstractGridAdapter.ViewAdapter) view.getTag()).galleryItem;
				// pickImage is passed so the menu knows whether this screen was opened to pick
				// content.
				GalleryItemActionsPopupMenu galleryItemActionsPopupMenu = new GalleryItemActionsPopupMenu(GalleryActivity.this, galleryItem, view, pickImage);
				galleryItemActionsPopupMenu.showInCenter();
				return true;
			}
		});

		// Any failure here (folder creation, package lookup, or the null check below) shows a
		// dialog whose OK button finishes the activity.
		try {
			// camera mania main/home folder
			cameraManiaHomeFolder = FileUtil.createHomeFolderFile();

			fileCache = new FileCache(this, cameraManiaHomeFolder);

			// clear file cache when the app version has changed
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String currentVersion = String.valueOf(pInfo.versionCode);
			// On first run the default is the current version, so nothing is cleared. If "12" is
			// stored and 13 is installed, the cache is cleared and "13" is saved.
			String lastVersion = conf.getConfiguration("APP_VERSION", currentVersion);
			if (!lastVersion.equals(currentVersion)) {
				fileCache.clear();
			}
			conf.setConfiguration("APP_VERSION", currentVersion);

			// The null check comes after the cache and version bookkeeping. A null home folder
			// reaches the catch block through FileNotFoundException.
			if (cameraManiaHomeFolder == null) {
				throw new FileNotFoundException();
			}

		} catch (final Exception e) {
			Log.d("Gallery", "Can't create Camara Mania folder", e);
			UiUtil.okAlertDialog(this, getString(R.string.cant_create_camera_mania_folder), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					GalleryActivity.this.finish();
				}
			});
		}

		ActivityUtil.thisVersionHaveAds(this);
	}

	/**
	 * Flips the item's selected flag and its appearance together; getSelectedFiles later reads
	 * only the flag.
	 */
	public void onDoSelect(View view, GalleryItem galleryItem) {
		if (galleryItem.selected) {
			galleryItem.selected = false;
			gridViewItemAdapter.makeItemLookNotSelected(view, galleryItem);
		} else {
			galleryItem.selected = true;
			gridViewItemAdapter.makeItemLookSelected(view, galleryItem);
		}
		view.invalidate();
	}

	/**
	 * On click from main grid view
	 */
	public void itemClick(GalleryItem item) {
		// Folders are opened in place; images and videos start viewer activities with a file Uri.
		// Any other type is ignored.
		if (item.type == GalleryItem.TYPE_FOLDER) {
			updateDirecotry(item.file);
		} else if (item.type == GalleryItem.TYPE_IMAGE) {
			final Uri uri = Uri.fromFile(item.file);
			Intent intent = new Intent(GalleryActivity.this, ViewPhotoActivity.class);
			intent.setData(uri);
			startActivity(intent);
		} else if (item.type == GalleryItem.TYPE_VIDEO) {
			final Uri uri = Uri.fromFile(item.file);
			Intent intent = new Intent(GalleryActivity.this, VideoViewActivity.class);
			intent.setData(uri);
			startActivity(intent);
		}
	}

	/**
	 * Acts only on images and adds the "unlimitedSize" extra; folders and videos are ignored.
	 */
	public void itemClickUnlimited(GalleryItem item) {
		if (item.type == GalleryItem.TYPE_IMAGE) {
			final Uri uri = Uri.fromFile(item.file);
			Intent intent = new Intent(GalleryActivity.this, ViewPhotoActivity.class);
			intent.setData(uri);
			intent.putExtra("unlimitedSize", true);
			startActivity(intent);
		}
	}

	/**
	 * @return configuration from local file
	 */
	public Configuration getConf() {
		return conf;
	}

	public void onShowCamera(View view) {
		// "custom" is the default. onActivityResult switches this setting to "default" for good
		// when the custom camera reports failure.
		if ("custom".equals(conf.getConfiguration("camera_activity", "custom"))) {
			ActivityUtil.openCustomCamera(this, currentDirectory);
		} else {
			ActivityUtil.openDefaultCamera(this, currentDirectory);
		}
	}

	public void onShowVideoRecorder(View view) {
		// video is always recorded with the default camera
		ActivityUtil.openDefaultVideoCamera(this, currentDirectory);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If the custom camera returns DEFAULT_CAMERA_ACTIVITY_CODE as its result code, the
		// setting switches and the default camera opens at once. Later onShowCamera calls then go
		// straight to the default camera.
		if (requestCode == ActivityUtil.CUSTOM_CAMERA_ACTIVITY_CODE) {
			// prevent from user custom camera errors
			if (resultCode == ActivityUtil.DEFAULT_CAMERA_ACTIVITY_CODE) {
				// set default camera activity
				conf.setConfiguration("camera_activity", "default");
				ActivityUtil.openDefaultCamera(this, currentDirectory);
			} else {
				updateDirecotry(currentDirectory);
			}
		} else if (requestCode == ActivityUtil.DEFAULT_CAMERA_ACTIVITY_CODE) {
			updateDirecotry(currentDirectory);
		} else if (requestCode == ActivityUtil.DEFAULT_VIDEO_CAMERA_ACTIVITY_CODE) {
			// The video is copied only on RESULT_OK, but the folder is refreshed below whatever
			// the result.
			if (resultCode == RESULT_OK) {

				FileInputStream fis = null;
				FileOutputStream fos = null;
				boolean copied = false;

				try {
					// The content resolver's MIME type is mapped to the file extension used for
					// the new video file in the current folder.
					String mimeType = getContentResolver().getType(data.getData());
					String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
					AssetFileDescriptor videoAsset = getContentResolver().openAssetFileDescriptor(data.getData(), "r");
					fis = videoAsset.createInputStream();
					File tmpFile = FileUtil.createVideoFile(currentDirectory, ext);
					fos = new FileOutputStream(tmpFile);

					// Copies in 1 KB chunks until read returns zero or less.
					byte[] buf = new byte[1024];
					int len;
					while ((len = fis.read(buf)) > 0) {
						fos.write(buf, 0, len);
					}
					// Becomes true only after the whole loop ends, so an IOException leaves the
					// source recording in place.
					copied = true;
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Each stream is closed in its own try block, so a failure closing one still
					// lets the other close.
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
							Log.e(TAG, "Close input stream", e);
						}
					}
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							Log.e(TAG, "Close output stream", e);
						}
					}
				}

				// The recording is deleted only once the copy above has succeeded.
				try {
					if (copied) getContentResolver().delete(data.getData(), null, null);
				} catch (Exception e) {
					Log.e(TAG, "Delete video activity temp file", e);
				}
			}
			// Runs for cancelled recordings too, so the grid always reloads after the recorder
			// returns.
			updateDirecotry(currentDirectory);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// pickImage is set to true for PICK or GET_CONTENT and is never reset in this method.
		String action = getIntent().getAction();
		Log.d("GalleryActivity", "Action: " + action);
		if (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) {
			pickImage = true;
		}

		// Folders are chosen in this order: the intent's Uri path, else the saved
		// "galleryDirectory", else the home folder. Each candidate must exist, be a directory and
		// be readable.
		File newDirectory = null;

		// get data from intent
		Uri folder = getIntent().getData();
		// When the intent carries a folder, the saved directory is not used as a fallback; a folder
		// that cannot be opened falls back to the home folder.
		if (folder != null) {
			File file = new File(folder.getPath());
			if (file.exists() && file.isDirectory() && file.canRead()) {
				newDirectory = file;
			}
		} else {
			// fall back to the last opened directory
			String newDirectoryString = conf.getConfiguration("galleryDirectory", null);
			if (newDirectoryString != null) {
				File file = new File(newDirectoryString);
				if (file.exists() && file.isDirectory() && file.canRead()) {
					newDirectory = file;
				}
			}
		}

		// still none
		if (newDirectory == null)
			newDirectory = cameraManiaHomeFolder;

		// Null only when onCreate could not make the home folder; its dialog then finishes the
		// activity.
		if (newDirectory != null)
			updateDirecotry(newDirectory);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Menu opens the more-actions popup anchored to the title. While popups are open, Back is
		// swallowed on key down and handled on key up.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			GalleryMoreActionsPopupMenu galleryMoreActionsPopupMenu = new GalleryMoreActionsPopupMenu(this, activityTitle);
			galleryMoreActionsPopupMenu.showInCenter();
		} else if (keyCode == KeyEvent.KEYCODE_BACK && stackOfInlinePopups.size() > 0) {
			// do nothing
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result;
		// Menu returns true on key up as well, so both halves of the key press are consumed.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			result = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && stackOfInlinePopups.size() > 0) {
			// Each Back release closes only the topmost popup; removePopup then shows the one
			// below it.
			InlinePopup lastPopup = stackOfInlinePopups.getLast();
			removePopup(lastPopup);
			result = true;
		} else {
			result = super.onKeyUp(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onStop() {
		super.onStop();
		currentGridViewPosition = gridView.getFirstVisiblePosition();
	}

	@Override
	protected void onResume() {
		super.onResume();
		gridView.setSelection(currentGridViewPosition);
	}

	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		// shutdown stops new tasks from being accepted but lets queued ones, such as adapter
		// destruction, finish.
		executorService.shutdown();
		if (gridViewItemAdapter != null) {
			gridViewItemAdapter.destroy();
		}
		if (galleryItemActionsPopupMenu != null) {
			galleryItemActionsPopupMenu.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Update screen after new folder was opened
	 */
	private void updateDirecotry(final File newDirectory) {
		// change current directory
		if (currentDirectory == null || !currentDirectory.equals(newDirectory)) {
			// Saving the folder here lets onStart restore it after the activity is recreated.
			currentDirectory = newDirectory;
			conf.setConfiguration("galleryDirectory", currentDirectory.getAbsolutePath());
		}

		// At the configured root the up button is hidden, and the title is "Root" when the root
		// has no parent, otherwise "SDCard". Elsewhere the up listener is replaced on each call
		// with this folder's parent.
		File rootFolder = FileUtil.rootFolder(conf);
		if (!currentDirectory.equals(rootFolder)) {
			final File parent = currentDirectory.getParentFile();
			if (parent != null) {
				folderUpButton.setVisibility(View.VISIBLE);
				folderUpButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						updateDirecotry(parent);
					}
				});
			}
			activityTitle.setText(currentDirectory.getName());
		} else {
			folderUpButton.setVisibility(View.GONE);
			activityTitle.setText(currentDirectory.getParentFile() == null ? "Root" : "SDCard");
		}

		// The old adapter is kept so it can be destroyed after the new one is installed; on the
		// first call it is null.
		final AbstractGridAdapter oldGridAdaplter = gridViewItemAdapter;

		// thumbnail size in dp
		int size = Integer.parseInt(conf.getConfiguration("GALLERY_THUMB_SIZE_DP", "110"));

		// The "gallery_style" setting picks the adapter type; switchViewMode flips it and reloads.
		if ("grid".equals(conf.getConfiguration("gallery_style", "grid"))) {
			gridViewItemAdapter = new GridGridAdapter(this, currentDirectory, gridView,
					new LinkedList<GalleryItem>(), fileCache, executorService, size);
		} else {
			gridViewItemAdapter = new DetailsGridAdapter(this, currentDirectory, gridView,
					new LinkedList<GalleryItem>(), fileCache, executorService, size);
		}

		// The new adapter starts with an empty list, so the grid clears at once. "Opening" then
		// fades in over 1000 ms until the listing arrives.
		gridView.setAdapter(gridViewItemAdapter);
		backgroundStatusTextView.setText(getString(R.string.opening));
		Animation opening = new AlphaAnimation(0.0f, 1.0f);
		opening.setDuration(1000);
		backgroundStatusTextView.startAnimation(opening);

		// Destruction is queued on the same single-thread executor the adapters use, so it runs
		// after tasks already queued there.
		executorService.execute(new DestroyGridAdapter(oldGridAdaplter));

		// The listing runs on its own thread, so it does not wait behind tasks on the shared
		// executor.
		Thread thread = new Thread(new LoadDirectoryContents(gridViewItemAdapter));
		thread.start();
	}

	/**
	 * @return all items from current folder
	 */
	public List<GalleryItem> getItems() {
		return gridViewItemAdapter.getItems();
	}

	public void onShowCreateNewFolder(View view) {
		// Saves the requested orientation and locks the current one; onCloseCreateFolder restores
		// it. The orientation field is shared with the popup stack.
		orientation = getRequestedOrientation();
		setRequestedOrientation(UiUtil.getCurrentOrientation(this));
		View createNewFolderDialog = findViewById(R.id.createNewFolderDialog);
		createNewFolderDialog.getLayoutParams().width = UiUtil.popupWidth(this);
		createNewFolderDialog.setVisibility(View.VISIBLE);
	}

	public void onCreateFolder(View view) {
		File newFolder;
		try {
			File parent = currentDirectory;
			EditText editText = (EditText) findViewById(R.id.createNewFolderDialogFolderName);
			// The typed name is resolved inside the current directory.
			newFolder = new File(parent, editText.getText().toString());
			// In both branches the screen then opens newFolder, including an already existing one. A
			// folder that cannot be made goes to the catch below instead.
			if (newFolder.exists()) {
				UiUtil.okAlertDialog(this, getString(R.string.folder_already_exists));
			} else {
				// If mkdirs fails, an IOException sends control to the cant_create_folder dialog.
				// The create dialog stays open then, and also when the folder already exists.
				if (!newFolder.mkdirs()) throw new IOException();
				onCloseCreateFolder(view);
			}

			// update screen
			updateDirecotry(newFolder);
		} catch (Exception e) {
			Log.e("CreateNewFolderActivity", "Can't create folder", e);
			UiUtil.okAlertDialog(this, getString(R.string.cant_create_folder));
		}
	}

	public void onCloseCreateFolder(View view) {
		EditText editText = (EditText) findViewById(R.id.createNewFolderDialogFolderName);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard before hiding the dialog, then restores the orientation saved by
		// onShowCreateNewFolder.
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		findViewById(R.id.createNewFolderDialog).setVisibility(View.GONE);
		setRequestedOrientation(orientation);
	}

	/**
	 * @return current directory
	 */
	public File getCurrentDirectory() {
		return currentDirectory;
	}

	/**
	 * Reads files based on selection from grid
	 *
	 * @return selected files from gallery
	 */
	public synchronized List<File> getSelectedFiles() {
		// Collects selected items that have a file, in the adapter's order. Selection flags live
		// on the items, so any reload, which builds new items, clears the selection.
		List<File> result = new LinkedList<File>();
		for(GalleryItem galleryItem : gridViewItemAdapter.getItems()) {
			if (galleryItem.selected && galleryItem.file != null) {
				result.add(galleryItem.file);
			}
		}
		return result;
	}

	/**
	 * Update the list of files
	 */
	public void update() {
		// Reloads the folder but keeps the scroll position. For example, with row 40 visible at
		// the top, the grid is set back to position 40 after the new adapter is installed.
		int index = gridView.getFirstVisiblePosition();
		updateDirecotry(currentDirectory);
		gridView.setSelection(index);
	}

	/**
	 * Switch default mode to select mode and vice versa
	 */
	public void switchSelectMode() {
		// Only the flag changes; the grid's click listener reads it on each click.
		selectMode = !selectMode;
	}

	/**
	 * Switch default view mode style to grid and vice versa
	 */
	public void switchViewMode() {
		// Flips between "grid" and "details", then reloads so updateDirecotry builds the matching
		// adapter type.
		if ("grid".equals(conf.getConfiguration("gallery_style", "grid"))) {
			conf.setConfiguration("gallery_style", "details");
		} else {
			conf.setConfiguration("gallery_style", "grid");
		}
		updateDirecotry(currentDirectory);
	}

	/**
	 * Keep list of popups
	 */
	private LinkedList<InlinePopup> stackOfInlinePopups = new LinkedList<InlinePopup>();

	/**
	 * Remove popup from the screen and show the previous one
	 */
	public void removePopup(InlinePopup inlinePopup) {
		// The given popup is removed wherever it sits in the stack, then hidden, and the new top
		// popup is shown. When the stack empties, the orientation saved when the first popup was
		// added is restored.
		stackOfInlinePopups.remove(inlinePopup);
		inlinePopup.getContentView().setVisibility(View.GONE);

		if (stackOfInlinePopups.size() > 0) {
			InlinePopup lastPopup = stackOfInlinePopups.getLast();
			lastPopup.getContentView().setVisibility(View.VISIBLE);
		} else {
			// default orientation
			setRequestedOrientation(orientation);
		}
	}

	/**
	 * Add new popup to the stack
	 */
	public void addPopup(InlinePopup newInlinePopup) {
		// The previous top popup is hidden, so only one popup is visible at a time.
		if (stackOfInlinePopups.size() > 0) {
			InlinePopup lastPopup = stackOfInlinePopups.getLast();
			lastPopup.getContentView().setVisibility(View.GONE);
		}
		stackOfInlinePopups.add(newInlinePopup);

		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

		// add new popup in popup wrapper if required
		if (newInlinePopup.getContentView().getParent() == null) {
			RelativeLayout popupWrapper = (RelativeLayout) findViewById(R.id.popupWrapper);
			// The size helpers are given 1000 dp for the height here and 450 dp for the width
			// below, and the popup is centred in the wrapper.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SizeUtil.dpMaxHeight(displayMetrics, 1000));
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			popupWrapper.addView(newInlinePopup.getContentView(), layoutParams);
		}

		// setup new popup width;
		newInlinePopup.getContentView().getLayoutParams().width = SizeUtil.dpMaxWidth(displayMetrics, 450);

		newInlinePopup.getContentView().setVisibility(View.VISIBLE);

		// Orientation is saved only for the first popup, so nested popups do not overwrite the
		// saved value with the locked one.
		if (stackOfInlinePopups.size() == 1) {
			// lock the current orientation while popups are shown
			orientation = getRequestedOrientation();
			setRequestedOrientation(UiUtil.getCurrentOrientation(this));
		}
	}

	/**
	 * Background task that lists the current directory and hands the items to the grid adapter if it is still the
	 * current one.
	 */
	private class LoadDirectoryContents implements Runnable {
		/**
		 * The adapter that was current when this task was created; the posted update is applied
		 * only if it is still current.
		 */
		private AbstractGridAdapter newGridAdapter;

		public LoadDirectoryContents(AbstractGridAdapter newGridAdapter) {
			this.newGridAdapter = newGridAdapter;
		}

		@Override
		public void run() {
			// If listing fails, this list stays empty and is still posted below, so the screen
			// then shows "folder is empty" after the error dialog.
			final List<GalleryItem> items = new ArrayList<GalleryItem>();
			try {
				// Names starting with "." are skipped, and only folders, images and videos are
				// kept. A null listFiles result throws and ends up in the catch block.
				for (File file : currentDirectory.listFiles()) {
					if (!file.getName().startsWith(".")) {
						// add options item for each folder and image
						if (file.isDirectory()) {
							items.add(new GalleryItem(GalleryItem.TYPE_FOLDER, R.drawable.folder_pict, file));
						} else if (file.isFile() && FileUtil.isImage(file)) {
							items.add(new GalleryItem(GalleryItem.TYPE_IMAGE, R.drawable.document_pict, file));
						} else if (file.isFile() && FileUtil.isVideo(file)) {
							items.add(new GalleryItem(GalleryItem.TYPE_VIDEO, R.drawable.document_pict, file));
						}
					}
				}

				// Sorts folders first, then by name ignoring case; for example "b", "A/" and
				// "a.jpg" become "A/", "a.jpg", "b".
				Collections.sort(items, new GalleryItemFileNameComparator());

			} catch (Exception e) {
				Log.e("TAG", "Error while reading files from folder", e);
				runOnUiThread(new Runnable() {
					public void run() {
						UiUtil.okAlertDialog(GalleryActivity.this, getString(R.string.cant_list_files_in_folder));
					}
				});
			}

			// This update is posted even after a failure, so the status text is always settled.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// check that we are here to update the same grid view
					if (gridViewItemAdapter == newGridAdapter) {
						// For an empty folder only the status text changes; the adapter keeps its
						// empty list.
						if (items.isEmpty()) {
							backgroundStatusTextView.setText(GalleryActivity.this.getString(R.string.folder_is_empty));
						} else {
							backgroundStatusTextView.setText("");
							backgroundStatusTextView.clearAnimation();
							gridViewItemAdapter.setItems(currentDirectory, items);
							gridViewItemAdapter.notifyDataSetChanged();
						}
					}
				}
			});
		}
	}
}
