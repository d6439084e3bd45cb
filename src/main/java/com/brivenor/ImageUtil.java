/*
 * Static helpers that decode image files into bitmaps, center-crop and scale them, and write them
 * back out as JPEG or temp files. Decoding reads the bounds first to choose an integer sample
 * size, and the loaders retry with a larger sample size after each OutOfMemoryError. The
 * mutable-bitmap path picks the API 11 loader or an older fallback. Both can end in
 * loadImageToMutableBitmapScaleToMutable, which scales in memory and, if that runs out of memory,
 * goes through a temp file and NativeImageProcessing. createBitmapToFillRetangle widens a crop
 * rectangle to the preview's aspect ratio and scales it, taking pixels from a bitmap or straight
 * from the file.
 */
package com.brivenor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

import com.brivenor.tools.NativeImageProcessing;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtil {

	private static final String DEBUG_TAG = ImageUtil.class.getName();


	/**
	 * Center-crops the largest square and scales it to squareSideSize with filtering. For example,
	 * 400x300 gives size 300, wOffset 50 and source (50,0,350,300). The output keeps the input's
	 * config.
	 */
	public static Bitmap scaleImage(Bitmap inputBitmap, int squareSideSize) {
		int width = inputBitmap.getWidth();
		int height = inputBitmap.getHeight();
		int size = Math.min(width, height);
		int wOffset = (width - size) / 2;
		int hOffset = (height - size) / 2;

		Bitmap scaledBitmap = Bitmap.createBitmap(squareSideSize, squareSideSize, inputBitmap.getConfig());
		Canvas canvas = new Canvas(scaledBitmap);
		Rect src = new Rect(wOffset, hOffset, wOffset + size, hOffset + size);
		Rect dst = new Rect(0, 0, squareSideSize, squareSideSize);
		canvas.drawBitmap(inputBitmap, src, dst, new Paint(Paint.FILTER_BITMAP_FLAG));

		return scaledBitmap;
	}

	/**
	 * Returns the same centered square that scaleImage crops, without drawing anything.
	 */
	public static Rect getSquareImageRect(Bitmap inputBitmap) {
		int width = inputBitmap.getWidth();
		int height = inputBitmap.getHeight();
		int size = Math.min(width, height);
		int wOffset = (width - size) / 2;
		int hOffset = (height - size) / 2;
		
		return new Rect(wOffset, hOffset, wOffset + size, hOffset + size);
	}

	/**
	 * A null crop draws the whole bitmap, which is how createBitmapToFillRetangle uses it after a
	 * region decode. The output is always ARGB_8888.
	 */
	public static Bitmap cropAndScaleBitmap(Bitmap bitmap, Rect crop, int newWidth, int newHeight) {
		Bitmap scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(scaledBitmap);
		Rect dst = new Rect(0, 0, newWidth, newHeight);
		canvas.drawBitmap(bitmap, crop, dst, new Paint(Paint.FILTER_BITMAP_FLAG));

		return scaledBitmap;
	}
	

	public static Bitmap loadImageToBitmap(Uri uri, Activity activity) throws IOException {
		// Only the URI's path part is used as a local file path.
		return loadImageToBitmap(new File(uri.getPath()), activity);
	}
	
	
	/**
	 * @return Available memory in bytes
	 */
	public static long getAvailableMemory(){

	    Runtime runtime = Runtime.getRuntime();
	    long total = runtime.totalMemory();
	    long free = runtime.freeMemory();
	    long cached =  Debug.getNativeHeapAllocatedSize();
	    long memMax = runtime.maxMemory();
	    
	    // Max heap minus the Java heap in use minus native heap allocation: with max 64 MB, total
	    // 40, free 10 and native 5, the result is 64-30-5 = 29 MB.
	    return memMax-(total-free)-cached;
	}
	
	
	/**
	 * @param imageFile
	 * @param activity
	 * 
	 * @return null if the file can't be read
	 */
	public static Bitmap loadImageToBitmap(File imageFile, Activity activity) throws IOException {
		return loadImageToBitmap(imageFile, activity, Bitmap.Config.ARGB_8888);
	}
	
	/**
	 * Decodes the whole file, increasing the sample size after each OutOfMemoryError.
	 * 
	 * @param imageFile
	 * @param activity
	 * @return null if the file can't be read
	 */
	public static Bitmap loadImageToBitmap(File imageFile, Activity activity, Bitmap.Config quality) throws IOException {
		Bitmap b = null;
		int scale = 1;
		
		// A missing or unreadable file skips decoding and returns null. If the decoder returns
		// null without an OOM, the loop also ends with null.
		if (imageFile.exists() && imageFile.canRead()) {
			boolean oom;
		    do {
		    	oom = false;
		    	
		        try {
		            BitmapFactory.Options o = new BitmapFactory.Options();
		            o.inPreferredConfig = quality;
		            o.inSampleSize = scale;
		            
		            FileInputStream is = new FileInputStream(imageFile);
		            try{
		            	b = BitmapFactory.decodeStream(is, 
		            									   null, 
		            									   o );
		            }finally{
		            	is.close();
		            }
	                
		        } catch (OutOfMemoryError oom_e) {
		        	// The sample size grows by one per failure (1, 2, 3, ...), so each retry
		        	// decodes a smaller bitmap.
		        	scale = scale + 1;
		            oom = true;
	                Log.i("Out of mem", "try scale: " + scale);                	
		        }

		    } while (b == null && oom);
		}
		
		return b;
	}
	
	public static void loadImageToMutableBitmap(Activity activity, File imageFile, Bitmap.Config quality, int initialScale, LoadImageToMutableBitmapCallback callback) throws IOException{
		// On API 11+ the decoder can produce a mutable bitmap directly. Older versions decode
		// immutably and then copy into a new bitmap.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			Log.d("ImageUtil", "Load Mutable Bitmap using 11 Api, o.inMutable option");
			ImageUtil_Api11.loadImageToMutableBitmap(activity, imageFile, quality, initialScale, callback);
		}else{
			Log.d("ImageUtil", "Load Mutable Bitmap with old api");
			loadImageToMutableBitmapApiOld(activity, imageFile, quality, initialScale, callback);
		}
	}
	
	static void loadImageToMutableBitmapApiOld(Activity activity, File imageFile, Bitmap.Config quality, int initialScale, LoadImageToMutableBitmapCallback callback) throws IOException{
		Bitmap b = null;
		
		// A zero initialScale means no size bound. The image is decoded full size and only copied
		// into a mutable ARGB_8888 bitmap of the same dimensions.
		if(initialScale == 0){
			b = ImageUtil.loadImageToBitmap(imageFile, activity);
			if(b == null) throw new IOException("Can't decode image " + imageFile);
			int w = b.getWidth();
			int h = b.getHeight();
			
			loadImageToMutableBitmapScaleToMutable(activity, imageFile, b, w, h, callback);
			
		}else{
			// Decodes subsampled with initialScale as both bounds. The result can still be larger
			// than the bound, so the exact target size is computed below.
			b = ImageUtil.loadImageToBitmap(imageFile, 
					activity,
					initialScale,
					initialScale);
			if(b == null) throw new IOException("Can't decode image " + imageFile);
			int w = b.getWidth();
			int h = b.getHeight();
			int nw=w, nh = h;
			// The longer side is set to initialScale and the aspect ratio kept: 2000x1000 with 800
			// gives 800x400. Images already within the bound keep their size and are only copied.
			if(w >= h && w > initialScale){
				nw = initialScale;
				nh = Math.round((initialScale * (h/(float)w)));
				
			}else if(w < h && h > initialScale){
				nw = Math.round((initialScale * (w/(float)h)));
				nh = initialScale;
			}
			
			loadImageToMutableBitmapScaleToMutable(activity, imageFile, b, nw, nh, callback);
		}
	}
	
	/**
	 * Tries a Canvas copy into a new ARGB_8888 bitmap first; a bitmap created this way is mutable.
	 * If that allocation or draw runs out of memory, the fallback writes b to a temp file,
	 * recycles b to free its pixels, and only then allocates the target and reads the file back
	 * into it. In the temp-file case the callback receives the temp file and true; otherwise it
	 * receives the original file and false.
	 */
	static void loadImageToMutableBitmapScaleToMutable(Activity activity, File imageFile, Bitmap b, int nw, int nh, LoadImageToMutableBitmapCallback callback) throws IOException {
		try {
			Log.d("ImageUtil", "Load Mutable Bitmap with old api, try in-memory scale");
			Bitmap nb = Bitmap.createBitmap(nw, nh, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(nb);
			canvas.drawBitmap(b, new Rect(0,0,b.getWidth(),b.getHeight()), new Rect(0,0,nw,nh), new Paint());
			
			// The source is no longer needed after drawing. Recycling it before the callback
			// releases its pixel memory early.
			b.recycle();
			b = null;
			
			callback.onLoad(nb, imageFile, false);
			
		}catch(OutOfMemoryError oom){
			Log.d("ImageUtil", "Load Mutable Bitmap with old api, in-memory scale exception, resize with temp file", oom);

			File file_initial = FileUtil.createTempFile(activity, "initial.tmp");
			file_initial.createNewFile();
			
			OutputStream os = null;
			try {
				os = new BufferedOutputStream(new FileOutputStream(file_initial));
				// When the size already matches, the crop call copies the full frame at (0,0).
				// Otherwise the resize call writes nw x nh.
				if(b.getWidth() == nw && b.getHeight() == nh){
					NativeImageProcessing.cropBitmapToTempFile(b, 0, nw, nh, 0, os, null);
				}else{
					NativeImageProcessing.resizeBitmapToTempFile(b, os, nw, nh, null);
				}
				
			}finally{
				if(os != null) os.close();
			}
			
			// b must be recycled before nb is allocated. Otherwise both full-size bitmaps would
			// coexist, which is what failed in the first place.
			b.recycle();
			
			Bitmap nb = Bitmap.createBitmap(nw, nh, Bitmap.Config.ARGB_8888);
			InputStream ins = null;
			try {
				ins = new BufferedInputStream(new FileInputStream(file_initial));
				
				NativeImageProcessing.loadTempFileToBitmap(ins, nb);
				
			}finally{
				if(ins != null) ins.close();
			}
			
			callback.onLoad(nb, file_initial, true);
		}
	}	
	
	/**
	 * Callers get the result here instead of a return value. The file argument only differs from
	 * the source when the temp-file fallback produced the pixels.
	 */
	public static interface LoadImageToMutableBitmapCallback{
		
		/**
		 * 
		 * @param bitmap
		 * @param file	file to bitmap (can be not equals to original file)
		 * @param changedFile	shows if bitmap was changed (resized)
		 */
		public void onLoad(Bitmap bitmap, File file, boolean changedFile);
	}
	
	public static BitmapFactory.Options readImageSize(File imageFile) throws IOException{
		InputStream is = new FileInputStream(imageFile);
		
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Only the bounds are decoded: no pixel memory is allocated, and outWidth/outHeight (and
		// the MIME type) are filled in.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(is, null, o);
		is.close();
		
		return o;
	}
	
	public static Bitmap loadSquareScaledImage(File imageFile, int size) throws IOException {
		return loadSquareScaledImage(imageFile, size, Bitmap.Config.ARGB_8888);
	}
	
	/**
	 * Loads the image subsampled and crops its centered square scaled to the given size.
	 * 
	 * @param imageFile
	 * @param size
	 * @return
	 * @throws IOException
	 */
	public static Bitmap loadSquareScaledImage(File imageFile, int size, Bitmap.Config quality) throws IOException{
		
		BitmapFactory.Options o = readImageSize(imageFile);
		
		// Integer quotients of the larger side decide the sample size. For example, 4000x3000 with
		// size 500 gives 8 and 6, so 8, decoding about 500x375. scaleImage then crops a 375 square
		// and scales it up to 500.
		int scale1 = o.outWidth/size;
		int scale2 = o.outHeight/size;
		int scale = Math.max(scale1, scale2);
		
		
		Log.d(DEBUG_TAG, "scale = " + scale + ", orig-width: " + o.outWidth + ", orig-height: " + o.outHeight + ", size required: "+size);
		
		
		
		InputStream is = null;
		Bitmap src = null;
		try {
			is = new FileInputStream(imageFile);
			
			BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = quality;
            
            // When the image is not at least twice the size, the default sample size of 1 decodes
            // at full resolution.
            if(scale > 1){
            	options.inSampleSize = scale;
            	src = BitmapFactory.decodeStream(is,	
            			null,
            			options);
            }else{
            	src = BitmapFactory.decodeStream(is,	
				    	null,
				    	options);
            }
			
		}finally{
			if(is != null)	is.close();
		}
		
		// The subsampled source is recycled once the square copy exists, so only the result stays
		// in memory.
		Bitmap scaledImage = scaleImage(src, size);
		src.recycle();
		src = null;
		
		return scaledImage;
	}
	
	public static Bitmap loadImageToBitmap(File imageFile, Activity activity, int maxWidth, int maxHeight) throws IOException{
		BitmapFactory.Options o = readImageSize(imageFile);
		
		// Images smaller than the bounds give a quotient of 0. The decoder treats any sample size
		// below 1 as 1. For example, 3000x2000 with 800x800 gives 3 and 2, so 3.
		int scale1 = o.outWidth/maxWidth ;
		int scale2 = o.outHeight/maxHeight;
		int scale = Math.max(scale1, scale2);
		
		
		Log.d(DEBUG_TAG, "scale = " + scale + ", orig-width: " + o.outWidth + ", orig-height: " + o.outHeight + ", size required: "+maxWidth+"x"+maxHeight);
		
		Bitmap b = null;
		boolean oom = false;
		do{
			oom = false;
	        try {
	            FileInputStream is = new FileInputStream(imageFile);
	            try{
	            	BitmapFactory.Options options = new BitmapFactory.Options();
	            	options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	            	options.inSampleSize = scale;
	            	b = BitmapFactory.decodeStream( is,	
	            			null,
	            			options);
	            }finally{
	            	if(is != null) is.close();
	            }	                
	        } catch (OutOfMemoryError oom_e) {
	        	scale = scale + 1;
	            oom = true;
                Log.i("Out of mem", "try scale: " + scale);               	
	        }
		}while(b == null && oom);
		   
		return b;
	}
	
	
	public static void saveBitmapToJpeg(Bitmap bitmapToSave, int quality, File saveFile) throws IOException{
		FileOutputStream fos=null;
		
		try {
			if(!saveFile.exists()) saveFile.createNewFile();
			fos = new FileOutputStream(saveFile);
			// quality is the JPEG quality from 0 to 100. An existing file is overwritten.
			bitmapToSave.compress(Bitmap.CompressFormat.JPEG, quality, fos);
			
		} finally {
			if (fos != null)
				try {
					// A failure while closing is logged, not thrown, so a successful compress
					// still counts as saved.
					fos.close();
				} catch (Exception e) {
					Log.d(DEBUG_TAG, e.getMessage(), e);
				}
		}
	}

	/**
	 * srcR, totalWidth and totalHeight must be in the pixel space of b or, when b is null, of the
	 * full-resolution file. For example, srcR (100,100,300,200) with a 400x400 preview gives zoomw
	 * 0.5 and zoomh 0.25, so the height grows by round(400*0.5)-100 = 100. Half of that goes
	 * above, giving y = 50 and fixHeight = 200. The result is scaled by 1/0.5 to 400x400.
	 */
	public static Bitmap createBitmapToFillRetangle(Bitmap b, File file, int totalWidth, int totalHeight, Rect srcR, int previewWidth, int previewHeight) throws Exception {
		int x = srcR.left;
		int y = srcR.top;
		int width = srcR.width();
		int hegiht = srcR.height();

		double zoom;
		double zoomw = width / (double)previewWidth;
		double zoomh = hegiht / (double)previewHeight;

		int fixWidth = width;
		int fixHeight = hegiht;

		// enlarge the crop along the less zoomed side so it matches the preview aspect ratio
		if(zoomw < zoomh){
			zoom = zoomh;

			int dlt_w = (int)Math.round(previewWidth * zoom) - width;

			x = x - dlt_w/2;
			int left = x;
			// A negative start is clamped to 0 and the widened crop then extends only rightward.
			if(left < 0) x = 0;

			fixWidth = width + dlt_w;

			int right_overlay = fixWidth - (totalWidth - x);
			if(right_overlay > 0) fixWidth = totalWidth - x;

			// If the widened crop spills past the right edge and started inside the image, it is
			// shifted left by the overflow and stretched back to the edge.
			if(right_overlay > 0 && left > 0){
				x = Math.max(0, x - right_overlay);
				fixWidth = totalWidth - x;
			}

		}else if(zoomw > zoomh){
			zoom = zoomw;

			int dlt_h = (int)Math.round(previewHeight * zoom) - hegiht;

			y = y - dlt_h/2;
			int top = y;
			if(top < 0) y = 0;

			fixHeight = hegiht + dlt_h;

			int bottom_overlay = fixHeight - (totalHeight - y);
			if(bottom_overlay > 0) fixHeight = totalHeight - y;

			if(bottom_overlay > 0 && top > 0){
				y = Math.max(0, y - bottom_overlay);
				fixHeight = totalHeight - y;
			}
		}else{
			// Equal zoom means the aspect ratios already match and the crop is used as is.
			zoom = zoomw;
		}

		int dst_cropw =(int)Math.round(fixWidth/zoom);
		int dst_croph =(int)Math.round(fixHeight/zoom);

		Rect scaleSubsetR = new Rect(x, y, x+fixWidth, y+fixHeight);
		final Bitmap bitmap;

		if(b != null){
			bitmap = ImageUtil.cropAndScaleBitmap(b, scaleSubsetR, dst_cropw, dst_croph);

		}else{
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inPreferredConfig = Bitmap.Config.ARGB_8888;

			// Without an in-memory bitmap, only the needed region is decoded from the file, and
			// the decoder is released right after.
			BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(file.getPath(), false);
			Bitmap reb = decoder.decodeRegion(scaleSubsetR, o);
			decoder.recycle();
			bitmap = ImageUtil.cropAndScaleBitmap(reb, null, dst_cropw, dst_croph);
		}

		return bitmap;
	}

	public static File saveBitmapToTempFile(Activity activity, Bitmap sourceBitmap, String fileName)  throws IOException{
		File thumbnailFile = null;
		OutputStream thumbfos=null;
		try {
			thumbnailFile = FileUtil.createTempFile(activity, fileName);
			thumbfos = new FileOutputStream(thumbnailFile);
			
			// Writes the whole bitmap, from (0,0) at its full size, to a temp file using the same
			// native crop call the mutable-load fallback uses.
			NativeImageProcessing.cropBitmapToTempFile(sourceBitmap, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), 0, thumbfos, null);
		}finally{
			if (thumbfos != null)
				thumbfos.close();
		}
		return thumbnailFile;
	}

}
