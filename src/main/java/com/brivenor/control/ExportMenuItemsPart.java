/*
 * Builds popup menu entries that export the current image to other apps. Each activity that
 * answers a custom photo-export action gets one entry, and each activity that accepts a JPEG
 * through ACTION_SEND gets another; all entries are then sorted together by label. Subclasses
 * supply the image through getTempFileInfo and getCurrentFile. A non-null TempFileInfo means its
 * bitmap is first written to a new file; otherwise the current file is sent unchanged. The custom
 * export path records its file in tempFile, which onActivityResult deletes, so the host activity
 * must forward its results here.
 */
package com.brivenor.control;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.brivenor.FileUtil;
import com.brivenor.ImageUtil;
import com.brivenor.R;
import com.brivenor.UiUtil;
import com.brivenor.image.view.PopupMenu;
import com.brivenor.image.view.ProgressBarThreadWrapper;
import com.brivenor.tools.NativeImageProcessing;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public abstract class ExportMenuItemsPart {
	
	/**
	 * Passed when a generated file is involved; onActivityResult does not look at the request
	 * code.
	 */
	private static int TEMP_FILE_ACTIVITY_REQUEST_CODE = 200;
	private static int NO_TEMP_FILE_ACTIVITY_REQUEST_CODE = 201;

	
	private Activity activity;
	/**
	 * Written by the custom export worker thread and read by onActivityResult; null when no custom
	 * export file has been made since the menu was last built.
	 */
	private File tempFile = null;
	
	public ExportMenuItemsPart(Activity activity) {
		this.activity = activity;
	}
	
	public List<PopupMenu.PopupMenuItem> createExportMenuItems() {
		// Clears the reference so a later onActivityResult only deletes a file made from this
		// menu.
		tempFile = null;
		LinkedList<PopupMenu.PopupMenuItem> result = new LinkedList<PopupMenu.PopupMenuItem>();
		
		PackageManager pm = activity.getPackageManager();

		// One Intent object is shared by every custom export entry, so extras put on it by one
		// click stay on it for later clicks.
		final Intent facebookCustomExportDialog = new Intent("android.intent.action.ExportPhotoToFacebookActivity");
		
		List<ResolveInfo> appList = pm.queryIntentActivities(facebookCustomExportDialog, 0);

		for (final ResolveInfo info : appList) {

			result.add(new PopupMenu.PopupMenuItem(info.loadLabel(pm).toString(), R.drawable.facebook_icon) {
				
				@Override
				public void onClick(View view) {
					try {
						// A null result means the image needs no re-encoding and the current file
						// is passed directly.
						final TempFileInfo tempFileInfo = getTempFileInfo();

						if (tempFileInfo != null) {
							final ProgressBarThreadWrapper progressBar = UiUtil.createProgressBarThreadWrapper(activity);
							
							Thread thread = new Thread() {
								@Override
								public void run() {
									try {

										// Created on the worker thread and kept in the field so
										// onActivityResult can delete it afterwards.
										tempFile = FileUtil.createTempFile(activity, getCurrentFile().getName());
										tempFile.createNewFile();
										
										Bitmap bitmap = tempFileInfo.bitmap;  
		
										int width = 1600;
										int height = 1600;
										// A bitmap that already fits within 1600 by 1600 is
										// written at its own size, and the extras carry its real
										// dimensions.
										if (bitmap.getWidth() <= width && bitmap.getHeight() <= height) {
											
											OutputStream tempFileOutputStream = null;
											try {
												tempFileOutputStream = new BufferedOutputStream(new FileOutputStream(tempFile));
	
												NativeImageProcessing.cropBitmapToTempFile(bitmap, 0, bitmap.getWidth(), bitmap.getHeight(), 0,
														tempFileOutputStream, null);

												
												
											} finally {
												if (tempFileOutputStream != null) {
													tempFileOutputStream.close();
												}												
											}
											
											// A File is Serializable, so the extra carries the
											// path object, not pixel data.
											facebookCustomExportDialog.putExtra("imageBitmap", tempFile);
											facebookCustomExportDialog.putExtra("imageWidth", bitmap.getWidth());
											facebookCustomExportDialog.putExtra("imageHeight", bitmap.getHeight());
										} else {
											OutputStream tempFileOutputStream = null;
											try {
												
												// scale the longer side down to 1600, keeping the aspect ratio
												if (bitmap.getWidth() > bitmap.getHeight()) {
													// Example: a 4000x3000 bitmap gives
													// 3000/4000*1600+0.5 = 1200.5, truncated to 1200, so
													// the output is 1600x1200. An oversized square
													// bitmap matches neither branch and becomes
													// 1600x1600.
													height = (int) ((float) bitmap.getHeight() / bitmap.getWidth() * 1600.0F + 0.5);
												} else if (bitmap.getWidth() < bitmap.getHeight()) {
													width = (int) ((float) bitmap.getWidth() / bitmap.getHeight() * 1600.0F + 0.5);
												} 
												
												tempFileOutputStream = new BufferedOutputStream(new FileOutputStream(tempFile));
											
												NativeImageProcessing.resizeBitmapToTempFile(bitmap, 
														tempFileOutputStream, width, height, progressBar);

												
												
											} finally {
												if (tempFileOutputStream != null) {
													tempFileOutputStream.close();
												}												
											}

											facebookCustomExportDialog.putExtra("imageBitmap", tempFile);
											facebookCustomExportDialog.putExtra("imageWidth", width);
											facebookCustomExportDialog.putExtra("imageHeight", height);
										}
										
										// The launch is posted back to the UI thread because this
										// code runs on the worker thread.
										activity.runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												activity.startActivityForResult(facebookCustomExportDialog, TEMP_FILE_ACTIVITY_REQUEST_CODE);																			
											}
										});
										}
									catch (Exception e) {
										Log.e("ExportMenuItemsHelper", "Can't publish", e);
									}
									finally {								
										// Dismissed in finally so the progress bar closes on
										// failure too; failures in the thread are only logged, not
										// shown to the user.
										progressBar.dismiss();
									}
								}};
							
							thread.start();
							
						} else {
							facebookCustomExportDialog.putExtra("image", getCurrentFile());
							activity.startActivityForResult(facebookCustomExportDialog, NO_TEMP_FILE_ACTIVITY_REQUEST_CODE);														
						}
						
					} catch (Exception err) {
						// Only failures before the thread starts land here, such as those from
						// getTempFileInfo or getCurrentFile.
						UiUtil.okAlertDialog(activity, activity.getString(R.string.error_while_creating_jpg_file, err.getMessage()));
					}
				}
			});
		}
		
		// Like the custom intent, this one object is shared by every send entry.
		final Intent imageIntent = new Intent(Intent.ACTION_SEND);
		imageIntent.setType("image/jpeg");
		
		appList = pm.queryIntentActivities(imageIntent, 0);

		for (final ResolveInfo info : appList) {

			result.add(new PopupMenu.PopupMenuItem(info.loadLabel(pm).toString(), info.loadIcon(pm)) {
				
				@Override
				public void onClick(View view) {
					try {
						// Pins the shared intent to the activity the clicked entry was built for.
						imageIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
						final TempFileInfo tempFileInfo = getTempFileInfo();

						if (tempFileInfo != null) {
							final File file = FileUtil.createTempFile(activity, getCurrentFile().getName());
							file.createNewFile();
							// Written as JPEG at quality 90. This file is held only in a local, so
							// onActivityResult does not delete it.
							ImageUtil.saveBitmapToJpeg(tempFileInfo.bitmap, 90, file);
							
							// The activity is started inside the callback, once a content URI for
							// the file is available, not when this call returns.
							FileUtil.getContentUriFromFile(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, activity,
									file, new FileUtil.UriCallback() {
									public void onUriCreated(Uri uri) {   	
										Log.d("SendEmail", uri.toString()); 
										imageIntent.putExtra(Intent.EXTRA_STREAM, uri);
										activity.startActivityForResult(imageIntent, TEMP_FILE_ACTIVITY_REQUEST_CODE);
									}
							});
						} else {
							FileUtil.getContentUriFromFile(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, activity, getCurrentFile(), 
									new FileUtil.UriCallback() {
										public void onUriCreated(Uri uri) {   	
									    	Log.d("SendEmail", uri.toString()); 
									        imageIntent.putExtra(Intent.EXTRA_STREAM, uri);
									        activity.startActivityForResult(imageIntent, TEMP_FILE_ACTIVITY_REQUEST_CODE);
									      }
							} );
						}
					} catch (Exception err) {
						UiUtil.okAlertDialog(activity, activity.getString(R.string.error_while_creating_jpg_file, err.getMessage()));
					}

				}
			});
			
		}
		// Custom export entries and send targets are sorted together by label text, not grouped by
		// kind.
		Collections.sort(result, new Comparator<PopupMenu.PopupMenuItem>() {
			
			@Override
			public int compare(PopupMenu.PopupMenuItem lhs, PopupMenu.PopupMenuItem rhs) {
				return lhs.text.compareTo(rhs.text);
			}
		});
		
		
		return result;
	}

	
	/**
	 * Returns the bitmap to export, or null to send getCurrentFile unchanged.
	 */
	public abstract TempFileInfo getTempFileInfo();
	
	public abstract File getCurrentFile();
	
	/**
	 * Deletes the custom export file whatever the request or result code is.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (tempFile != null) {
			tempFile.delete();
		}	
	}
	
	
	/**
	 * Holder returned by getTempFileInfo; the export paths here read the image from its bitmap.
	 */
	public static class TempFileInfo {
		public Bitmap bitmap;
		public File file;
		public int width;
		public int height;
	}
}
