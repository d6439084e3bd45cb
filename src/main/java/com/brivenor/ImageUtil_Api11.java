/*
 * Loads an image as a mutable bitmap on API 11+ by setting inMutable, retrying with larger sample
 * sizes after OutOfMemoryError. When initialScale bounds the size, the image is subsampled from
 * its bounds and, if still too large, passed to ImageUtil's scale-to-mutable step.
 */
package com.brivenor;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ImageUtil_Api11 {

	public static void loadImageToMutableBitmap(Activity activity, File imageFile, Bitmap.Config quality, int initialScale, ImageUtil.LoadImageToMutableBitmapCallback callback) throws IOException {
		
		if(initialScale == 0){
			Bitmap b = loadMutableImageSafeMode(imageFile, quality, 1);
			callback.onLoad(b, imageFile, false);
			
		}else{
			final BitmapFactory.Options o = ImageUtil.readImageSize(imageFile);
			
			int scale1 = o.outWidth/initialScale ;
			int scale2 = o.outHeight/initialScale;
			int scale = Math.max(scale1, scale2);
	
			Bitmap b = loadMutableImageSafeMode(imageFile, quality, scale);
			
			int w = b.getWidth();
			int h = b.getHeight();
			int nw = w, nh = h;
			
			if(w >= h && w > initialScale){
				nw = initialScale;
				nh = Math.round((initialScale * (h/(float)w)));
				
			}else if(w < h && h > initialScale){
				nw = Math.round((initialScale * (w/(float)h)));
				nh = initialScale;
			}else{
				callback.onLoad(b, imageFile, false);
				return;
			}
			
			ImageUtil.loadImageToMutableBitmapScaleToMutable(activity, imageFile, b, nw, nh, callback);
		}
	}
	
	/**
	 * Decodes a mutable bitmap, increasing the sample size after each OutOfMemoryError.
	 * 
	 * @param imageFile
	 * @param scale	initial sample size
	 * @return
	 * @throws IOException if the file can't be opened or decoded
	 */
	private static Bitmap loadMutableImageSafeMode(final File imageFile, final Bitmap.Config quality, final int scale) throws IOException{
		Bitmap b = null;

		boolean oom = false;

		// The sample size goes up by one after each OutOfMemoryError until a decode succeeds.
		int scaleCounter = scale;
		do{
			oom = false;
			FileInputStream finstr = null;
	        try {
	            finstr = new FileInputStream(imageFile);
	            
            	BitmapFactory.Options o = new BitmapFactory.Options();
            	o.inPreferredConfig = quality;
            	o.inSampleSize = scaleCounter;
            	o.inMutable = true;
            	
            	b = BitmapFactory.decodeStream(finstr,	
            			null,
            			o);
	            
	        } catch (OutOfMemoryError oom_e) {
	        	scaleCounter = scaleCounter + 1;
	            oom = true;
                Log.i("Out of mem", "try scale: " + scaleCounter);               	
	        } finally{
	        	if (finstr != null)
					try {
						finstr.close();
					} catch (IOException e) {
						Log.e("ImageUtil_Api11", "Cant close stream", e);
					}
	        }

		}while(b == null && oom);
		
		// Null without an OOM means the decoder could not read the file. This becomes an
		// IOException, so callers never receive null.
		if(b == null) throw new IOException("Can't decode image " + imageFile);
		return b;
	}

}
