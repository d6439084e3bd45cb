/*
 * Runs subclass work from runCatchMemory and turns an OutOfMemoryError into an alert posted to the
 * activity's UI thread; other throwables propagate.
 */
package com.brivenor.image.filter2;

import android.app.Activity;

import com.brivenor.UiUtil;

public abstract class RunnableCatchMemory implements Runnable {
    private Activity activity;

    public RunnableCatchMemory(Activity activity) {
        this.activity = activity;
    }

    /**
     * Final so every subclass goes through the memory catch.
     */
    @Override
    public final void run() {
        try {
            runCatchMemory();
        } catch (OutOfMemoryError e) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UiUtil.okAlertDialog(activity, "Sorry, all available memory is taken");
                }
            });
        }
    }

    protected abstract void runCatchMemory();
}
