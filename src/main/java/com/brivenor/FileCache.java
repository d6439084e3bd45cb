/*
 * Keeps bitmap caches as files in one cache directory. Cached versions of real files are named by
 * the MD5 of the file's absolute path and saved as JPEG. They count as stale once the real file is
 * modified at or after the cache file's time. Resource caches are keyed by resource id and filter
 * name, saved as PNG and never expire. Writes compress into memory first and swallow any failure,
 * so a missing cache simply reads back as null.
 */
package com.brivenor;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileCache {

  private File cacheDir;
  private MessageDigest md;

  public FileCache(Context context, File home) throws NoSuchAlgorithmException, FileNotFoundException {
    cacheDir = FileUtil.createCacheDirFile(context);
    md = MessageDigest.getInstance("MD5");
  }

  /* Delete all cache saved */
  public void clear() {
    // listFiles gives null when the directory is missing or unreadable, which is treated as
    // nothing to clear.
    File[] files = cacheDir.listFiles();
    if (files == null) {
      return;
    }
    for (File f : files) {
      FileUtil.deleteFile(f);
    }
  }

  public File getCacheFile(File realFile) {
    File cacheFile = constructCacheFile(realFile);
    if (cacheFile.exists() && cacheFile.isFile()) {
      // A cache written at or before the real file's last change is stale; it is deleted so the
      // caller regenerates and rewrites it.
      if (cacheFile.lastModified() > realFile.lastModified()) {
        return cacheFile;
      } else {
        cacheFile.delete();
      }
    }
    return null;
  }

  private File constructCacheFile(File realFile) {
    byte[] raw = realFile.getAbsolutePath().getBytes();
    // The shared digest resets after each digest call, so every path hashes independently.
    byte[] encoded = md.digest(raw);

    StringBuffer cacheFilename = new StringBuffer();
    for (int i = 0; i < encoded.length; i++) {
      // Adding 0x100 forces three hex digits so each byte keeps its leading zero: 0x0A becomes
      // 0x10A, then "10a", then "0a". Sixteen bytes give a 32-character name.
      cacheFilename.append(Integer.toHexString(0x0100 + (encoded[i] & 0x00FF)).substring(1, 3));
    }

    cacheFilename.append(".jpg");

    return new File(cacheDir, cacheFilename.toString());
  }

  public void putCacheFile(File realFile, Bitmap cacheContent) {
    File cacheFile = constructCacheFile(realFile);
    writeCacheFile(cacheFile, cacheContent, Bitmap.CompressFormat.JPEG, 90);
  }

  /**
   * Write cache file to disk.
   * 
   * @param cacheFile
   * @param cacheContent
   */
  private void writeCacheFile(File cacheFile, Bitmap cacheContent, Bitmap.CompressFormat compressFormat, int quality) {
    try {
      if (cacheFile.exists()) {
        // An existing directory at this path blocks the write, and the method returns without
        // caching.
        if (cacheFile.isFile()) {

        } else {
          // problem
          return;
        }
      } else {
        cacheFile.createNewFile();
      }

      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      cacheContent.compress(compressFormat, quality, bytes);

      FileOutputStream fileOutputStream = new FileOutputStream(cacheFile);
      try {
        fileOutputStream.write(bytes.toByteArray());
      } finally {
        fileOutputStream.close();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Find resource cache.
   * 
   * @param imageResource
   * @param filterName
   */
  public File getResourceCache(Integer imageResource, String filterName) {
    File cacheFile = constructResouceCacheFile(imageResource, filterName);
    if (cacheFile.exists() && cacheFile.isFile()) {
      return cacheFile;
    }
    return null;
  }

  /**
   * Construct resource cache file.
   * 
   * @param imageResource
   * @param filterName
   */
  private File constructResouceCacheFile(Integer imageResource, String filterName) {
    String cacheFileName = "res_" + imageResource + "_" + filterName + ".png";
    return new File(cacheDir, cacheFileName);
  }

  /**
   * Put resource cache.
   * 
   * @param imageResource
   * @param filterName
   * @param cacheContent
   */
  public void putCacheResource(Integer imageResource, String filterName, Bitmap cacheContent) {
    File cacheFile = constructResouceCacheFile(imageResource, filterName);
    writeCacheFile(cacheFile, cacheContent, Bitmap.CompressFormat.PNG, 100);
  }
}
