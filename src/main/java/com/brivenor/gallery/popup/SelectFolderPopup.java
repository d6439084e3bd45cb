/*
 * Provides an embeddable folder picker: a breadcrumb row of links from the storage root to the
 * current folder, a list of its subfolders, a confirm button that passes the current folder to an
 * OnSelect callback, and an inline panel for creating a folder. The constructor inflates and wires
 * the layout once; setFolder must then be called to fill the breadcrumb and list. Every move,
 * whether by breadcrumb link, list row or folder creation, goes back through setFolder. Subclasses
 * supply onCancel, which the cancel button calls.
 */
package com.brivenor.gallery.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.brivenor.Configuration;
import com.brivenor.FileUtil;
import com.brivenor.FlowLayout;
import com.brivenor.ListAdapter;
import com.brivenor.ListPopupItem;
import com.brivenor.R;
import com.brivenor.UiUtil;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public abstract class SelectFolderPopup implements InlinePopup {

	public interface OnSelect {
		public void onSelect(SelectFolderPopup popup, File path);
	}

	private LayoutInflater inflator;
	private Configuration conf;
	private View view;
	private TextView titleTextView;
	private FlowLayout folderPathLayout;
	private ListView listView;
	/**
	 * Assigned at the start of setFolder, before its tree walk, so it changes even when the walk
	 * fails; null until setFolder is first called.
	 */
	private File currentlySelectedFolder;
	private Activity activity;

	public SelectFolderPopup(final Activity activity, View anchor, String title, String buttonName, final OnSelect onSelect) {
		super();
		this.activity = activity;
		this.conf = new Configuration(activity);
		inflator = (LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflator.inflate(R.layout.select_folder_popup, null);
		titleTextView = (TextView) view.findViewById(R.id.caption);
		folderPathLayout = (FlowLayout) view.findViewById(R.id.pathLayout);
		listView = (ListView) view.findViewById(R.id.folders);
		listView.setSelector(R.drawable.gridview_selected);
		Button button = (Button) view.findViewById(R.id.button);
		button.setText(buttonName);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes whatever folder is current at click time, which is null if setFolder was
				// never called.
				onSelect.onSelect(SelectFolderPopup.this, currentlySelectedFolder);
			}
		});
		Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancel();
			}
		});
		final View createNewFolderDialog = view.findViewById(R.id.createNewFolderDialog);
		ImageButton newFolder = (ImageButton) view.findViewById(R.id.newFolderButton);
		newFolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The new-folder button toggles the inline creation panel between shown and gone.
				if (createNewFolderDialog.isShown()) {
					createNewFolderDialog.setVisibility(View.GONE);
				} else {
					createNewFolderDialog.setVisibility(View.VISIBLE);
				}
			}
		});
		final EditText folderNameEditText = (EditText) view.findViewById(R.id.createNewFolderDialogFolderName);
		Button createFolderButton = (Button) view.findViewById(R.id.createFolder);
		createFolderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The typed name is resolved against the current folder.
				File dir = new File(currentlySelectedFolder, folderNameEditText.getText().toString());
				if (dir.exists()) {
					UiUtil.okAlertDialog(SelectFolderPopup.this.activity, SelectFolderPopup.this.activity.getString(R.string.folder_already_exists));
				} else {
					// mkdirs also creates intermediate folders when the name holds separators. When it
					// fails, the view stays in the current folder.
					if (!dir.mkdirs()) {
						UiUtil.okAlertDialog(SelectFolderPopup.this.activity, SelectFolderPopup.this.activity.getString(R.string.cant_create_folder));
						return;
					}
					// The panel hides and the view moves into the new folder only after mkdirs
					// succeeds.
					createNewFolderDialog.setVisibility(View.GONE);
					setFolder(dir);
				}
			}
		});
		Button cancelCreateFolderButton = (Button) view.findViewById(R.id.cancelCreateFolder);
		cancelCreateFolderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createNewFolderDialog.setVisibility(View.GONE);
			}
		});
		setContentView(view);
		this.titleTextView.setText(title);
	}

	private void setContentView(View view) {
		this.view = view;
	}

	@Override
	public View getContentView() {
		return view;
	}

	/**
	 * Breadcrumb separator text, not clickable.
	 */
	private View createText(String text) {
		View view = inflator.inflate(R.layout.select_folder_text, null);
		TextView titleTextView = (TextView) view.findViewById(R.id.text);
		titleTextView.setText(text);
		return view;
	}

	/**
	 * Clickable, underlined breadcrumb segment; the listener sits on the inner text view, not on
	 * the inflated row.
	 */
	private View createLink(String text, final View.OnClickListener onClickListener) {
		View view = inflator.inflate(R.layout.select_folder_link, null);
		TextView titleTextView = (TextView) view.findViewById(R.id.text);
		titleTextView.setText(text);
		titleTextView.setOnClickListener(onClickListener);
		titleTextView.setPaintFlags(titleTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		return view;
	}

	/**
	 * Rebuilds the breadcrumb from a chain ordered outermost first. The first link is labelled by
	 * whether that folder has a parent, and each later entry adds a "/" separator then a link
	 * named after the folder. For example [/sdcard, /sdcard/DCIM, /sdcard/DCIM/Camera] gives
	 * SDCard / DCIM / Camera, each link reopening its folder.
	 */
	private void setFolder(final List<File> folders) {
		folderPathLayout.removeAllViews();
		// An empty chain throws here, and the catch in setFolder(File) absorbs it.
		final File root = folders.get(0);
		folderPathLayout.addView(createLink(root.getParentFile() == null ? "Root" : "SDCard", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setFolder(root);
			}
		}));
		for (int i = 1; i < folders.size(); i++) {
			final File file = folders.get(i);
			folderPathLayout.addView(createText("/"));
			folderPathLayout.addView(createLink(file.getName(), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setFolder(file);
				}
			}));
		}
	}

	/**
	 * Walks up from folder collecting each ancestor until reaching rootFolder's parent, so the
	 * chain begins at rootFolder: with rootFolder /sdcard and folder /sdcard/DCIM it gives
	 * [/sdcard, /sdcard/DCIM]. It then lists the entries accepted by the gallery folder filter as
	 * rows that open that entry.
	 */
	public void setFolder(File folder) {
		this.currentlySelectedFolder = folder;
		try {
			LinkedList<File> folders = new LinkedList<File>();
			File rootFolder = FileUtil.rootFolder(conf);
			File current = folder;
			while (true) {
				// A rootFolder without a parent ends the walk at null. Otherwise, if folder is not
				// under rootFolder, current ends up null and the exception is caught below, leaving
				// the breadcrumb and list unchanged.
				if (Objects.equals(current, rootFolder.getParentFile())) {
					break;
				}
				// Prepending keeps the chain ordered from outermost to innermost.
				folders.add(0, current);
				current = current.getParentFile();
			}
			setFolder(folders);
			final LinkedList<ListPopupItem> items = new LinkedList<ListPopupItem>();
			// listFiles returns null when the path is not a readable directory; the loop then
			// throws after the breadcrumb has already been rebuilt, leaving the previous list in
			// place.
			for (final File file : folder.listFiles(FileUtil.createGalleryFileFolderFilter(true))) {
				items.add(new ListPopupItem(file.getName(), R.drawable.collections_collection) {
					@Override
					public void onClick(View view) {
						setFolder(file);
					}
				});
			}
			// A new click listener is set on each call so clicked positions index this call's
			// items list.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					items.get(position).onClick(view);
				}
			});
			ListAdapter adapter = new ListAdapter(activity, items);
			listView.setAdapter(adapter);
		} catch (Exception e) {
			// Failures are only printed; currentlySelectedFolder keeps the newly assigned folder.
			e.printStackTrace();
		}
	}
}
