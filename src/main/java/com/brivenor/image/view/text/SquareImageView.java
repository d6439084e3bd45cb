/*
 * onMeasure forces the height to equal the measured width. When the drawable reports that it is
 * selected, onDraw paints a fill under the image and a stroked frame over it.
 */
package com.brivenor.image.view.text;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Grid cell as tall as it is wide. When its drawable is a selected Selectable, the cell is
 * highlighted behind the drawable and framed.
 */
public class SquareImageView extends ImageView {

    private Paint selectedBackgroundPaint = new Paint();
    private Paint selectedFramePaint = new Paint();

    public SquareImageView(Context context) {
        super(context);
        init();
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        selectedBackgroundPaint.setColor(0x8033b5e5);
        selectedBackgroundPaint.setStyle(Paint.Style.FILL);
        selectedFramePaint.setColor(0xff33b5e5);
        selectedFramePaint.setStyle(Paint.Style.STROKE);
        // The stroke width is 3 dp in pixels, e.g. 9 px at density 3.
        selectedFramePaint.setStrokeWidth(3 * density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Overrides the height that super chose with the width, ignoring the height spec.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        boolean selected = drawable instanceof Selectable && ((Selectable) drawable).isSelected();
        if (selected) {
            // Drawn before super.onDraw so the image sits on top of the fill.
            canvas.drawRect(0, 0, getWidth(), getHeight(), selectedBackgroundPaint);
        }
        super.onDraw(canvas);
        if (selected) {
            // A stroke is centred on its path, so insetting by half its width keeps the whole
            // frame inside the view. At 9 px the frame's path starts 4.5 px in.
            float inset = selectedFramePaint.getStrokeWidth() / 2;
            canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, selectedFramePaint);
        }
    }
}
