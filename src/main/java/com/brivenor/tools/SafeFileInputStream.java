/*
 * A FileInputStream whose three read methods catch any exception. The two array reads also clear
 * the region they were asked to fill, so a failed read leaves zeros in it rather than stale bytes.
 */
package com.brivenor.tools;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Read errors are logged and returned as -1, never thrown, so a failure looks like the end of the
 * file.
 */
public class SafeFileInputStream extends FileInputStream {

	public SafeFileInputStream(File file) throws FileNotFoundException {
		super(file);
	}

	@Override
	public int read() throws IOException {
		int res = 0;
		try {
			res = super.read();
		} catch (Exception e) {
			Log.d("SafeFileInputStream", "Error while reading file", e);
			// -1, not 0: 0 is a valid byte value.
			res = -1;
		}
		return res;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		int res = 0;
		try {
			res = super.read(buffer);
		} catch (Exception e) {
			Log.d("SafeFileInputStream", "Error while reading file", e);
			// Clears the whole array, so bytes from earlier reads are not left behind after a
			// failed read.
			zeroFill(buffer, 0, buffer.length);
			res = -1;
		}
		return res;		
	}

	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount)
			throws IOException {
		int res = 0;
		try {
			res = super.read(buffer, byteOffset, byteCount);
		} catch (Exception e) {
			Log.d("SafeFileInputStream", "Error while reading file", e);
			// Only the requested region is cleared; bytes outside byteOffset to byteOffset +
			// byteCount keep their values.
			zeroFill(buffer, byteOffset, byteCount);
			res = -1;
		}
		return res;		
	}
	
	/**
	 * The range must lie within the buffer; otherwise this throws ArrayIndexOutOfBoundsException
	 * from inside the catch block, and that exception leaves read.
	 */
	private static void zeroFill(byte[] buffer, int byteOffset, int byteCount) {
		for (int i = byteOffset; i < byteOffset + byteCount; i++) {
			buffer[i] = 0;
		}
	}
}
