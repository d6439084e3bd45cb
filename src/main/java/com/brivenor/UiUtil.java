/*
 * Static Android UI helpers: a byte-count formatter, OK and yes/no alert dialogs, progress dialogs
 * exposed through IProgressBar, a screen-orientation constant derived from the display, and copy
 * and move flows for files. The copy and move flows share one path. They build a title from the
 * file list and register a SelectFolderPopup with the GalleryActivity. When a folder is picked
 * they close that popup, show a FileCopyProgressPopup and pass the files to FileUtil.copy. Move
 * also records each source reported as copied and deletes those sources once the whole copy
 * reports success.
 */
package com.brivenor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.brivenor.gallery.GalleryActivity;
import com.brivenor.gallery.popup.FileCopyProgressPopup;
import com.brivenor.gallery.popup.SelectFolderPopup;
import com.brivenor.image.view.IProgressBar;
import com.brivenor.image.view.ProgressBarThreadWrapper;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class UiUtil {

	/**
	 * Finds the largest power of the unit that fits by taking a ratio of logarithms. For example,
	 * 1536 with si false gives exp = 1, prefix "Ki" and 1536 / 1024 = 1.5, so "1.5 KiB". With si
	 * true the same input gives "1.5 kB". Values below the unit, including negatives, come back as
	 * plain bytes. String.format uses the default locale, so the decimal separator can differ.
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit) {
			return bytes + " B";
		}
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		// exp is at least 1 here because bytes is at least unit, so exp - 1 is a valid index.
		// Long.MAX_VALUE gives exp 6 in both bases, which is the last letter, E.
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	public static void okAlertDialog(Activity activity, String message) {
		// The listener is empty, so pressing OK only closes the dialog.
		okAlertDialog(activity, message, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
	}

	public static void okAlertDialog(Activity activity, String message, DialogInterface.OnClickListener clickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message);
		// Because the dialog is not cancelable, back does not close it, and only the neutral
		// button dismisses it and runs clickListener.
		builder.setCancelable(false);
		builder.setNeutralButton(activity.getText(R.string.okButton), clickListener);
		AlertDialog alert = builder.create();
		alert.show();
	}

	public static void yesNoAlertDialog(Activity activity, String message, DialogInterface.OnClickListener onClickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message);
		// Both buttons share one listener, which tells them apart by the which argument
		// (BUTTON_POSITIVE or BUTTON_NEGATIVE). A cancel by back or outside touch calls neither.
		builder.setPositiveButton(activity.getText(R.string.yesButton), onClickListener);
		builder.setNegativeButton(activity.getText(R.string.noButton), onClickListener);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	public static void yesNoAlertDialog(Activity activity, String message, DialogInterface.OnClickListener yesClickListener,
			DialogInterface.OnClickListener noClickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message);
		builder.setPositiveButton(activity.getText(R.string.yesButton), yesClickListener);
		builder.setNegativeButton(activity.getText(R.string.noButton), noClickListener);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Returned unshown, so the caller must call show(). The range 0..100 lets percentages go
	 * straight into setProgress.
	 */
	public static ProgressDialog createProgressBarDialog(Activity activity) {
		ProgressDialog barProgressDialog = new ProgressDialog(activity);

		barProgressDialog.setCancelable(true);
		barProgressDialog.setMessage(activity.getText(R.string.loading));
		barProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		barProgressDialog.setProgress(0);
		barProgressDialog.setMax(100);
		return barProgressDialog;
	}

	public static IProgressBar createProgressBarIProgressBar(final Activity activity) {
		// Shown at once and cannot be cancelled, so only dismiss() on the returned IProgressBar
		// closes it.
		final ProgressDialog progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.processing), false, false);
		return new IProgressBar() {

			@Override
			public void updateProgress(int progressPercent) {
				progressDialog.setProgress(progressPercent);
				// Puts the number in front of the percent_complete text, so 40 gives "40" followed
				// by that string.
				progressDialog.setMessage(progressPercent + activity.getString(R.string.percent_complete));
			}

			@Override
			public void updateText(String string) {
				progressDialog.setMessage(string);
			}

			@Override
			public void dismiss() {
				progressDialog.dismiss();
			}

		};
	}

	public static ProgressBarThreadWrapper createProgressBarThreadWrapper(Activity activity) {
		return createProgressBarThreadWrapper(activity, activity.getText(R.string.processing));
	}

	/**
	 * Same dialog and IProgressBar as createProgressBarIProgressBar, but with caller-supplied text
	 * and wrapped in a ProgressBarThreadWrapper.
	 */
	public static ProgressBarThreadWrapper createProgressBarThreadWrapper(final Activity activity, CharSequence text) {
		final ProgressDialog progressDialog = ProgressDialog.show(activity, "", text, false, false);
		IProgressBar progressBar = new IProgressBar() {

			@Override
			public void updateProgress(int progressPercent) {
				progressDialog.setProgress(progressPercent);
				progressDialog.setMessage(progressPercent + activity.getText(R.string.percent_complete).toString());
			}

			@Override
			public void updateText(String string) {
				progressDialog.setMessage(string);
			}

			@Override
			public void dismiss() {
				progressDialog.dismiss();
			}

		};
		return new ProgressBarThreadWrapper(progressBar);
	}

	/**
	 * Rotation is measured from the device's natural orientation. The current shape, width greater
	 * than height, is flipped for 90 or 270 so that isHorizintal describes the natural
	 * orientation, and the rotation is then mapped to a constant. A portrait-natural phone at
	 * ROTATION_90 is wider, flips to false, and gives LANDSCAPE; at ROTATION_270 it gives
	 * REVERSE_LANDSCAPE. A square display counts as not horizontal.
	 */
	public static int getCurrentOrientation(Context activity) {
		int orientation;

		// display rotation: 0, 90, 180 or 270 degrees from the natural orientation
		WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		int rotation = display.getRotation();
		boolean isHorizintal = display.getWidth() > display.getHeight();
		if ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)) {
			// rotated by 90 or 270 degrees: derive the natural orientation
			isHorizintal = !isHorizintal;
		}
		if (isHorizintal) {
			orientation = rotation == Surface.ROTATION_0 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
					: rotation == Surface.ROTATION_90 ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : rotation == Surface.ROTATION_180 ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

		} else {
			orientation = rotation == Surface.ROTATION_0 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
					: rotation == Surface.ROTATION_90 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : rotation == Surface.ROTATION_180 ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		}

		return orientation;
	}

	/**
	 * Passes 450 dp and the display metrics to SizeUtil.dpMaxWidth.
	 */
	public static int popupWidth(Context context) {
		return SizeUtil.dpMaxWidth(context.getResources().getDisplayMetrics(), 450);
	}

	public static void copyFilesDialog(final GalleryActivity activity, final View anchor, final List<File> files, File currenctDirectory) {
		String title;
		// One file uses its name; otherwise the count plus the _files text, so three files give "3
		// " followed by that string and an empty list gives "0 ".
		if (files.size() == 1) {
			title = files.get(0).getName();
		} else {
			title = files.size() + " " + activity.getString(R.string._files);
		}
		final SelectFolderPopup sp = new SelectFolderPopup(activity, anchor, activity.getString(R.string.copy_to, title), activity.getString(R.string.copyButton), new SelectFolderPopup.OnSelect() {
			@Override
			public void onSelect(SelectFolderPopup popup, File file) {
				// Closes the folder selector before the progress popup appears.
				popup.onCancel();
				final FileCopyProgressPopup copyProgress = new FileCopyProgressPopup(activity, anchor, true);
				copyProgress.showInCenter();
				FileUtil.copy(activity, files, file, copyProgress);
			}
		}) {
			@Override
			public void onCancel() {
				// Unregisters the popup from the activity and then detaches its content view from
				// the parent it was added to.
				activity.removePopup(this);
				((ViewGroup) getContentView().getParent()).removeView(getContentView());
			}
		};
		// Browsing starts at the caller's current directory.
		sp.setFolder(currenctDirectory);
		activity.addPopup(sp);
	}

	public static void moveFilesDialog(final GalleryActivity activity, final View anchor, final List<File> files, File currentDirectory, final OnFileMoveComplete onFileMoveComplete) {
		String title;
		if (files.size() == 1) {
			title = files.get(0).getName();
		} else {
			title = files.size() + " " + activity.getString(R.string._files);
		}
		final SelectFolderPopup sp = new SelectFolderPopup(activity, anchor, activity.getString(R.string.move_to, title), activity.getString(R.string.moveButton), new SelectFolderPopup.OnSelect() {
			@Override
			public void onSelect(final SelectFolderPopup popup, File file) {

				// Collects only the sources that onFileCopied reports, so deletion covers exactly
				// what was copied.
				final List<File> completeFiles = new LinkedList<File>();
				popup.onCancel();
				final FileCopyProgressPopup copyProgress = new FileCopyProgressPopup(activity, anchor, false) {
					@Override
					public void onComplete(boolean success) {
						// a move is a copy followed by deleting the copied sources
						if (success) {
							for (File fileOld : completeFiles) {
								FileUtil.deleteFile(fileOld);
							}
						}
						super.onComplete(success);

						// Runs whether or not the copy succeeded, so onFileMoveComplete must be
						// non-null.
						onFileMoveComplete.complete();
					}

					@Override
					public void onFileCopied(File fileOld, File newFile) {
						completeFiles.add(fileOld);
					}
				};
				copyProgress.showInCenter();
				FileUtil.copy(activity, files, file, copyProgress);
			}
		}) {
			@Override
			public void onCancel() {
				activity.removePopup(this);
				((ViewGroup) getContentView().getParent()).removeView(getContentView());
			}
		};
		sp.setFolder(currentDirectory);
		activity.addPopup(sp);
	}
	
	/**
	 * Callback for moveFilesDialog, invoked after the copy step finishes, on success or failure.
	 */
	public static interface OnFileMoveComplete {
		void complete();
	}
}
