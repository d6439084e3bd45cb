package com.brivenor.gallery;

import java.util.Comparator;

/**
 * Simple comparator that forces to show folder first then file and sort items by name from both: files and folders
 */
public class GalleryItemFileNameComparator implements Comparator<GalleryItem> {
    @Override
    public int compare(GalleryItem galleryViewItem1, GalleryItem galleryViewItem2) {
        // Folders come before files, and names inside each group are compared case-insensitively.
        // isDirectory queries the filesystem on every comparison.
        if (galleryViewItem1.file.isDirectory()) {
            if (galleryViewItem2.file.isDirectory()) {
                return galleryViewItem1.file.getName()
                        .compareToIgnoreCase(galleryViewItem2.file.getName());
            } else {
                return -1;
            }
        } else if (galleryViewItem2.file.isDirectory()) {
            return 1;
        } else {
            return galleryViewItem1.file.getName()
                    .compareToIgnoreCase(galleryViewItem2.file.getName());
        }
    }
}
