/*
 * Progress display with percent updates, text updates and dismissal.
 */
package com.brivenor.image.view;

public interface IProgressBar {
    public void updateProgress(int progressPercent);

    public void dismiss();

    public void updateText(String string);
}
