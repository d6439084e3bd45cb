/*
 * Image filters built on this base turn a process call into a Runnable that runs a subclass's
 * filter step and hands the result back to a handler. process stores the activity, clears the
 * options-changed flag, packs the inputs into FilterThreadBasicArgs and asks the subclass for a
 * FilterThread. Building that thread already calls the handler's onBeforeApply and may create a
 * progress bar. When the Runnable runs, filter gets a wrapping handler that posts completion to
 * the UI thread, dismisses the bar and drops null results. Option edits go through
 * setOptionsChanged, which restarts a shared Timer, and destruct cancels it.
 */
package com.brivenor.image.filter2;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brivenor.UiUtil;
import com.brivenor.image.view.IProgressBar;
import com.brivenor.image.view.ProgressBarThreadWrapper;

import java.io.File;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public abstract class AbstractImageFilter {

    /**
     * Set by setOptionsChanged and reset to false at the start of every process call, so it
     * reflects edits made since the last run began.
     */
    private boolean mOptionsChanged = false;
    private OnOptionsChangeListener mOnOptionsChangeListener;
    private Activity mActivity;
    /**
     * Holds only the latest scheduled notification; each change cancels the previous timer before
     * replacing it, which is what collapses rapid edits into one callback.
     */
    private Timer mTimer;

    public AbstractImageFilter() {
    }

    public abstract int getName();

    public int getIconRes() {
        return 0;
    }

    public int getIconCompleteRes() {
        return 0;
    }

    public int getOverFilterIconRes() {
        return 0;
    }

    public boolean isOptionsChanged() {
        return mOptionsChanged;
    }

    public boolean getRedrawOnChange() {
        return true;
    }


    public interface OnOptionsChangeListener {
        void onOptionChange();
    }

    // Debounces option changes: the listener is notified on the UI thread 400 ms after the last change.
    protected void sendEventOnChange() {
        // Without a listener nothing is scheduled, and any pending timer is left running.
        if (mOnOptionsChangeListener != null) {
            if (mTimer != null) {
                // Cancelling drops the pending task, so edits at 0 ms and 300 ms give one callback
                // at about 700 ms instead of two.
                mTimer.cancel();
            }

            mTimer = new Timer();
            mTimer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            // mActivity is the activity from the most recent process call; the
                            // Timer thread must post to it rather than call the listener directly.
                            mActivity.runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            mOnOptionsChangeListener.onOptionChange();
                                        }
                                    });
                        }
                    },
                    400);
        }
    }

    /**
     * Calls through this method on one instance are serialized, so two callers cannot interleave
     * the cancel-and-replace of mTimer.
     */
    public synchronized void setOptionsChanged(boolean changed) {
        mOptionsChanged = changed;
        sendEventOnChange();
    }


    public void setOnOptionsChangeListener(OnOptionsChangeListener listener) {
        mOnOptionsChangeListener = listener;
    }

    /**
     * Default shows no option controls and returns false; filters with controls override this or
     * the four-argument form.
     */
    protected boolean show(Activity activity, LinearLayout previewLayout, Bitmap previewImage) {
        return false;
    }

    public boolean show(
            Activity activity,
            LinearLayout previewLayout,
            Bitmap previewImage,
            ImageView overFilterView) {
        // The overlay view is dropped here, so filters that don't use it need only override the
        // three-argument form.
        return show(activity, previewLayout, previewImage);
    }


    public Runnable process(
            final Activity activity, Bitmap sourceImage, Bitmap destImage, final float scale, final boolean modifyPictureSource, final Map<String, String> params, ImageProcessingHandler parentHandler) {
        this.mActivity = activity;

        // Cleared before the thread is created, so a change made while this run works sets it
        // again.
        mOptionsChanged = false;

        FilterThreadBasicArgs args = new FilterThreadBasicArgs();
        args.activity = activity;
        args.sourceBitmap = sourceImage;
        args.resultBitmap = destImage;
        args.modifySrc = modifyPictureSource;
        args.params = params;
        args.zoom = scale;

        // The returned Runnable is not started here; the caller picks the thread it runs on.
        return createFilterThread(args, parentHandler);
    }

    public void destruct() {
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    /**
     * Subclasses wrap args in their own FilterThreadArgs subtype; run reads args.basic.activity,
     * so the subtype's basic field must be set.
     */
    protected abstract FilterThread<? extends FilterThreadArgs> createFilterThread(FilterThreadBasicArgs args, ImageProcessingHandler parentHandler);


    public abstract static class FilterThread<Args extends FilterThreadArgs> implements Runnable {

        protected Args args;
        ImageProcessingHandler parentHandler;
        protected IProgressBar progressBar;

        public FilterThread(Args args, ImageProcessingHandler parentHandler) {
            init(args, parentHandler, true);
        }

        public FilterThread(Args args, ImageProcessingHandler parentHandler, boolean showProgressBar) {
            init(args, parentHandler, showProgressBar);
        }

        /**
         * onBeforeApply and createProgressBar run in the constructor, on the thread that calls
         * process, before run starts. progressBar stays null when hidden or when the handler
         * returns none, and every later use checks for that.
         */
        private void init(Args args, ImageProcessingHandler parentHandler, boolean showProgressBar) {
            this.args = args;
            this.parentHandler = parentHandler;
            parentHandler.onBeforeApply();
            if(showProgressBar) {
                IProgressBar p = parentHandler.createProgressBar();
                if (p != null) {
                    progressBar = new ProgressBarThreadWrapper(p);
                }
            }
        }

        protected abstract void filter(Args args, IProgressBar progressBar, ImageProcessingHandler parentHandler);

        @Override
        public void run() {
            try {
                // Wraps the parent handler so that results are delivered on the UI thread.
                filter(args, progressBar, new ImageProcessingHandler() {

                    @Override
                    public void onBeforeApply() {
                        parentHandler.onBeforeApply();
                    }

                    @Override
                    public IProgressBar createProgressBar() {
                        return parentHandler.createProgressBar();
                    }

                    @Override
                    public void complete(final Bitmap bitmap) {
                        args.basic.activity.runOnUiThread(new RunnableCatchMemory(args.basic.activity) {
                            @Override
                            protected void runCatchMemory() {
                                if (progressBar != null) {
                                    progressBar.dismiss();
                                }
                                // A null bitmap still dismisses the bar but is not forwarded, so
                                // the parent handler never receives null.
                                if (bitmap != null) {
                                    parentHandler.complete(bitmap);
                                }
                            }
                        });
                    }

                    @Override
                    public void complete(final File file) {
                        args.basic.activity.runOnUiThread(new RunnableCatchMemory(args.basic.activity) {
                            @Override
                            protected void runCatchMemory() {
                                if (progressBar != null) {
                                    progressBar.dismiss();
                                }
                                if (file != null) {
                                    parentHandler.complete(file);
                                }
                            }
                        });
                    }
                });
            } catch (Exception e) {
                // An exception is logged and ends the run with no completion call to the parent
                // handler.
                Log.e(getClass().getSimpleName(), "Filter execution error", e);
                if (progressBar != null) {
                    progressBar.dismiss();
                }
            } catch (OutOfMemoryError e) {
                // As in the exception path, the bar is dismissed from the worker thread; only the
                // alert is posted to the UI thread.
                if (progressBar != null) {
                    progressBar.dismiss();
                }
                args.basic.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The OK listener does nothing, so the dialog only informs and closes.
                        UiUtil.okAlertDialog(args.basic.activity, "Sorry, all available memory is taken", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                    }
                });
            }
        }

    }

    /**
     * Inputs captured by process: zoom is its scale argument and modifySrc its modifyPictureSource
     * flag.
     */
    public static final class FilterThreadBasicArgs {
        public Activity activity;
        public Bitmap sourceBitmap;
        public Bitmap resultBitmap;
        public boolean modifySrc;
        public Map<String, String> params;
        public float zoom;

        protected FilterThreadBasicArgs() {
        }
    }

    public static class FilterThreadArgs {
        /**
         * Not filled in by this class; subclasses set it from the FilterThreadBasicArgs passed to
         * createFilterThread.
         */
        public FilterThreadBasicArgs basic;

        protected FilterThreadArgs() {
        }
    }


    public abstract Map<String, String> getParams();

}
