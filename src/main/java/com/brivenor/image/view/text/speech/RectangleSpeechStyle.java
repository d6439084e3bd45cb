/*
 * Same preview as the normal speech style, but its bubble is a rounded rectangle drawn on the text
 * box instead of an enlarged oval.
 */
package com.brivenor.image.view.text.speech;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.brivenor.image.view.text.text.TextStyles;

public class RectangleSpeechStyle extends NormalSpeechStyle {

    public RectangleSpeechStyle(Activity activity) {
        super(activity);
    }

    @Override
    public void configure(Activity activity, TextStyles textStyles) {
        textStyles.reset();
        textStyles.setTypeFace(Typeface.SANS_SERIF);
        textStyles.setFontSize(46); // default text size
        textStyles.setTextColor(Color.BLACK);
        textStyles.setBackground(new SpeechTextOverlayBackground(activity) {
            @Override
            protected void drawSpeechCloud(Canvas canvas, RectF rectF, Paint p) {
                // The enlarged box, scaled by 1.1 * 1.15 = 1.265 per half-axis, only sizes the
                // corner radius, and the rectangle itself is drawn on rectF. For example, 100x60
                // enlarges to 126.5x75.9, and (126.5 + 75.9) / 2 / 6 gives a radius of about 16.9.
                float cloudCenterGripX = rectF.left + (rectF.width() / 2);
                float cloudCenterGripY = rectF.top + (rectF.height() / 2);
                float cloudWidthGrip = rectF.width() / 2 * 1.1f * 1.15f;
                float cloudHeightGrip = rectF.height() / 2 * 1.1f * 1.15f;
                RectF cloudRectF = new RectF(cloudCenterGripX - cloudWidthGrip, cloudCenterGripY - cloudHeightGrip, cloudCenterGripX + cloudWidthGrip, cloudCenterGripY + cloudHeightGrip);
                float radius = (cloudRectF.width() + cloudRectF.height()) / 2 / 6;
                canvas.drawRoundRect(rectF, radius, radius, p);
            }
        });
    }
}
