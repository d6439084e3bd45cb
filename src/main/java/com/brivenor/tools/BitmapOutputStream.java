/*
 * Streams raw bytes into a Bitmap through native code, tracking the pixel offset reached so far.
 */
package com.brivenor.tools;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

public class BitmapOutputStream extends OutputStream {
	private int pos;
	private Bitmap resultBitmap;
	
	public BitmapOutputStream(Bitmap aResultBitmap) {
		pos = 0;
		resultBitmap = aResultBitmap;
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		NativeImageProcessing.writeBytesToBitmap(buffer, pos, resultBitmap);
		// Four bytes make one pixel, so a 4096-byte buffer advances the offset by 1024; a
		// remainder under four is not counted.
		pos += buffer.length / 4;		
	}

	@Override
	public void write(int oneByte) throws IOException {
		Log.e("BitmapOutputStream", "Don't invoke write(int oneByte)");
	}
	
}
