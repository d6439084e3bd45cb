package com.brivenor.gallery;

import android.graphics.Bitmap;

import java.io.File;

/**
 * Wraps file or folder information for each item in gallery
 */
public class GalleryItem {

	/**
	 * Compared with == against GalleryItem.type; the value 2 is not among these constants.
	 */
	public static final int TYPE_FOLDER = 0;
	public static final int TYPE_IMAGE = 1;
	public static final int TYPE_VIDEO = 3;

	/**
	 * Preview bitmap of the item
	 */
	public Bitmap imageBitmap;

	/**
	 * Drawable resource id used as preview
	 */
	public Integer imageResource;

	/**
	 * Type of this file/folder, see {@link #TYPE_FOLDER}, {@link #TYPE_IMAGE}, {@link #TYPE_VIDEO}
	 */
	public int type;

	/**
	 * Instance of {@link File} - folder/file
	 */
	public File file;

	/**
	 * Is selected flag
	 */
	public boolean selected = false;

	/**
	 * Passing null as the second argument will not compile, because it matches both constructors.
	 */
	public GalleryItem(int galleryViewType, Integer imageResource, File file) {
		this.imageResource = imageResource;
		this.type = galleryViewType;
		this.file = file;
	}

	/**
	 * imageResource stays null on this path.
	 */
	public GalleryItem(int galleryViewType, Bitmap thumbnail, File file) {
		this.type = galleryViewType;
		this.file = file;
		this.imageBitmap = thumbnail;
	}
}
