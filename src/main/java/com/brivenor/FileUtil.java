/*
 * Copies files and folder trees into a target directory on background threads and reports each
 * step to a FileCopyListener. It also builds the app's storage folders, filters gallery media and
 * finds files in the Android media library. copy starts InitialCopyFilesRunnable, which walks the
 * sources once to build a flat list of source and destination pairs plus a byte total, then passes
 * one shared FileCopyContext to CopyFileRunnable. That runnable copies entries in order and
 * advances filesToCopyIndex. When a destination exists or a copy fails it stops, and the
 * listener's dialog buttons start a new runnable that resumes from the saved index. Media lookups
 * query the library by path and fall back to a media scanner scan, which delivers ids or URIs
 * through callbacks.
 */
package com.brivenor;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class FileUtil
{

  /**
   * One planned copy: a source file or folder and the path it maps to under the target directory.
   */
  static class FileToCopyDef
  {
    File source;
    File destination;
  }

  /**
   * State shared by all threads of one copy run. They take turns on it, because each resumed
   * runnable is started from a listener callback after the previous one has returned.
   */
  static class FileCopyContext
  {
    /**
     * Position in filesToCopy of the next entry to copy. It carries over to each thread that
     * resumes the run.
     */
    public int filesToCopyIndex;
    /**
     * sizeToCopy is the byte total from the planning walk. copiedAmount grows by each regular
     * file's size once that file is copied, and the two together give the progress percentage.
     */
    public long sizeToCopy, copiedAmount = 0;
    public Activity activity;
    public List<File> files;
    public File dir;
    public FileCopyListener listener;
    public LinkedList<FileToCopyDef> filesToCopy;

    public FileCopyContext(Activity activity, List<File> files, File dir, FileCopyListener listener)
    {
      this.activity = activity;
      this.files = files;
      this.dir = dir;
      this.listener = listener;
    }
  }

  /**
   * Scans one path with the media scanner and reports the result. Subclasses override one of the
   * onScanCompletedCallback overloads to receive either the URI or the row id. scan opens the
   * connection, and scanning starts only once the connection reports that it is ready.
   */
  public static class MediaScannerWrapper implements MediaScannerConnectionClient
  {
    private String mPath;
    private String mMimeType;
    private MediaScannerConnection mConnection;

    public MediaScannerWrapper(Context ctx, String filePath, String mime)
    {
      mPath = filePath;
      mMimeType = mime;
      mConnection = new MediaScannerConnection(ctx, this);
    }

    public void scan()
    {
      mConnection.connect();
    }

    @Override
    public void onMediaScannerConnected()
    {
      mConnection.scanFile(mPath, mMimeType);
      Log.w("MediaScannerWrapper", "media file scanned: " + mPath);
    }

    /**
     * Declared final so a subclass cannot skip the disconnect; subclasses hook in through
     * onScanCompletedCallback instead.
     */
    @Override
    public final void onScanCompleted(String path, Uri uri)
    {
      mConnection.disconnect();
      onScanCompletedCallback(path, uri);
    }

    public void onScanCompletedCallback(String path, Uri uri)
    {
      // Turns the content URI into its numeric row id for the Long overload. A failed scan gives
      // no URI and so no id.
      if (uri != null)
        onScanCompletedCallback(path, ContentUris.parseId(uri));
    }

    /**
     * Does nothing by default; override it to receive the row id.
     */
    public void onScanCompletedCallback(String path, Long id)
    {
    }

  }

  /**
   * First stage of a copy. It builds the plan off the UI thread, then tells the listener the entry
   * count and byte total before copying starts on another thread.
   */
  static class InitialCopyFilesRunnable implements Runnable
  {
    FileCopyContext context;

    public InitialCopyFilesRunnable(FileCopyContext context)
    {
      this.context = context;
    }

    @Override
    public void run()
    {
      try
      {
        // Resets the plan so the run starts from the first entry.
        context.filesToCopyIndex = 0;
        context.filesToCopy = new LinkedList<FileToCopyDef>();

        context.sizeToCopy = calculateCopySizeAndList(context.files, context.filesToCopy, context.dir);

        // onStart runs on the UI thread, and the copy thread starts only after it, so the listener
        // sees the totals before any onNewFile.
        context.activity.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            context.listener.onStart(context.filesToCopy.size(), context.sizeToCopy);
            Thread thread = new Thread(new CopyFileRunnable(context));
            thread.start();
          }
        });

      }
      catch (Exception e)
      {
        // Any exception while planning ends the run with onComplete(false) before any file has
        // been copied.
        Log.e("FileUtil", "File copying thread", e);
        context.activity.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            context.listener.onComplete(false);
          }
        });
      }
    }

  }

  /**
   * Copies entries from filesToCopyIndex onward until it reaches the end or must wait for a user
   * choice. A new instance is created each time the run resumes.
   */
  static class CopyFileRunnable implements Runnable
  {
    FileCopyContext context;

    public CopyFileRunnable(FileCopyContext context)
    {
      this.context = context;
    }

    @Override
    public void run()
    {
      try
      {
        while (context.filesToCopyIndex < context.filesToCopy.size())
        {
          // Checked before each entry, so a listener that becomes inactive stops the run without
          // any onComplete call.
          if (!context.listener.isActive())
            return;

          final FileToCopyDef sourceFileDef = context.filesToCopy.get(context.filesToCopyIndex);
          context.activity.runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              context.listener.onNewFile(sourceFileDef.source);
            }
          });

          final File destinationFile = sourceFileDef.destination;
          Log.d("FileUtil", "Copy file: " + sourceFileDef.source.getAbsolutePath() + " to: " + destinationFile.getAbsolutePath());
          // An existing destination pauses the run: this thread returns and the dialog buttons
          // decide what happens. Overwrite deletes the destination, copies on a new thread and
          // then continues through the rest of the list on that same thread. Cancel skips only
          // this entry and resumes with the next one.
          if (destinationFile.exists())
          {
            context.activity.runOnUiThread(new Runnable()
            {
              @Override
              public void run()
              {
                context.listener.onDestinationFileAlreadyExists(sourceFileDef.source, destinationFile, new OnClickListener() // overwrite
                {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                    Thread thread = new Thread(new Runnable()
                    {
                      @Override
                      public void run()
                      {
                        // If the copy fails, continueCopy has already posted its error dialog,
                        // which now owns the resume, so nothing more happens here.
                        if (continueCopy(true, sourceFileDef.source, destinationFile, context))
                        {
                          context.filesToCopyIndex++;
                          CopyFileRunnable runnable = new CopyFileRunnable(context);
                          runnable.run();
                        }
                      }
                    });
                    thread.start();
                  }
                }, new OnClickListener() // cancel
                {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                    context.filesToCopyIndex++;
                    Thread thread = new Thread(new CopyFileRunnable(context));
                    thread.start();
                  }
                });
              }
            });

            return;
          }

          // A false result means the error dialog now controls the run, so this thread stops
          // without advancing the index.
          if (!continueCopy(false, sourceFileDef.source, destinationFile, context))
            return;
          context.filesToCopyIndex++;
        }

        // Reached only when every entry has been copied or skipped.
        context.activity.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            context.listener.onComplete(true);
          }
        });
      }
      catch (Exception e)
      {
        // Exceptions here are only logged, and the listener gets no onComplete.
        Log.d("FileUtil", "File copying thread", e);
      }
    }
  };

  /**
   * Most callbacks are posted through runOnUiThread. isActive and onFileCopied are called directly
   * from the copy thread.
   */
  public interface FileCopyListener
  {
    void onStart(int size, long sizeInBytes);

    boolean isActive();

    void onNewFile(File source);

    /**
     * progressSteps is a whole percentage of the planned bytes copied so far.
     */
    void onProgress(int progressSteps);

    void onFileCopied(File file, File destination);

    void onFileCopyError(File file, File destination, Exception e, OnClickListener retryListener, OnClickListener cancelListener);

    void onDestinationFileAlreadyExists(File file, File destination, OnClickListener overwriteListener, OnClickListener cancelListener);

    void onComplete(boolean finished);
  }

  public interface IdCallback
  {
    void onIdCreated(Long fileId);
  }

  public interface UriCallback
  {
    void onUriCreated(Uri uri);
  }

  /**
   * Name of the hidden folder under the home folder that holds temporary files.
   */
  private static final String CACHE_FOLDER = ".cache";


  /**
   * Copies one entry and reports it. Returns true when the caller may move on to the next entry.
   * Returns false after posting an error dialog whose buttons then resume or end the run. With
   * overwrite set, the existing destination is deleted first, including a whole tree if it is a
   * folder.
   */
  static boolean continueCopy(boolean overwrite, final File fileToCopy, final File outputFile, final FileCopyContext context)
  {
    if (overwrite)
    {
      deleteFile(outputFile);
    }
    // A folder is only created here, not copied recursively. Its contents are separate later
    // entries in the plan, which lists each folder before its children.
    if (fileToCopy.isDirectory())
    {
      outputFile.mkdir();
      context.listener.onFileCopied(fileToCopy, outputFile);
      return true;
    }

    FileInputStream source = null;
    FileOutputStream destination = null;
    FileChannel inChannel = null;
    FileChannel outChannel = null;

    try
    {
      try
      {
        source = new FileInputStream(fileToCopy);
        destination = new FileOutputStream(outputFile);
        inChannel = source.getChannel();
        outChannel = destination.getChannel();

        long size = inChannel.size();
        // transferTo may move fewer bytes than asked, so it is called until the whole source is
        // copied. A call that moves nothing leaves the copy short, which is reported as an error.
        long copied = 0, count;
        while (copied < size && (count = inChannel.transferTo(copied, size - copied, outChannel)) > 0)
          copied += count;
        if (copied < size)
          throw new IOException("Copied " + copied + " of " + size + " bytes");

        // Adds the whole source size at once, so progress moves once per file rather than per
        // chunk.
        context.copiedAmount += size;
        context.activity.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            // Works out to 100 * copiedAmount / sizeToCopy, truncated. Example: 300 of 1200 bytes
            // gives 100 / 4.0 = 25. copiedAmount is read when the UI thread runs this, so it can
            // already include later files.
            int percent = (int) (100.0f / (((float) context.sizeToCopy / context.copiedAmount)));

            Log.d("FileUtil", "Progress: " + context.sizeToCopy + " " + context.copiedAmount + " " + percent);
            context.listener.onProgress(percent);
          }
        });
      }
      catch (final Exception e)
      {
        context.activity.runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            // Skip advances past this entry and resumes on a new thread. Cancel ends the run as
            // unfinished.
            context.listener.onFileCopyError(fileToCopy, outputFile, e, new OnClickListener() // skip and continue
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                context.filesToCopyIndex++;
                Thread thread = new Thread(new CopyFileRunnable(context));
                thread.start();

              }
            }, new OnClickListener() // cancel
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                context.listener.onComplete(false);
              }
            });
          }
        });
        return false;
      }
    }
    finally
    {
      // Streams and channels are closed whether or not the copy succeeded; errors while closing
      // are only printed.
      if (source != null)
      {
        try
        {
          source.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
      if (destination != null)
      {
        try
        {
          destination.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
      if (inChannel != null)
      {
        try
        {
          inChannel.close();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      if (outChannel != null)
      {
        try
        {
          outChannel.close();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }

    // Reached only on success, after the finally block; the error path has already returned false.
    context.listener.onFileCopied(fileToCopy, outputFile);
    return true;
  }

  /**
   * Maps a source inside a chosen root to the same relative place under targetDirectory and keeps
   * the root's own name. Example: root /a/pics, current /a/pics/x/y.jpg and target /t give path
   * [x, y.jpg] and the result /t/pics/x/y.jpg. For the root itself the path is empty, giving
   * /t/pics.
   */
  private static File calculateNewFilePath(File rootFile, File targetDirectory, File currentFile)
  {
    final LinkedList<File> path = new LinkedList<File>();
    File parent = currentFile;
    // The null check ends the walk at the top of the filesystem if currentFile is not under
    // rootFile.
    while (parent != null && !parent.equals(rootFile))
    {
      path.addFirst(parent);
      parent = parent.getParentFile();
    }

    File output = new File(targetDirectory, rootFile.getName());
    for (File file : path)
    {
      output = new File(output, file.getName());
    }

    return output;
  }

  /**
   * Plans every given root and adds up their sizes; the list and the sum come from a single walk.
   */
  private static long calculateCopySizeAndList(List<File> files, LinkedList<FileToCopyDef> filesToCopy, File targetDirectory)
  {
    long size = 0;
    for (File file : files)
    {
      size += calculateCopySizeAndList(file, filesToCopy, file, targetDirectory);
    }
    return size;
  }

  /**
   * Adds the entry before recursing, so each folder comes before its contents in filesToCopy.
   * Folders add no bytes themselves; regular files add their length. Children pass through the
   * gallery filter, so only non-hidden folders, .jpg files and files with a video MIME type are
   * copied.
   */
  private static long calculateCopySizeAndList(File sourceFile, LinkedList<FileToCopyDef> filesToCopy, File rootFile, File targetDirectory)
  {
    FileToCopyDef def = new FileToCopyDef();
    def.source = sourceFile;
    def.destination = calculateNewFilePath(rootFile, targetDirectory, sourceFile);
    filesToCopy.add(def);
    if (sourceFile.isDirectory())
    {
      long size = 0;
      for (File child : sourceFile.listFiles(createGalleryFileFolderFilter(false)))
      {
        size += calculateCopySizeAndList(child, filesToCopy, rootFile, targetDirectory);
      }
      return size;
    }
    else
    {
      return sourceFile.length();
    }
  }

  /**
   * Cache folder under the home folder, created if missing. Throws when external storage has no
   * root.
   */
  public static File createCacheDirFile(Context context)
      throws FileNotFoundException
  {
    File f = new File(createHomeFolderFile(), CACHE_FOLDER);
    if (!f.exists())
      f.mkdirs();
    return f;
  }

  /**
   * Hidden fonts folder under the home folder; mkdirs runs on every call and does nothing if the
   * folder already exists.
   */
  public static File createFontFolderFile()
      throws FileNotFoundException
  {
    File f = new File(createHomeFolderFile(), ".fonts");
    f.mkdirs();
    return f;
  }

  /**
   * With foldersOnly true, only non-hidden folders are accepted. With false, .jpg files and files
   * whose extension maps to a video/ MIME type are also accepted. A leading dot excludes only
   * folders, not files.
   */
  public static FileFilter createGalleryFileFolderFilter(boolean foldersOnly)
  {
    FileFilter filter;
    if (foldersOnly)
    {
      filter = new FileFilter()
      {
        @Override
        public boolean accept(File file)
        {
          return file.isDirectory() && !file.getName().startsWith(".");
        }
      };
    }
    else
    {
      final MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

      filter = new FileFilter()
      {
        @Override
        public boolean accept(File file)
        {
          boolean result;

          if (file.isDirectory())
          {
            result = !file.getName().startsWith(".");
          }
          else
          {
            if (file.isFile())
            {
              String name = file.getName();
              // A name without a dot gives pos -1, so the whole name is used as the extension:
              // "clip" is looked up as "clip".
              int pos = name.lastIndexOf('.');
              name = name.substring(pos + 1).toLowerCase();
              String mimeType = mimeTypeMap.getMimeTypeFromExtension(name);
              // jpg is the only image extension accepted; other image types are rejected.
              result = "jpg".equals(name) || (mimeType != null && mimeType.startsWith("video/"));
            }
            else
            {
              result = false;
            }
          }
          return result;
        }
      };
    }
    return filter;
  }

  /**
   * Home folder at the external storage root. mkdirs runs on every call and does nothing if the
   * folder already exists. Throws FileNotFoundException when the storage root is null.
   */
  public static File createHomeFolderFile() throws FileNotFoundException
  {
    File rootDir = Environment.getExternalStorageDirectory();
    if (rootDir == null)
      throw new FileNotFoundException();

    File dir = new File(rootDir, "Camera Mania");
    dir.mkdirs();
    return dir;
  }

  /**
   * Returns a path for the given name in cache/upload without creating the file. If that name is
   * taken, it becomes a millisecond timestamp plus the old extension. The timestamped name is not
   * itself checked for a clash.
   */
  public static File createTempFile(Context context, String name) throws IOException
  {
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");

    File cacheDir = createCacheDirFile(context);
    File uploadDir = new File(cacheDir, "upload");
    uploadDir.mkdirs();

    File file = new File(uploadDir, name);
    if (file.exists())
      file = new File(uploadDir, format.format(new Date()) + "." + getExtension(file));

    return file;
  }

  /**
   * The table URI with the row id appended, or null when the file is not in the library.
   */
  public static Uri getContentUriForFileFromMediaLibraty(Uri mediaTableUri, Context appContext, File file)
  {
    Long id = getContentIdForFileFromMediaLibraty(mediaTableUri, appContext, file);
    return (id != null) ? Uri.withAppendedPath(mediaTableUri, String.valueOf(id)) : null;
  }

  /**
   * Finds the row whose _data column exactly equals the file's path; when several rows match, the
   * first row's _id is used. Returns null when the query gives no cursor or no rows.
   */
  public static Long getContentIdForFileFromMediaLibraty(Uri mediaTableUri, Context appContext, File file)
  {
    Long result = null;
    String column = "_id";
    String columns[] = {column, "_data"};
    String where = "_data=?";

    Cursor cursor = appContext.getContentResolver().query(mediaTableUri, columns, where, new String[]{file.getPath()}, null);
    if (cursor == null)
    {
      Log.d("FileUtil", "Null cursor for file " + file.getPath());
    }
    else
    {
      if (cursor.getCount() > 0)
      {
        cursor.moveToFirst();
        result = cursor.getLong(cursor.getColumnIndexOrThrow(column));
      }
      cursor.close();
    }
    return result;
  }

  /**
   * Calls back at once when the id is known. Otherwise it scans the file and calls back when the
   * scan finishes, on the scanner's thread. If the scan yields no URI, the callback never fires,
   * because the base Uri overload forwards only a parsed id.
   */
  public static void getContentIdFromFile(final Uri mediaTableUri, Context appContext, final File file, final IdCallback idCallback) throws FileNotFoundException
  {
    Long id = getContentIdForFileFromMediaLibraty(mediaTableUri, appContext, file);
    if (id != null)
    {
      idCallback.onIdCreated(id);
    }
    else
    { // this file is not in the media library, so we need to scan it
      MediaScannerWrapper wrapper = new MediaScannerWrapper(appContext, file.getPath(), null)
      {
        @Override
        public void onScanCompletedCallback(String path, Long id)
        {
          idCallback.onIdCreated(id);
        }
      };
      wrapper.scan();
    }
  }

  /**
   * Same lookup-or-scan pattern, but returns the URI. The Uri overload is overridden here, so the
   * callback also receives the null URI of a failed scan.
   */
  public static void getContentUriFromFile(final Uri mediaTableUri, Context appContext, final File file, final UriCallback uriCallback) throws FileNotFoundException
  {
    Uri uri = getContentUriForFileFromMediaLibraty(mediaTableUri, appContext, file);
    if (uri != null)
    {
      uriCallback.onUriCreated(uri);
    }
    else
    { // this file is not in the media library, so we need to scan it
      MediaScannerWrapper wrapper = new MediaScannerWrapper(appContext, file.getPath(), null)
      {
        @Override
        public void onScanCompletedCallback(String path, Uri uri)
        {
          uriCallback.onUriCreated(uri);
        }
      };
      wrapper.scan();
    }

  }

  /**
   * Files found in the library go straight into the returned list. The rest are scanned together,
   * and uriCallback fires once for each scanned path.
   */
  public static List<Uri> getContentUriFromFiles(final Uri mediaTableUri, Context appContext, List<File> files, final UriCallback uriCallback) throws FileNotFoundException
  {
    final List<Uri> uris = new LinkedList<>();
    final List<String> paths = new LinkedList<>();
    for (File file : files)
    {
      Uri uri = getContentUriForFileFromMediaLibraty(mediaTableUri, appContext, file);
      if (uri != null)
      {
        uris.add(uri);
      }
      else
      { // this file is not in the media library, so we need to scan it

        paths.add(file.getPath());
      }
    }
    // Runs even when every file was found, passing an empty path array.
    MediaScannerConnection.scanFile(appContext, paths.toArray(new String[0]), null, new MediaScannerConnection.OnScanCompletedListener()
    {
      @Override
      public void onScanCompleted(String path, Uri uri)
      {
        uriCallback.onUriCreated(uri);
      }
    });

    // Holds only the library hits. The URI of each scanned file goes to uriCallback when its scan
    // completes, on another thread.
    return uris;
  }


  /**
   * Returns at once; all work and callbacks happen later on other threads.
   */
  public static void copy(Activity activity, List<File> files, File dir, FileCopyListener progress)
  {
    Thread thread = new Thread(new InitialCopyFilesRunnable(new FileCopyContext(activity, files, dir, progress)));
    thread.start();
  }

  public static File rootFolder(Configuration configuration)
  {
    return Environment.getExternalStorageDirectory();
  }

  /**
   * Depth-first: a folder's children are removed before the folder itself, since delete removes
   * only empty folders. Also works on a plain file.
   */
  public static void deleteFile(File dir)
  {
    if (dir.isDirectory())
    {
      String[] children = dir.list();
      for (int i = 0; i < children.length; i++)
      {
        deleteFile(new File(dir, children[i]));
      }
    }
    dir.delete();
  }


  /**
   * The name is VI plus a timestamp precise to the second, so two calls within the same second
   * give the same path.
   */
  public static File createVideoFile(File directory, String ext)
  {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    String ts = sdf.format(new Date());
    return new File(directory, "VI" + ts + "." + ext);
  }

  /**
   * Case-insensitive check for the .jpg suffix only.
   */
  public static boolean isImage(File file)
  {
    return file.getName().toLowerCase().endsWith(".jpg");
  }

  /**
   * Uses the same extension-to-MIME rule that the gallery filter applies to files.
   */
  public static boolean isVideo(File file)
  {
    String name = file.getName();
    int pos = name.lastIndexOf('.');
    name = name.substring(pos + 1).toLowerCase();

    MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
    String mimeType = mimeTypeMap.getMimeTypeFromExtension(name);
    return mimeType != null && mimeType.startsWith("video/");
  }

  /**
   * Strips the last extension from files. Folders keep their full name, so a folder named a.b
   * stays a.b.
   */
  public static String getFileName(File file)
  {
    if (file.isDirectory())
    {
      return file.getName();
    }
    else
    {
      String name = file.getName();
      int pos = name.lastIndexOf('.');
      return pos < 0 ? name : name.substring(0, pos);
    }
  }

  /**
   * Returns the text after the last dot in the URI path, lowercased; without a dot the whole path
   * is returned.
   */
  public static String getExtension(Uri data)
  {
    String path = data.getPath();
    int pos = path.lastIndexOf('.');
    return path.substring(pos + 1).toLowerCase();
  }

  public static String getExtension(File data)
  {
    String path = data.getPath();
    int pos = path.lastIndexOf('.');
    return path.substring(pos + 1).toLowerCase();
  }

  /**
   * Starts a scan and returns; the default callbacks ignore the result.
   */
  public static void scanMediaFile(Context context, File file)
  {
    FileUtil.MediaScannerWrapper mediaScannerWrapper = new FileUtil.MediaScannerWrapper(context, file.getPath(), null);
    mediaScannerWrapper.scan();
  }
}
