/*
 * Stand-in for the phone's media library (Android's MediaStore content provider, authority
 * MediaStore.AUTHORITY = "media") under Robolectric (tests and the start command): it belongs to
 * the device, not to the app. It indexes files for real, with only what the app's paths reach:
 * - a file gets a stable row id when the platform scans it (MediaStore.scanFile's "scan_file"
 *   call, answered with the row's Uri under Intent.EXTRA_STREAM), when it is inserted with its
 *   _data path, or when a query asks for its _data path while it exists on disk;
 * - query by a row Uri, by "_data=?" or by "_data like ?" (over the indexed rows) gives _id and
 *   _data; the images and video tables hold only the rows of their kind;
 * - getType by the file's extension; openFile opens a row's file, so the platform's
 *   MediaStore.Images.Thumbnails.getThumbnail (ContentResolver.loadThumbnail) decodes the real
 *   file scaled down to about the thumbnail size (a video has no frame to give: its thumbnail is
 *   null);
 * - delete removes the row and its file, as the device's library does.
 * install() registers it in place of Robolectric's own FakeMediaProvider (set up under "media" by
 * default), which has no scan call and sets _data itself, so it cannot index the app's files.
 * StartApp and the tests that reach the media library call install().
 */
package com.brivenor.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;

public class StandInMediaStore extends ContentProvider {

  /** Row id to the file's path. */
  private final Map<Long, String> rows = new LinkedHashMap<Long, String>();
  private long nextId = 1;

  /** Registers the media library under MediaStore.AUTHORITY. */
  public static void install() {
    Robolectric.buildContentProvider(StandInMediaStore.class).create(MediaStore.AUTHORITY);
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  /** The row id of a path; a path not yet indexed gets the next one. */
  private synchronized long idOf(String path) {
    for (Map.Entry<Long, String> row : rows.entrySet()) {
      if (row.getValue().equals(path)) {
        return row.getKey();
      }
    }
    rows.put(nextId, path);
    return nextId++;
  }

  private static String typeOf(String path) {
    String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
  }

  /** Whether the table of a Uri (external/images/..., external/video/..., external/file) holds the file. */
  private static boolean holds(Uri table, String path) {
    String name = table.getPathSegments().get(1);
    String kind = name.equals("images") ? "image/" : name.equals("video") ? "video/" : "";
    String type = typeOf(path);
    return kind.isEmpty() || type != null && type.startsWith(kind);
  }

  /** The file of a row Uri, or null. */
  private synchronized String fileOf(Uri uri) {
    String last = uri.getLastPathSegment();
    String path = last.matches("\\d+") ? rows.get(Long.parseLong(last)) : null;
    return path != null && holds(uri, path) ? path : null;
  }

  @Override
  public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args,
      String sortOrder) {
    MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[] {"_id", "_data"});
    String where = selection == null ? "" : selection.replace(" ", "").toLowerCase(Locale.ROOT);
    Map<Long, String> found = new LinkedHashMap<Long, String>();
    String file = fileOf(uri);
    if (file != null) {
      found.put(ContentUris.parseId(uri), file);
    } else if (where.equals("_data=?") && new File(args[0]).exists() && holds(uri, args[0])) {
      found.put(idOf(args[0]), args[0]);
    } else if (where.equals("_datalike?")) {
      // SQL's LIKE: % any text, _ one character, letters in either case.
      String regex = ("\\Q" + args[0] + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
      Pattern like = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
      for (Map.Entry<Long, String> row : rows.entrySet()) {
        if (holds(uri, row.getValue()) && like.matcher(row.getValue()).matches()) {
          found.put(row.getKey(), row.getValue());
        }
      }
    }
    for (Map.Entry<Long, String> row : found.entrySet()) {
      MatrixCursor.RowBuilder builder = cursor.newRow();
      builder.add("_id", row.getKey());
      builder.add("_data", row.getValue());
    }
    return cursor;
  }

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    Bundle out = new Bundle();
    if ("scan_file".equals(method) && new File(arg).exists()) {
      Uri row = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), idOf(arg));
      out.putParcelable(Intent.EXTRA_STREAM, row);
    }
    return out;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return ContentUris.withAppendedId(uri, idOf(values.getAsString("_data")));
  }

  @Override
  public String getType(Uri uri) {
    String path = fileOf(uri);
    return path == null ? null : typeOf(path);
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    String path = fileOf(uri);
    if (path == null) {
      throw new FileNotFoundException(uri.toString());
    }
    return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public synchronized int delete(Uri uri, String selection, String[] args) {
    String path = fileOf(uri);
    if (path == null) {
      return 0;
    }
    rows.remove(ContentUris.parseId(uri));
    new File(path).delete();
    return 1;
  }

  /** The app updates no rows. */
  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return 0;
  }
}
