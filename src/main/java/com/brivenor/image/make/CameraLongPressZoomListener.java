/*
 * Turns a touch held past the system long-press timeout into a vertical zoom gesture. On down, a
 * delayed runnable is posted and the down Y is recorded. If the runnable fires, it calls
 * onStartZoom, enters zoom mode and vibrates briefly. After that, each move reports the vertical
 * distance from the down point to onZoom. Up or cancel removes the pending runnable and leaves
 * zoom mode, and every event is reported as consumed.
 */
package com.brivenor.image.make;

import android.content.Context;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public abstract class CameraLongPressZoomListener implements View.OnTouchListener {

    private static enum Mode {
        UNDEFINED,
        PAN,
        ZOOM
    }

    /**
     * Vibration length in milliseconds, a short tick when zoom mode begins.
     */
    private static final long VIBRATE_TIME = 50;

    private float mDownY;
    private Mode mMode = Mode.UNDEFINED;
    /**
     * Runs on the view's thread. onStartZoom is called before the mode switches, so moves reach
     * onZoom only after it has returned.
     */
    private final Runnable mLongPressRunnable = new Runnable() {
        @Override
        public void run() {
            onStartZoom();
            mMode = Mode.ZOOM;
            mVibrator.vibrate(VIBRATE_TIME);
        }
    };

    private final Vibrator mVibrator;
    private final int mLongPressTimeout = ViewConfiguration.getLongPressTimeout();

    public CameraLongPressZoomListener(Context context) {
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        float y = motionEvent.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // This fires only if no up or cancel event removes it first. Until then, moves
                // are ignored.
                view.postDelayed(mLongPressRunnable, mLongPressTimeout);

                mDownY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger has moved up from where it went down, always measured
                // from the down point: down at 500 and now at 420 gives 80, and 560 gives -60.
                double diffY = mDownY - y;
                if (mMode == Mode.ZOOM) {
                    onZoom(diffY);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Released, or cancelled (e.g. a parent took the gesture), before the long press
                // timeout: no zoom
                view.removeCallbacks(mLongPressRunnable);
                mMode = Mode.UNDEFINED;
                break;
            default:
                // Any other action drops zoom mode.
                mMode = Mode.UNDEFINED;
                break;
        }

        return true;
    }

    protected abstract void onStartZoom();

    protected abstract void onZoom(double diffY);
}
