package com.brivenor.gallery.grid;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivenor.FileCache;
import com.brivenor.FileUtil;
import com.brivenor.ImageUtil;
import com.brivenor.R;
import com.brivenor.UiUtil;
import com.brivenor.gallery.GalleryItem;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * Grid adapter base class for image processing and for code common to all grid views.<br>
 * <br>
 * Uses images preview from in-memory and file cache to reduce performance impact. <br>
 * File labels are cut to 12 characters. <br>
 */
public abstract class AbstractGridAdapter extends BaseAdapter {

	/** ImageView and TextView associated with the list item. */
	public static class ViewAdapter {

		public TextView captionTextView;
		public GalleryItem galleryItem;
		public ImageView imageView;
	}

	/** Items shown in the grid. */
	protected List<GalleryItem> items = new LinkedList<GalleryItem>();

	/** Asynchronous loaders for the thumb images, keyed by the view hash code. Used to cancel the previous loader when a view is reused. */
	private Map<Integer, Future<Void>> futures = Collections.synchronizedMap(new HashMap<Integer, Future<Void>>());

	/** Total size of thumb bitmaps allocated. */
	protected long thumbsAllocatedSize = 0;

	/** Maps image filenames to database ids for the faster loading. */
	private Map<File, Long> imageMediaIdMap = new HashMap<File, Long>();

	/** Maps video filenames to database ids for the faster loading. */
	private Map<File, Long> videoMediaIdMap = new HashMap<File, Long>();

	/** Scaled resource bitmaps, keyed by resource id. */
	private Map<Integer, Bitmap> thumbs = new TreeMap<Integer, Bitmap>();

	private Paint antiAliasPaint;

	/** Calling activity. */
	protected Activity activity;

	/** Gridview that displays the folder contents. */
	protected GridView gridView;

	/** File cache for the generated thumbs. */
	protected FileCache fileCache;

	/** Image processing thread pool. */
	protected ExecutorService executorService;

	/** Max allowed size for thumb bitmaps. */
	protected long thumbsAllocatedSizeMaximum;

	/** Metrics density, used for density independent calculations. */
	protected float metricsDensity;

	/** Radius used to generate images with rounded corners. */
	private int roundedCorners;

	/** Number of vertical columns used in this grid. */
	protected int numColumns;
	
	/** Grid column width. */
	protected int columnWidth;
	
	/** Grid column width in DPs. */
	protected int columnWidthDp;
	
	/** Column width computed along the display height. */
	private int oppositeColumnWidth;
	
	/** Size of the generated preview images for the video and image files. */
	private int previewImageSize;
	
	/** Default padding for images for the shadow and rounded corners to be rendered. */
	private int thumbOffset;
	
	/** Radius used to generate images with shadows. */
	private int shadowRadius;
	
	/** Static bitmap with a filled rounded rect to use as a source for the video and image thumbs. */
	private Bitmap roundedCornersBitmap;
	
	/** Static bitmap with a predefined shadow drawn over the thumbs. */
	private Bitmap shadowBitmap;
	
	/** Video file icon bitmap. */
	private Bitmap videoFileIcon;

	/**
	 * Initialize the grid adapter.
	 * @param activity Calling activity.
	 * @param gridView Gridview that displays the folder contents.
	 * @param fileCache Shared instance of file cache.
	 * @param executorService Shared instance of the image processing thread pool.
	 * @param gridCellWidthDp Width of the vertical grid column in DPs. Display width will be divided by this number and rounded to get the number of columns.
	 */
	public AbstractGridAdapter(Activity activity, GridView gridView, FileCache fileCache, ExecutorService executorService, int gridCellWidthDp) {
		super();
		this.activity = activity;
		this.gridView = gridView;
		this.fileCache = fileCache;
		this.executorService = executorService;
		// Half of the memory reported by ImageUtil is the budget for the finished thumbs kept on
		// gallery items. Thumbs produced after the budget is exceeded are shown but not retained.
		thumbsAllocatedSizeMaximum = Math.round(ImageUtil.getAvailableMemory() * 0.5);
		Log.d("GridAdapter", "Available for thumbs: " + UiUtil.humanReadableByteCount(thumbsAllocatedSizeMaximum, false));
		// Obtain the display metrics of the host activity.
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		metricsDensity = metrics.density;
		// The width is rounded to whole pixels but kept as a float, so the divisions below are
		// floating point. For example, 100dp at density 1.5 gives 150px.
		float gridCellWidthPx = (int) (gridCellWidthDp * metricsDensity + 0.5f);
		int areaWidth = metrics.widthPixels;
		int areaHeight = metrics.heightPixels;
		roundedCorners = Math.round(4 * metrics.density);
		// Calculate the column width from the display size.
		numColumns = Math.round(areaWidth / gridCellWidthPx);
		// This is integer division, so floor has no effect. For example, 720 / 5 = 144px, and the
		// remainder is dropped.
		columnWidth = (int) Math.floor(areaWidth / numColumns);
		columnWidthDp = Math.round(columnWidth / metrics.density);
		// This is the same cell computation along the height, so previews also fit the grid after
		// rotation. For example, 1280 / round(8.53) = 1280 / 9 = 142px.
		oppositeColumnWidth = (int) Math.floor(areaHeight / Math.round(areaHeight / gridCellWidthPx));
		// Generated images should be a bit bigger then the real image to fill the background when cropping.
		previewImageSize = Math.max(columnWidth, oppositeColumnWidth);
		// Padding on every side of the thumb leaves room for the shadow. At density 1.5 it is
		// round(5.25) = 5px, so the inner image area is 144 - 10 = 134px.
		thumbOffset = Math.round(3.5f * metricsDensity);
		shadowRadius = Math.round(3.5f * metrics.density);
		RectF shadowRect = new RectF(thumbOffset, thumbOffset, columnWidth - thumbOffset, columnWidth - thumbOffset);
		// This is an opaque rounded-rect mask the size of the inner image area.
		// createSquareThumbWithRoundedCorners draws each photo through it with SRC_IN.
		roundedCornersBitmap = Bitmap.createBitmap(columnWidth - thumbOffset * 2, columnWidth - thumbOffset * 2, Bitmap.Config.ARGB_8888);
		Canvas roundedCornersBitmapCanvas = new Canvas(roundedCornersBitmap);
		roundedCornersBitmapCanvas.drawARGB(0, 0, 0, 0);
		RectF roundedRect = new RectF(0, 0, columnWidth - thumbOffset * 2, columnWidth - thumbOffset * 2);
		Paint roundedCornersPaint = new Paint();
		roundedCornersPaint.setAntiAlias(true);
		// Color does not matter, it defines only the shape opacity.
		roundedCornersPaint.setColor(0xff000000);
		roundedCornersBitmapCanvas.drawRoundRect(roundedRect, roundedCorners, roundedCorners, roundedCornersPaint);
		// Shadow bitmap
		shadowBitmap = Bitmap.createBitmap(columnWidth, columnWidth, Bitmap.Config.ARGB_8888);
		Canvas shadowCanvas = new Canvas(shadowBitmap);
		shadowCanvas.drawARGB(0, 0, 0, 0);
		Paint shadowPaint = new Paint();
		shadowPaint.setAntiAlias(true);
		// The shadow is offset 1px right and down, so it shows mainly on the lower-right edge.
		shadowPaint.setShadowLayer(shadowRadius, 1, 1, 0xff000000);
		shadowCanvas.drawRoundRect(shadowRect, roundedCorners, roundedCorners, shadowPaint);
		Paint clearPaint = new Paint();
		clearPaint.setAntiAlias(true);
		clearPaint.setAlpha(0);
		// DST_IN with alpha 0 erases the destination wherever the rect is drawn. Only the shadow
		// outside the rounded rect survives, so laying this bitmap over a thumb does not darken
		// the image itself.
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		shadowCanvas.drawRoundRect(shadowRect, roundedCorners, roundedCorners, clearPaint);
		// Icon for video files
		videoFileIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.file_icon_video);
		antiAliasPaint = new Paint();
		antiAliasPaint.setAntiAlias(true);
	}

	/**
	 * Set items, shown in the gridview.
	 * @param currentDirectory Directory whose media ids are looked up.
	 * @param items List of GalleryItems to show.
	 */
	public void setItems(File currentDirectory, List<GalleryItem> items) {
		// The list is stored by reference, not copied. The media id maps are rebuilt from scratch
		// for the new directory.
		this.items = items;
		imageMediaIdMap.clear();
		videoMediaIdMap.clear();

		// Save images data into the mapping in a form "filename" --> "media_id"
		String[] imageProjection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
		// The LIKE pattern matches any path that contains the directory path, so files in
		// subfolders are returned too. Lookups are by the full File, so those extra rows only
		// enlarge the map.
		String selection = MediaStore.Images.Media.DATA + " like ? ";
		String selectOwnedthumbs[] = { "%" + currentDirectory.getPath() + "%" };
		Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageProjection, selection, selectOwnedthumbs, null);
		// A null cursor leaves the map empty. Thumbs then come from the file cache or from
		// decoding the file itself.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
				File file = new File(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
				imageMediaIdMap.put(file, id);
			}
			cursor.close();
		}
		String[] videoProjection = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA };
		selection = MediaStore.Video.Media.DATA + " like ? ";
		String selectOwnedVideoThumbs[] = { "%" + currentDirectory.getPath() + "%" };
		cursor = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoProjection, selection, selectOwnedVideoThumbs, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
				File file = new File(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
				videoMediaIdMap.put(file, id);
			}
			cursor.close();
		}
	}
	
	/** Clear the allocated bitmaps data. */
	public void destroy() {
		// After this the adapter must not bind views, since the masks, shadow and icon are
		// recycled and set to null.
		roundedCornersBitmap.recycle();
		roundedCornersBitmap = null;
		shadowBitmap.recycle();
		shadowBitmap = null;
		videoFileIcon.recycle();
		videoFileIcon = null;
		// The shared placeholder bitmaps from getScaledResource are recycled here, because they
		// are never recycled per item.
		for (Bitmap bitmap : thumbs.values()) {
			bitmap.recycle();
		}
	}

	public List<GalleryItem> getItems() {
		return items;
	}
	
	/** {@inheritDoc} */
	@Override
	public int getCount() {
		return items.size();
	}

	/** {@inheritDoc} */
	@Override
	public Object getItem(int position) {
		// This always returns null; the items are reached through getItems().
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Set image for the item.
	 * @param view Item's view, whose tag holds the ViewAdapter.
	 * @param imageView Item's image view, where the processed or preset image is set.
	 * @param item Gallery item.
	 * @param position Item's position in the gridview.
	 */
	protected void asyncImageLoad(final View view, final ImageView imageView, final GalleryItem item, int position) {
		// The same view image can be changed quite often in the user interface so we should cancel previous thumb loading task
		Future<Void> previousFuture = futures.remove(view.hashCode());
		if (previousFuture != null) {
			previousFuture.cancel(false);
		}
		// A thumb kept from an earlier load is reused without starting a new task.
		if (item.imageBitmap != null) {
			imageView.setImageBitmap(item.imageBitmap);
		} else if (item.type == GalleryItem.TYPE_FOLDER) {
			// Folder
			imageView.setImageBitmap(item.imageBitmap = getFolderDrawable());
		} else if (item.type == GalleryItem.TYPE_IMAGE) {
			// Image file
			imageView.setImageBitmap(getScaledResource(item.imageResource));
			// submit throws RejectedExecutionException once the shared executor has been shut
			// down. The placeholder then stays in the cell.
			try {
				Future<Void> future = executorService.submit(new Callable<Void>() {
	
					@Override
					public Void call() throws Exception {
						try {
							Bitmap imageThumbBitmap = null;
							// The sources are tried in this order: the MediaStore thumbnail, then
							// the file cache, then decoding the file itself. Only a bitmap decoded
							// from the file is written to the cache.
							Long mediaId = imageMediaIdMap.get(item.file);
							if (mediaId != null) {
								imageThumbBitmap = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(), mediaId, MediaStore.Images.Thumbnails.MINI_KIND, null);
							}
							boolean saveCacheFile = false;
							if (imageThumbBitmap == null) {
								File cacheFile = fileCache.getCacheFile(item.file);
								if (cacheFile == null) {
									imageThumbBitmap = ImageUtil.loadSquareScaledImage(item.file, previewImageSize - thumbOffset * 2, Bitmap.Config.ARGB_8888);
									saveCacheFile = true;
								} else {
									imageThumbBitmap = ImageUtil.loadImageToBitmap(cacheFile, activity, Bitmap.Config.ARGB_8888);
								}
							}
							if (imageThumbBitmap != null) {
								final Bitmap imageThumbComplete = createSquareThumbWithRoundedCorners(imageThumbBitmap, false);
								activity.runOnUiThread(new Runnable() {
	
									@Override
									public void run() {
										// Image should be set to the ImageView created for this item - use the viewholder to check the ImageView
										if (((ViewAdapter) view.getTag()).galleryItem == item) {
											imageView.setImageBitmap(imageThumbComplete);
										}
									}
								});
								// For example, a 144px ARGB_8888 thumb adds 576 * 144 = 82,944
								// bytes. The counter is raised even when the thumb is not retained
								// and is never lowered here. Once it passes the limit, no later
								// thumb is kept on its item.
								thumbsAllocatedSize += imageThumbComplete.getRowBytes() * imageThumbComplete.getHeight();
								if (thumbsAllocatedSize < thumbsAllocatedSizeMaximum) {
									// Keep the thumb to show it immediately after scrolling
									item.imageBitmap = imageThumbComplete;
								}
								// The intermediate bitmap is written to the cache before it is
								// recycled on the next line. Swapping these two lines would cache
								// a recycled bitmap.
								if (saveCacheFile) fileCache.putCacheFile(item.file, imageThumbBitmap);
								imageThumbBitmap.recycle();
							}
						} catch (Exception e) {
							Log.e("AbstractGridAdapter", "Can't create thumb", e);
						}
						return null;
					}
				});
				// Remember created future for the GridView cell to cancel it.
				futures.put(view.hashCode(), future);
			} catch (RejectedExecutionException e) {
				Log.d("AbstractGridAdapter", "It's ok, activity is finished");
			}
		} else if (item.type == GalleryItem.TYPE_VIDEO) {
			// Video file
			imageView.setImageBitmap(getScaledResource(item.imageResource));
			try {
				Future<Void> future = executorService.submit(new Callable<Void>() {
	
					@Override
					public Void call() throws Exception {
						Bitmap imageThumbBitmap = null;
						try {
							Long mediaId = videoMediaIdMap.get(item.file);
							if (mediaId != null) {
								imageThumbBitmap = MediaStore.Video.Thumbnails.getThumbnail(activity.getContentResolver(), mediaId, MediaStore.Video.Thumbnails.MINI_KIND, null);
							}
							if (imageThumbBitmap == null) {
								// If no id was found in the map, FileUtil resolves one for the
								// file. If the thumbnail is still null, the placeholder stays.
								FileUtil.getContentIdFromFile(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, activity, item.file, new FileUtil.IdCallback() {
	
									@Override
									public void onIdCreated(Long id) {
										Bitmap imageThumbBitmap = MediaStore.Video.Thumbnails.getThumbnail(activity.getContentResolver(), id, MediaStore.Video.Thumbnails.MINI_KIND, null);
										if (imageThumbBitmap != null) continueVideoThumb(imageThumbBitmap);
									}
								});
							} else {
								continueVideoThumb(imageThumbBitmap);
							}
						} catch (Exception e) {
							Log.e("AbstractGridAdapter", "Can't create thumb", e);
						}
						return null;
					}
	
					private void continueVideoThumb(Bitmap imageThumbBitmap) {
						try {
							final Bitmap imageThumbComplete = createSquareThumbWithRoundedCorners(imageThumbBitmap, true);
							activity.runOnUiThread(new Runnable() {
	
								@Override
								public void run() {
									// Image should be set to the ImageView created for this item - use the viewholder to check the ImageView
									if (((ViewAdapter) view.getTag()).galleryItem == item) {
										imageView.setImageBitmap(imageThumbComplete);
									}
								}
							});
							thumbsAllocatedSize += imageThumbComplete.getRowBytes() * imageThumbComplete.getHeight();
							if (thumbsAllocatedSize < thumbsAllocatedSizeMaximum) {
								// Keep the thumb to show it immediately after scrolling
								item.imageBitmap = imageThumbComplete;
							}
							// Video thumbs are never written to the file cache, so they are
							// rebuilt on each load that lacks a retained bitmap.
							imageThumbBitmap.recycle();
						} catch (Exception e) {
							Log.e("AbstractGridAdapter", "Can't create thumb", e);
						}
					}
				});
				// Remember created future for the GridView cell to cancel it.
				futures.put(view.hashCode(), future);
			} catch (RejectedExecutionException e) {
				Log.d("AbstractGridAdapter", "It's ok, activity is finished");
			}
		} else {
			imageView.setImageBitmap(getScaledResource(item.imageResource));
		}
	}

	/**
	 * Create the final thumb image to display on screen.
	 * @param imageThumbBitmap Intermediate thumb.
	 * @param createVideoRibbon Draw the video file icon over the thumb bottom-left corner.
	 * @return Generated thumbnail.
	 */
	protected Bitmap createSquareThumbWithRoundedCorners(Bitmap imageThumbBitmap, boolean createVideoRibbon) {
		Rect imageSourceRect = ImageUtil.getSquareImageRect(imageThumbBitmap);
		Bitmap resultBitmap = Bitmap.createBitmap(columnWidth, columnWidth, Bitmap.Config.ARGB_8888);
		Canvas resultBitmapCanvas = new Canvas(resultBitmap);
		RectF rectF = new RectF(thumbOffset, thumbOffset, columnWidth - thumbOffset, columnWidth - thumbOffset);
		// The order matters. The mask is drawn first, SRC_IN then keeps the photo only where the
		// mask is opaque, and the shadow is drawn last so it lies over the edges.
		resultBitmapCanvas.drawBitmap(roundedCornersBitmap, thumbOffset, thumbOffset, antiAliasPaint);
		Paint overUntransparentPaint = new Paint();
		overUntransparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		resultBitmapCanvas.drawBitmap(imageThumbBitmap, imageSourceRect, rectF, overUntransparentPaint);
		resultBitmapCanvas.drawBitmap(shadowBitmap, 0, 0, antiAliasPaint);
		if (createVideoRibbon) {
			// The icon is placed 5dp from the left edge with its bottom flush with the cell
			// bottom.
			resultBitmapCanvas.drawBitmap(videoFileIcon, 5 * metricsDensity, columnWidth - videoFileIcon.getHeight(), antiAliasPaint);
		}
		return resultBitmap;
	}

	/**
	 * Pick the folder image best matching the column size.
	 * @return Folder image.
	 */
	private Bitmap getFolderDrawable() {
		Bitmap drawable = null;
		// The target is 60% of the inner area. For example, 134 * 0.6 = 80.4 rounds to 80, which
		// picks folder_pict_80. Widths below 55 or at 255 and above fall back to the scaled
		// generic folder image.
		int drawableDesiredWidth = Math.round((columnWidth - thumbOffset * 2) * 0.6f);
		if (drawableDesiredWidth < 55) {
			drawable = getScaledResource(R.drawable.folder_pict);
		} else if (drawableDesiredWidth < 65) {
			drawable = BitmapFactory.decodeResource(activity.getResources(), R.drawable.folder_pict_60);
		} else if (drawableDesiredWidth < 75) {
			drawable = BitmapFactory.decodeResource(activity.getResources(), R.drawable.folder_pict_71);
		} else if (drawableDesiredWidth < 85) {
			drawable = BitmapFactory.decodeResource(activity.getResources(), R.drawable.folder_pict_80);
		} else if (drawableDesiredWidth < 95) {
			drawable = BitmapFactory.decodeResource(activity.getResources(), R.drawable.folder_pict_90);
		} else if (drawableDesiredWidth < 105) {
			drawable = BitmapFactory.decodeResource(activity.getResources(), R.drawable.folder_pict_100);
		} else if (drawableDesiredWidth < 115) {
			drawable = BitmapFactory.decodeResource(activity.getResources(), R.drawable.folder_pict_110);
		} else if (drawableDesiredWidth < 125) {
			drawable = BitmapFactory.decodeResource(activity.getResources(), R.drawable.folder_pict_120);
		} else if (drawableDesiredWidth < 135) {
			drawable = BitmapFactory.decodeResource(activity.getResources(), R.drawable.folder_pict_131);
		} else if (drawableDesiredWidth < 145) {
			drawable = BitmapFactory.decodeResource(activity.getResources(), R.drawable.folder_pict_139);
		} else if (drawableDesiredWidth < 155) {
			drawable = BitmapFactory.decodeResource(activity.getResources(), R.drawable.folder_pict_149);
		} else if (drawableDesiredWidth < 165) {
			drawable = BitmapFactory.decodeResource(activity.getResources(), R.drawable.folder_pict_161);
		} else if (drawableDesiredWidth < 175) {
			drawable = BitmapFactory.decodeResource(activity.getResources(), R.drawable.folder_pict_171);
		} else if (drawableDesiredWidth < 185) {
			drawable = BitmapFactory.decodeResource(activity.getResources(), R.drawable.folder_pict_179);
		} else if (drawableDesiredWidth < 195) {
			drawable = BitmapFactory.decodeResource(activity.getResources(), R.drawable.folder_pict_190);
		} else if (drawableDesiredWidth < 205) {
			drawable = BitmapFactory.decodeResource(activity.getResources(), R.drawable.folder_pict_201);
		} else if (drawableDesiredWidth < 215) {
			drawable = BitmapFactory.decodeResource(activity.getResources(), R.drawable.folder_pict_209);
		} else if (drawableDesiredWidth < 225) {
			drawable = BitmapFactory.decodeResource(activity.getResources(), R.drawable.folder_pict_220);
		} else if (drawableDesiredWidth < 235) {
			drawable = BitmapFactory.decodeResource(activity.getResources(), R.drawable.folder_pict_231);
		} else if (drawableDesiredWidth < 245) {
			drawable = BitmapFactory.decodeResource(activity.getResources(), R.drawable.folder_pict_240);
		} else if (drawableDesiredWidth < 255) {
			drawable = BitmapFactory.decodeResource(activity.getResources(), R.drawable.folder_pict_250);
		} else {
			drawable = getScaledResource(R.drawable.folder_pict);
		}
		return drawable;
	}

	/**
	 * Get cached image of a predefined size. To avoid the memory leak. 
	 * @param drawableResourceId Resource to load.
	 * @return Resized variant of the image.
	 */
	private Bitmap getScaledResource(Integer drawableResourceId) {
		// One bitmap per resource id is shared by every item that shows it, so callers must not
		// recycle it.
		Bitmap bitmap = thumbs.get(drawableResourceId);
		if (bitmap == null) {
			bitmap = scaleResource(drawableResourceId);
			thumbs.put(drawableResourceId, bitmap);
		}
		return bitmap;
	}
	
	/**
	 * Scale resource to a cached bitmap to avoid out of memory.
	 * @param drawableResourceId Resource to load.
	 * @return Resized variant of the image.
	 */
	private Bitmap scaleResource(Integer drawableResourceId) {
		Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), drawableResourceId);
		// The target is 80% of the inner area, for example round(134 * 0.8) = 107px. Resources
		// smaller than this are returned at their own size, never enlarged.
		int newSize = Math.round((columnWidth - thumbOffset * 2) * 0.8f);
		if (newSize < bitmap.getWidth()) {
			Bitmap scaledBitmap = ImageUtil.cropAndScaleBitmap(bitmap, null, newSize, newSize);
			// The full-size decode is freed once the scaled copy exists.
			bitmap.recycle();
			return scaledBitmap;
		}
		return bitmap;
	}

	/**
	 * Remove the ".jpg" part and cut the file name to 12 characters.
	 * @param fileName Original file name.
	 * @return Name of the file cut to the predefined length.
	 */
	public static String formatFileName(String fileName) {
		// Every ".jpg" occurrence is removed, case-sensitively, so ".JPG" is kept. For example,
		// "holiday_beach_sunset.jpg" becomes "holiday_beac...", which is 15 characters.
		fileName = fileName.replace(".jpg", "");
		if (fileName.length() > 12) {
			return fileName.substring(0, 12) + "...";
		}
		return fileName;
	}

	/**
	 * Make the grid item look selected.
	 * @param view View for the grid item.
	 * @param item Gallery item of this file.
	 */
	public abstract void makeItemLookSelected(View view, GalleryItem item);

	/**
	 * Make the grid item look not selected.
	 * @param view View for the grid item.
	 * @param item Gallery item of this file.
	 */
	public abstract void makeItemLookNotSelected(View view, GalleryItem item);
}
