/*
 * Shows the progress of a file copy or move in a dialog and acts as the listener that the copy
 * routine calls back. onStart fills in the count and total size, onProgress and onNewFile update
 * the bar and the current file name, and onComplete dismisses the dialog. When a destination
 * already exists or a copy fails, the dialog's panel is replaced with a question and two buttons.
 * Each button clears the panel and then passes the choice to the listener the caller supplied,
 * with null and 0 as its arguments.
 */
package com.brivenor.gallery.popup;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivenor.AbstractDialog;
import com.brivenor.FileUtil;
import com.brivenor.R;
import com.brivenor.UiUtil;

import java.io.File;
import java.io.FileNotFoundException;

public class FileCopyProgressPopup  extends AbstractDialog implements FileUtil.FileCopyListener
{

	private Activity activity;

	private TextView info;

	private ProgressBar progressBar;

	private TextView currentStatus;
	
	private LinearLayout dialogPanel;

	/**
	 * copyMove true titles the dialog as copying and false as moving; the dialog field and dismiss
	 * come from the base class.
	 */
	public FileCopyProgressPopup(Activity activity, View anchor, boolean copyMove)
	{
		super(activity, anchor);

		this.activity = activity;

		View view = activity.getLayoutInflater().inflate(R.layout.file_copy_progress_popup, null);
		setContentView(view);

		info = (TextView)view.findViewById(R.id.info);

		progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
		
		currentStatus = (TextView)view.findViewById(R.id.currentStatus);
		
		dialogPanel = (LinearLayout)view.findViewById(R.id.dialogPanel);

		if(copyMove)
			dialog.setTitle("Copying files...");
		else
			dialog.setTitle("Move files...");
	}

    /**
     * The popup counts as active for as long as its underlying dialog is on screen.
     */
    @Override
    public boolean isActive()
    {
        return dialog.isShowing();
    }

	/**
	 * Finished files need no display change here; the display follows onProgress and onNewFile
	 * instead.
	 */
	@Override
	public void onFileCopied(File fileToCopy, File outputFile)
	{
	}

	@Override
	public void onStart(int countOfFilesAndFolders, long size)
	{
		// The file and folder count and the formatted total size fill the copy_files_info string
		// resource.
		info.setText(activity.getString(R.string.copy_files_info, countOfFilesAndFolders, UiUtil.humanReadableByteCount(size, true)));
	}

	@Override
	public void onProgress(int percent)
	{
		// percent is passed to the bar as it is, against the bar's maximum, which is 100 for a
		// ProgressBar unless the layout sets another.
		progressBar.setProgress(percent);
	}

	@Override
	public void onNewFile(File fileToCopy)
	{
		currentStatus.setText(fileToCopy.getName());
	}

	@Override
	public void onDestinationFileAlreadyExists(File file, File destinationFile, final DialogInterface.OnClickListener overwriteListener, final DialogInterface.OnClickListener skipListener)
	{
		// Clearing first keeps a single question in the panel, even if an earlier one is still
		// showing.
		dialogPanel.removeAllViews();
		
		View view = activity.getLayoutInflater().inflate(R.layout.file_copy_progress_overwrite, null);
		
		TextView info = (TextView)view.findViewById(R.id.overwriteInfo);
		Button overwrite = (Button)view.findViewById(R.id.overwriteButton);
		Button skip = (Button)view.findViewById(R.id.skipButton);
		
		// The message says whether the existing destination is a directory or a file, followed by
		// its name and a question mark.
		info.setText(activity.getString(R.string.destination_already_exists, (destinationFile.isDirectory()?activity.getString(R.string.directory):activity.getString(R.string.file)))+" "+destinationFile.getName()+"?");
		
		overwrite.setOnClickListener(new View.OnClickListener()
		{
            @Override
            public void onClick(View v)
            {
                // The panel is cleared before the caller's listener runs, so the buttons are gone
                // once the choice is made.
                dialogPanel.removeAllViews();
                // There is no DialogInterface here, so the caller's listener receives null and 0
                // for its dialog and which arguments.
                overwriteListener.onClick(null, 0);
            }
		});

		skip.setOnClickListener(new View.OnClickListener()
		{
            @Override
            public void onClick(View v)
            {
                dialogPanel.removeAllViews();
                skipListener.onClick(null, 0);
            }
		});

		dialogPanel.addView(view);
	}

	@Override
	public void onComplete(boolean success)
	{
		// The dialog is dismissed whether or not the copy succeeded; success is not shown.
		dismiss();
	}

	@Override
	public void onFileCopyError(File fileToCopy, File destination, Exception e,
							    final DialogInterface.OnClickListener continueListener, final DialogInterface.OnClickListener cancelListener)
	{
		
		dialogPanel.removeAllViews();
		
		View view = activity.getLayoutInflater().inflate(R.layout.file_copy_progress_error, null);
		
		TextView info = (TextView)view.findViewById(R.id.errorInfo);
		Button continueButton = (Button)view.findViewById(R.id.continueButton);
		Button cancelButton = (Button)view.findViewById(R.id.cancelButton);
		
		// A missing source file gets its own message naming that file; any other exception shows
		// its message text.
		if(e instanceof FileNotFoundException)
			info.setText(activity.getString(R.string.file_not_found_continue, fileToCopy.getName()));
		else
			info.setText(activity.getString(R.string.error_while_copying_files_continue, e.getMessage()));
		
		continueButton.setOnClickListener(new View.OnClickListener()
		{
            @Override
            public void onClick(View v)
            {
                dialogPanel.removeAllViews();
                // As with overwrite and skip, the panel is cleared before the caller decides
                // whether copying continues.
                continueListener.onClick(null, 0);
            }
		});

		cancelButton.setOnClickListener(new View.OnClickListener()
		{
            @Override
            public void onClick(View v)
            {
                dialogPanel.removeAllViews();
                cancelListener.onClick(null, 0);
            }
		});

		dialogPanel.addView(view);
	}
}
