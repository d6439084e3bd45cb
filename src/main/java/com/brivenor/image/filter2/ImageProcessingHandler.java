/*
 * Callbacks a filter run uses: a progress bar, a pre-apply notice, and the result as a bitmap or a
 * file.
 */
package com.brivenor.image.filter2;

import android.graphics.Bitmap;

import com.brivenor.image.view.IProgressBar;

import java.io.File;

public interface ImageProcessingHandler {
    IProgressBar createProgressBar();
    void onBeforeApply();
    void complete(Bitmap bitmap);
    void complete(File file);
}
