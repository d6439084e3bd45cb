/*
 * Same preview as the normal speech style, but its bubble is a spiky star around the text. The
 * outline alternates between an outer and an inner radius at evenly spaced angles around the box
 * centre, giving ten points.
 */
package com.brivenor.image.view.text.speech;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.brivenor.image.view.text.text.TextStyles;

public class ScreamSpeechStyle extends NormalSpeechStyle {

    public ScreamSpeechStyle(Activity activity) {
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
                float cloudCenterGripX = rectF.left + (rectF.width() / 2);
                float cloudCenterGripY = rectF.top + (rectF.height() / 2);
                // Ten outer points plus ten inner points give 20 path vertices.
                int STAR_SIZE = 10;

                // Wide boxes take their radii from the width and squash y to 0.6, so the star
                // stays flat. Tall boxes take them from the height and are not squashed.
                double verticalScale = 0.6f;
                double radius1;
                double radius2;
                float scale = 1.1f;
                double width = rectF.width() * scale;
                double height = rectF.height() * scale;
                if (width > height) {
                    // The outer radius is 1.3 times the inner one. For example, a 200x80 box
                    // scales to 220x88, giving radii 143 and 110, and outer points reach at most
                    // 143 * 0.6 = 85.8 px above or below the centre.
                    radius1 = width / 2 * 1.3;
                    radius2 = width / 2;
                } else {
                    radius1 = height / 2 * 1.3;
                    radius2 = height / 2;
                    verticalScale = 1.0;
                }

                // Each step is pi / 10, or 18 degrees, so 20 steps close the full circle.
                double PI_DIV_STAR_SIZE = Math.PI / STAR_SIZE;
                Path path = new Path();
                double angle;
                // alternate outer and inner points to form the star outline
                for (int i = 0; i < 2 * STAR_SIZE; i++) {
                    double radius = 0;
                    // Even indices are spikes at the outer radius, and odd indices are notches at
                    // the inner radius.
                    if ((i & 1) == 0) {
                        radius = radius1;
                    } else {
                        radius = radius2;
                    }
                    angle = i * PI_DIV_STAR_SIZE;
                    double x = cloudCenterGripX + (Math.cos(angle) * radius);
                    double y = cloudCenterGripY + (Math.sin(angle) * radius * verticalScale);
                    // The first vertex lies at angle 0, directly right of the centre at the outer
                    // radius.
                    if (i == 0) {
                        path.moveTo((float) x, (float) y);
                    } else {
                        path.lineTo((float) x, (float) y);
                    }
                }
                // Closing joins the last inner notch back to the first spike.
                path.close();

                canvas.drawPath(path, p);
            }
        });
    }

}
