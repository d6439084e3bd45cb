/*
 * Shows its bitmap scaled to fit inside the view, centered, with its aspect ratio kept, in place
 * of the usual ImageView drawing. Each onDraw stores the on-view rectangle and scale it used and
 * passes them to the attached OverflowControls for drawing over the image. Later touches pass the
 * same values, so the controls can handle events in image terms.
 */
package com.brivenor.image.filter2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class OverflowImageView extends ImageView {
    private OverflowControls overflowControls;
    /**
     * Set only through setImageBitmap; onDraw draws nothing while it is null.
     */
    private Bitmap bitmap;
    private Paint paint = new Paint( );
    private Rect sourceRect = new Rect( 0, 0, 0, 0 );
    /**
     * Filled by onDraw and handed to the controls; until the first draw with a bitmap these stay
     * empty and 1.
     */
    private Rect mRectDst = new Rect();

    private float scale = 1.0f;

    public OverflowImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    public OverflowImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public OverflowImageView(Context context) {
        super(context);

    }

    public void setOverflowControls(OverflowControls overflowControls) {

        this.overflowControls = overflowControls;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // The controls get the first chance at each event; returning true stops the normal
        // ImageView handling.
        if ((overflowControls != null) && overflowControls.onTouchEvent(this, event, mRectDst, scale)) {
            return true;
        }
        return super.onTouchEvent(event);
    }


    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (bitmap != null) {
            int viewWidth = getWidth();
            int viewHeight = getHeight();

            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            sourceRect.right = bitmapWidth;
            sourceRect.bottom = bitmapHeight;

            float viewRate = viewWidth * 1.0f / viewHeight;
            float drawableRate = bitmapWidth * 1.0f / bitmapHeight;

            // When the view is wider than the image, fit to height and center horizontally: a 1000
            // x 500 view with a 400 x 400 bitmap gives scale 1.25 and a destination from 250 to
            // 750 across and 0 to 500 down.
            if (viewRate > drawableRate) {
                scale = viewHeight * 1.0f / bitmapHeight;
                mRectDst.left = (int) ((viewWidth - bitmapWidth * scale) / 2 + 0.5f);
                mRectDst.top = 0;
                mRectDst.bottom = (int) (bitmapHeight * scale);
                mRectDst.right = (int) (mRectDst.left + bitmapWidth * scale + 0.5f);
            } else {
                // Otherwise fit to width and center vertically: a 500 x 1000 view with a 400 x 200
                // bitmap gives scale 1.25, top 375 and bottom 625.
                scale = viewWidth * 1.0f / bitmapWidth;
                mRectDst.top = (int) ((viewHeight - bitmapHeight * scale) / 2);
                mRectDst.left = 0;
                mRectDst.right = (int) (bitmapWidth * scale);
                mRectDst.bottom = (int) (mRectDst.top + bitmapHeight * scale);
            }

            canvas.drawBitmap(bitmap, sourceRect, mRectDst, paint);

            if (overflowControls != null) {
                overflowControls.onDraw(this, canvas, mRectDst, scale);
            }
        }
    }
}
