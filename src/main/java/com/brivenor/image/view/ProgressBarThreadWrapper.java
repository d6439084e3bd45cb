/*
 * Forwards each progress call to a wrapped progress bar by posting it to a Handler. Calls made
 * from any thread then run on that handler's looper thread, in the order they were posted.
 */
package com.brivenor.image.view;

import android.os.Handler;

public class ProgressBarThreadWrapper implements IProgressBar {

    private IProgressBar progressBar;
    /**
     * Bound to the looper of the thread that constructs the wrapper, so that thread must have one,
     * usually the UI thread.
     */
    private Handler handler = new Handler();

    public ProgressBarThreadWrapper(IProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    @Override
    public void updateProgress(final int progressPercent) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressBar.updateProgress(progressPercent);
            }
        });
    }

    @Override
    public void dismiss() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressBar.dismiss();
            }
        });
    }

    @Override
    public void updateText(final String string) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressBar.updateText(string);
            }
        });
    }
}
