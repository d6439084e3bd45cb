/*
 * Drives an inline save-as panel: show puts the file's base name in the name field, points the
 * folder browser at the file's parent and pins the screen orientation until onCancel restores it.
 * setFolder is the only place the browsed folder changes. It rebuilds both the breadcrumb path and
 * the subfolder list, and every breadcrumb link and list entry calls setFolder again. The save
 * button builds a .jpg file in the browsed folder and hands it to the subclass's doSave. It asks
 * before replacing an existing file, and the panel closes afterwards.
 */
package com.brivenor.image.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivenor.FileUtil;
import com.brivenor.FlowLayout;
import com.brivenor.ListAdapter;
import com.brivenor.ListPopupItem;
import com.brivenor.R;
import com.brivenor.UiUtil;
import com.brivenor.gallery.popup.InlinePopup;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public abstract class ViewPhotoSaveAsNewFilePopup implements InlinePopup {

	private Activity activity;
	private View createNewFileDialog;
	private EditText saveAsNewFileNameEditText;
	private FlowLayout folderPathLayout;
	/**
	 * Set only by setFolder, which show calls first; onCreateFile saves into this folder.
	 */
	private File saveAsNewFileCurrentFolder;
	private ListView listView;

	/**
	 * Requested orientation from before show, put back by onCancel.
	 */
	private int orientation;

	/**
	 * Views are looked up in the activity, so its layout must already contain createNewFileDialog;
	 * the buttons are wired once here.
	 */
	public ViewPhotoSaveAsNewFilePopup(Activity activity) {
		this.activity = activity;
		createNewFileDialog = activity.findViewById(R.id.createNewFileDialog);
		saveAsNewFileNameEditText = (EditText) createNewFileDialog.findViewById(R.id.createNewFileDialogFilenameEditText);

		Button saveButton = (Button) createNewFileDialog.findViewById(R.id.createNewFileDialogSaveButton);
		saveButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onCreateFile();
			}

		});

		Button closeButton = (Button) createNewFileDialog.findViewById(R.id.createNewFileDialogCloseButton);
		closeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onCancel();
			}

		});

		folderPathLayout = (FlowLayout) createNewFileDialog.findViewById(R.id.createNewFileDialogPathFlowLayout);
		listView = (ListView) createNewFileDialog.findViewById(R.id.createNewFileDialogFoldersListView);
	}

	public void show(final File initialFile) {
		setFolder(initialFile.getParentFile());

		final String currentFileName = initialFile.getName();
		final int indexOfDot = currentFileName.lastIndexOf(".");
		// Only the last extension is stripped, so "a.b.jpg" becomes "a.b"; a name without a dot is kept.
		final String name = indexOfDot < 0 ? currentFileName : currentFileName.substring(0, indexOfDot);
		saveAsNewFileNameEditText.setText(name);

		orientation = activity.getRequestedOrientation();
		activity.setRequestedOrientation(UiUtil.getCurrentOrientation(activity));

		createNewFileDialog.getLayoutParams().width =
				UiUtil.popupWidth(activity);

		createNewFileDialog.setVisibility(View.VISIBLE);
	}

	@Override
	public void onCancel() {
		createNewFileDialog.setVisibility(View.GONE);
		activity.setRequestedOrientation(orientation);
	}

	@Override
	public View getContentView() {
		return createNewFileDialog;
	}

	/**
	 * Builds the breadcrumb with the outermost folder first. The first entry reads Root when it
	 * has no parent and SDCard otherwise, and each later entry adds "/" and a link named after
	 * that folder. For [/a/b, /a/b/c] this shows SDCard / c, and tapping SDCard calls
	 * setFolder(/a/b). The list must not be empty.
	 */
	private void setCurrentFolderPath(List<File> folders) {
		folderPathLayout.removeAllViews();
		final File root = folders.get(0);
		folderPathLayout.addView(
				createLink(root.getParentFile() == null ? "Root" : "SDCard", new OnClickListener() {
					@Override
					public void onClick(View v) {
						setFolder(root);
					}
				}));

		for (int i = 1; i < folders.size(); i++) {
			final File file = folders.get(i);
			folderPathLayout.addView(createText("/"));
			folderPathLayout.addView(createLink(file.getName(), new OnClickListener() {
				@Override
				public void onClick(View v) {
					setFolder(file);
				}
			}));
		}
	}

	private View createText(String text) {
		View textView = activity.getLayoutInflater().inflate(R.layout.select_folder_text, null);
		TextView titleTextView = (TextView) textView.findViewById(R.id.text);
		titleTextView.setText(text);
		return textView;
	}

	/**
	 * Underlines by adding to the text view's existing paint flags, and sets the listener on the
	 * inner text view rather than the inflated root.
	 */
	private View createLink(String text, OnClickListener onClickListener) {
		View linkView = activity.getLayoutInflater().inflate(R.layout.select_folder_link, null);
		TextView titleTextView = (TextView) linkView.findViewById(R.id.text);
		titleTextView.setText(text);
		titleTextView.setOnClickListener(onClickListener);
		titleTextView.setPaintFlags(titleTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		return linkView;
	}

	/**
	 * Walks up from file, prepending each folder, until it reaches the parent of rootFolder. With
	 * rootFolder /a/b and file /a/b/c/d, folders becomes [/a/b, /a/b/c, /a/b/c/d]. A rootFolder
	 * without a parent ends the walk at null.
	 */
	public void setFolder(final File file) {
		saveAsNewFileCurrentFolder = file;
		final File rootFolder = FileUtil.rootFolder(null);
		File current = file;
		LinkedList<File> folders = new LinkedList<File>();
		while (true) {
			if (Objects.equals(current, rootFolder.getParentFile())) {
				break;
			}
			// Prepending keeps the outermost folder at index 0, which setCurrentFolderPath turns
			// into the root link.
			folders.add(0, current);
			current = current.getParentFile();
		}

		setCurrentFolderPath(folders);

		// listFiles gives null for a folder that is gone or cannot be read: it lists no subfolders.
		final File[] folderFiles = file.listFiles(FileUtil.createGalleryFileFolderFilter(true));

		final List<ListPopupItem> items = new LinkedList<ListPopupItem>();
		for (final File childFile : folderFiles != null ? folderFiles : new File[0]) {
			items.add(new ListPopupItem(childFile.getName(), R.drawable.collections_collection) {
				@Override
				public void onClick(View view) {
					setFolder(childFile);
				}
			});
		}

		listView.setSelector(R.drawable.gridview_selected);
		// The listener indexes the same items list the adapter is built from, so a position maps
		// to its entry; both are replaced on every setFolder call.
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				items.get(position).onClick(view);
			}

		});

		listView.setAdapter(new ListAdapter(activity, items));
	}

	/**
	 * Always appends .jpg to the typed name, so "a.b" gives a.b.jpg and "x.jpg" gives x.jpg.jpg in
	 * the browsed folder. A new name saves and closes at once; an existing one waits for a yes/no
	 * answer, and no also just closes.
	 */
	public void onCreateFile() {
		final File newFile = new File(saveAsNewFileCurrentFolder,
				saveAsNewFileNameEditText.getText().toString() + ".jpg");
		if (!newFile.exists()) {
			doSave(newFile);
			onCancel();
		}
		else {
			UiUtil.yesNoAlertDialog(activity, activity.getString(R.string.file_already_exists_overwrite),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// On yes, the old file is deleted and an empty one created before
							// doSave; any exception is shown in an alert, and the panel closes
							// either way.
							try {
								newFile.delete();
								newFile.createNewFile();
								doSave(newFile);
							} catch (final Exception e) {
								UiUtil.okAlertDialog(activity, "Error: " + e.getMessage());
							}
							onCancel();
						}
					},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onCancel();
						}
					});
		}
	}

	/**
	 * Writes the image to file; on overwrite the file already exists, empty, when this is called.
	 */
	protected abstract void doSave(final File file);

}
