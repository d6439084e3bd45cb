package com.brivenor.gallery.grid;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivenor.FileCache;
import com.brivenor.R;
import com.brivenor.UiUtil;
import com.brivenor.gallery.GalleryItem;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Gridview adapter to show gallery file system contents.<br>
 * <br>
 * Column number is reduced 3 times.
 * Shows the item file name and size.
 */
public class DetailsGridAdapter extends AbstractGridAdapter {
	
	/** Item view adapter. */
	public static class DetailsViewAdapter extends AbstractGridAdapter.ViewAdapter {
		
		public TextView sizeTextView;
	}

	/**
	 * Grid adapter with additional labels for file sizes.
	 * @param activity Calling activity.
	 * @param directoryFile Directory, which files are currently shown in the gridview.
	 * @param gridView Gridview, to show folder images and file previews and names.
	 * @param items Folder files.
	 * @param fileCache FileCache to cache the thumbnails.
	 * @param executorService ExecutorService to parallel generating of the thumbnail images.
	 * @param gridCellWidthDp Width of the grid cell in DPs.
	 */
	public DetailsGridAdapter(Activity activity, File directoryFile, GridView gridView, List<GalleryItem> items, FileCache fileCache, ExecutorService executorService, int gridCellWidthDp) {
		super(activity, gridView, fileCache, executorService, gridCellWidthDp);
		// Details cells take three base columns, for example round(5 / 3f) = 2. The image view
		// still uses the base columnWidth.
		gridView.setNumColumns(Math.round(numColumns / 3f));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View convertedView;
		DetailsViewAdapter viewHolder;
		if (convertView == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			convertedView = inflater.inflate(R.layout.gallery_details_item, null);
			viewHolder = new DetailsViewAdapter();
			viewHolder.captionTextView = (TextView) convertedView.findViewById(R.id.textViewFileName);
			viewHolder.sizeTextView = (TextView) convertedView.findViewById(R.id.textViewFileSize);
			viewHolder.imageView = (ImageView) convertedView.findViewById(R.id.image);
			// The image view is sized to columnWidth so the square thumbs, which are columnWidth
			// wide, are shown without scaling.
			viewHolder.imageView.getLayoutParams().width = columnWidth;
			viewHolder.imageView.getLayoutParams().height = columnWidth;
			convertedView.setTag(viewHolder);
		} else {
			convertedView = convertView;
			viewHolder = (DetailsViewAdapter) convertedView.getTag();
		}
		GalleryItem currentItem = items.get(position);
		// This must be set before asyncImageLoad, because the loader's UI-thread callback compares
		// against it to reject bitmaps for a previous item.
		viewHolder.galleryItem = currentItem;
		// Views are recycled, so the selection colour is reapplied on every bind.
		if (currentItem.selected) {
			makeItemLookSelected(convertedView, currentItem);
		} else {
			makeItemLookNotSelected(convertedView, currentItem);
		}
		viewHolder.captionTextView.setText(formatFileName(currentItem.file.getName()));
		// Only regular files show a size; for directories the label is hidden so no stale size
		// remains from a recycled view.
		if (currentItem.file.isFile()) {
			viewHolder.sizeTextView.setVisibility(View.VISIBLE);
			viewHolder.sizeTextView.setText(UiUtil.humanReadableByteCount(currentItem.file.length(), true));
		} else {
			viewHolder.sizeTextView.setVisibility(View.GONE);
		}
		asyncImageLoad(convertedView, viewHolder.imageView, currentItem, position);
		return convertedView;
	}
	
	/**
	 * Show the item caption in yellow.
	 * @param view View for the grid item.
	 * @param item Gallery item of this file.
	 */
	@Override
	public void makeItemLookSelected(View view, GalleryItem item) {
		TextView caption = (TextView) view.findViewById(R.id.textViewFileName);
		if (caption != null) caption.setTextColor(activity.getResources().getColor(R.color.yellow));
	}
	
	/**
	 * Show the item caption in white.
	 * @param view View for the grid item.
	 * @param item Gallery item of this file.
	 */
	@Override
	public void makeItemLookNotSelected(View view, GalleryItem item) {
		TextView caption = (TextView) view.findViewById(R.id.textViewFileName);
		if (caption != null) caption.setTextColor(activity.getResources().getColor(R.color.white));
	}
	
	/**
	 * Remove the ".jpg" part of the file name.
	 * @param fileName Original file name.
	 * @return File name without the ".jpg" part.
	 */
	public static String formatFileName(String fileName) {
		// This static method hides the base version, and getView calls this one. Names in the
		// details grid are therefore not cut to 12 characters.
		fileName = fileName.replace(".jpg", "");
		return fileName;
	}
}
