/*
 * A FileOutputStream whose write methods catch any exception instead of throwing. The first
 * failure is logged and shown to the user in an alert on the activity's UI thread. Later failures
 * are silent, and each later write is still attempted.
 */
package com.brivenor.tools;

import android.app.Activity;
import android.util.Log;

import com.brivenor.UiUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SafeFileOutputStream extends FileOutputStream {

	private Activity mActivity;
	/**
	 * Set after the first write error and never reset, so one stream shows at most one alert.
	 */
	private boolean failure = false;
	
	public SafeFileOutputStream(Activity activity, File file)
			throws FileNotFoundException {
		super(file);
		mActivity = activity;
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		
		try {
			super.write(buffer);
		} catch (final Exception e) {
			if (! failure ) {
				Log.e("SafeFileOutputStream", "Error while writing", e);
				// runOnUiThread posts the dialog to the UI thread, since Android views may only be
				// touched there, so writes can run on any thread.
				mActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						UiUtil.okAlertDialog(mActivity, "Error while saving data: " + e.getMessage());
					}
				});
				failure = true;
			}
		} 
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		try {
			super.write(buffer, offset, count);
		} catch (final Exception e) {
			if (! failure ) {
				Log.e("SafeFileOutputStream", "Error while writing", e);
				mActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						UiUtil.okAlertDialog(mActivity, "Error while saving data: " + e.getMessage());
					}
				});
				failure = true;
			}
		} 
	}
	
	@Override
	public void write(int oneByte) throws IOException {

		try {
			super.write(oneByte);
		} catch (final Exception e) {
			if (! failure ) {
				Log.e("SafeFileOutputStream", "Error while writing", e);
				mActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						UiUtil.okAlertDialog(mActivity, "Error while saving data: " + e.getMessage());
					}
				});
				failure = true;
			}
		}
	}
	

}
