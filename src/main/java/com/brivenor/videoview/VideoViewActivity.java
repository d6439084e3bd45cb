/*
 * Plays the video whose URI comes with the launching Intent, in a fullscreen VideoView with
 * standard playback controls. The menu key opens a popup with an export item. Choosing it resolves
 * a content URI for the file, finds the activities that accept an ACTION_SEND of that MIME type,
 * and lists them alphabetically in a second popup; picking one sends the video there.
 */
package com.brivenor.videoview;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.MediaController;
import android.widget.VideoView;

import com.brivenor.FileUtil;
import com.brivenor.R;
import com.brivenor.image.view.PopupMenu;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class VideoViewActivity extends Activity {
	/**
	 * Set in onCreate; onStart plays video in it, and both popups use it as their anchor view.
	 */
	private VideoView myVideoView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Show the window in fullscreen.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.video_view_activity);
		
		myVideoView = (VideoView) findViewById(R.id.myvideoview);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Runs each time the activity becomes visible again, reloading the Intent's URI and
		// starting playback anew.
		MediaController mediaController = new MediaController(this);
		myVideoView.setVideoURI(getIntent().getData());
		myVideoView.setMediaController(mediaController);
		myVideoView.requestFocus();
		myVideoView.start();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			LinkedList<PopupMenu.PopupMenuItem> items = new LinkedList<PopupMenu.PopupMenuItem>();
			items.add(new PopupMenu.PopupMenuItem(getString(R.string.export_menu_item), R.drawable.av_upload) {
				@Override
				public void onClick(View v) {
					createExportMenu();
				}
			});
			PopupMenu popupMenu = new PopupMenu(this, items, myVideoView);
			popupMenu.showInCenter();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	protected void createExportMenu() {
		// The type is looked up from the data URI's file extension and can be null for an unknown
		// extension.
		final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileUtil.getExtension(getIntent().getData()));

		// Only the path part of the data URI is used as the file to export.
		File exportFile = new File(getIntent().getData().getPath());
		try {
			FileUtil.getContentUriFromFile(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, this, exportFile, new FileUtil.UriCallback() {
				@Override
				public void onUriCreated(Uri videoUri) {
					LinkedList<PopupMenu.PopupMenuItem> items = new LinkedList<PopupMenu.PopupMenuItem>();

					final PackageManager packageManager = getPackageManager();
					
					final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					shareIntent.setType(mimeType);
					shareIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
					
					List<ResolveInfo> matchingActivities = packageManager.queryIntentActivities(shareIntent, 0);
					for (final ResolveInfo info : matchingActivities) {
						final Drawable icon = info.loadIcon(packageManager);
						
						items.add(new PopupMenu.PopupMenuItem(info.loadLabel(packageManager).toString(), icon) {
							@Override
							public void onClick(android.view.View v) {
								// Every item shares this one intent; setting the class name just
								// before starting it makes it explicit for the chosen activity.
								shareIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);

								startActivityForResult(shareIntent, 333);
							}
						});
					}

					// Sorted by label text, so the order does not depend on what the package
					// manager returns.
					Collections.sort(items, new Comparator<PopupMenu.PopupMenuItem>() {
						@Override
						public int compare(PopupMenu.PopupMenuItem lhs, PopupMenu.PopupMenuItem rhs) {
							return lhs.text.compareTo(rhs.text);
						}
					});
					
					PopupMenu popupMenu = new PopupMenu(VideoViewActivity.this, items, myVideoView);
					popupMenu.showInCenter();
				}
			});
		} catch (Exception e) {
			// An exception thrown while requesting the URI is only logged, and no popup appears.
			Log.e("VideoViewActivity", "Error while exporting video", e);
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Also consumes the menu key's release, so onKeyDown's popup is not followed by default
		// menu handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
}
