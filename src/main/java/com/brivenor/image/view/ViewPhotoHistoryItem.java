/*
 * Record of one image file. The constructor with a size marks the item temporary; the file-only
 * constructor leaves width and height at zero and temp false.
 */
package com.brivenor.image.view;

import java.io.File;

public class ViewPhotoHistoryItem {
    public File file;
    public int width;
    public int height;
    public boolean temp;

    public ViewPhotoHistoryItem(File file, int width, int height) {
        this.file = file;
        this.width = width;
        this.height = height;
        this.temp = true;
    }

    public ViewPhotoHistoryItem(File file) {
        this.file = file;
        this.temp = false;
    }
}
