/*
 * Sets up thought-bubble text: configure resets the shared TextStyles, picks a black sans-serif
 * face at size 46 and installs a background that draws its pointer and body from ovals. The
 * pointer becomes a trail of six growing ovals running from the first point towards the pointer
 * base. The body becomes a ring of twelve circles around an ellipse, joined by a closed polygon
 * through their centres. Each configure call builds a new background object.
 */
package com.brivenor.image.view.text.speech;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.brivenor.image.view.text.text.TextStyles;

public class ThoughtsSpeechStyle extends NormalSpeechStyle {

	public ThoughtsSpeechStyle(Activity activity) {
		super(activity);
	}

    @Override
    public void configure(Activity activity, TextStyles controls) {
        controls.reset();
        controls.setTypeFace(Typeface.SANS_SERIF);
        controls.setFontSize(46);
        controls.setTextColor(0xff000000);
        // The anonymous subclass overrides only the two shape hooks below, drawSpeechPointer and
        // drawSpeechCloud.
        controls.setBackground(new SpeechTextOverlayBackground(activity) {
        	
    	    @Override
    	    protected void drawSpeechPointer(Canvas canvas, float x1, float y1, float x2, float y2,
    				float x3, float y3, Paint paint) {
    	    	
                // bubbles run from (x1, y1) towards the middle of the segment (x2, y2)-(x3, y3)
                float tx = x2 + (x3 - x2) / 2f;
                float ty = y2 + (y3 - y2) / 2f;

                // Bubble sizes scale with the length of the segment (x2, y2)-(x3, y3), so a wider
                // pointer base gives bigger bubbles.
                float l = (float) Math.sqrt(Math.pow(x3 - x2, 2) + Math.pow(y3 - y2, 2));
                
                // Offsets place each oval along the trail, where 0 is (x1, y1) and 1 is the
                // midpoint; sizes are fractions of the base length, and both grow from one call to
                // the next.
                drawItem(canvas, x1, y1, tx, ty, l, paint, 0.01f, 0.1f);
                drawItem(canvas, x1, y1, tx, ty, l, paint, 0.1f, 0.2f);
                drawItem(canvas, x1, y1, tx, ty, l, paint, 0.22f, 0.31f);
                drawItem(canvas, x1, y1, tx, ty, l, paint, 0.4f, 0.42f);
                drawItem(canvas, x1, y1, tx, ty, l, paint, 0.58f, 0.54f);
                drawItem(canvas, x1, y1, tx, ty, l, paint, 0.84f, 0.68f);
    	    }
    	    
    	    protected void drawItem(Canvas canvas, float sx, float sy, float tx, float ty, float l, Paint paint, float offset, float size) {
	            float x = sx + (tx - sx) * offset;
	            float y = sy + (ty - sy) * offset;
	            
	            // With l = 100 and size 0.42 the radius is 42, so the oval is 84 wide and 67.2
	            // tall after the 0.8 vertical flattening.
	            float miniR = l * size;
	            
	            RectF rect = new RectF(x - miniR, y - miniR * 0.8f, x + miniR, y + miniR * 0.8f);
                
                canvas.drawOval(rect, paint);
    	    }

            @Override
            protected void drawSpeechCloud(Canvas canvas, RectF rect, Paint paint) {
                float cx = rect.left + rect.width() / 2;
                float cy = rect.top + rect.height() / 2;
                
                int count = 6;
                float dx = rect.width();
                float dy = rect.height();
                
                // Steps of pi / 6; the loop below takes 12 of them, which is one full turn.
                double angleStep = Math.PI / count;
                
                Path path = new Path();
                
                for (int i = 0; i < 12; ++i) {
                    float x = (float) (cx + Math.cos(i * angleStep) * (dx / 2f * 0.8f));
                    float y = (float) (cy + Math.sin(i * angleStep) * (dy / 2f * 0.8f));
                    
                    float halfWidth = rect.width() / 2;
                    float halfHeight = rect.height() / 2;
                    // Approximates the ellipse perimeter; for a square rect it gives 2 * pi * r,
                    // so a 200 by 200 rect gives about 628 and each circle gets a radius of about
                    // 35.
                    double perimeterApprox = 4 * ((Math.PI * halfWidth * halfHeight + Math.pow((halfWidth - halfHeight), 2)) / (halfWidth + halfHeight));
                    
                    float miniR = (float) (perimeterApprox / 18);
                    RectF miniRect = new RectF(x - miniR, y - miniR, x + miniR, y + miniR);
                    
                    canvas.drawOval(miniRect, paint);
                    
                    if (i == 0) {
                        path.moveTo(x, y);
                    } else {
                        path.lineTo(x, y);
                    }                    
                }
                
                path.close();
                canvas.drawPath(path, paint);
            }
        });
    }

}
