/*
 * Builds the action menu shown for one gallery item, titled with the item's file name. The
 * constructor assembles a list of entries and passes it to createListItems; which entries appear
 * depends on the item's type, the pick flag and the configured image size limit. Clicks hand off
 * to the GalleryActivity to open, select or refresh, or to UiUtil dialogs to move, copy and
 * delete, while rename uses an inline panel from the activity's own layout. textView is set only
 * in createTitle, which runs from onCreate, yet the constructor writes to it straight after super.
 */
package com.brivenor.gallery.popup;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivenor.AbstractListPopup;
import com.brivenor.FileUtil;
import com.brivenor.ListPopupItem;
import com.brivenor.R;
import com.brivenor.UiUtil;
import com.brivenor.control.ExportMenuItemsPart;
import com.brivenor.gallery.GalleryActivity;
import com.brivenor.gallery.GalleryItem;
import com.brivenor.image.view.PopupMenu;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class GalleryItemActionsPopupMenu extends AbstractListPopup
{
	private GalleryActivity activity;

	/**
	 * Caption.
	 */
	private TextView textView;

	/**
	 * pickImageOption adds an entry that returns the item to the app that started the activity;
	 * that entry appears only for images and videos.
	 */
	public GalleryItemActionsPopupMenu(final GalleryActivity activity, final GalleryItem item, final View anchor, boolean pickImageOption)
	{
		super(activity, anchor, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		this.activity = activity;

		// This line relies on the base constructor having already run onCreate; giving textView a
		// field initializer would reset it to null after super returns.
		textView.setText(item.file.getName());

		// Entries appear in the menu in the order they are added to this list.
		final List<ListPopupItem> items = new LinkedList<ListPopupItem>();


		// item type 1 is an image, 3 is a video
		if( (item.type == GalleryItem.TYPE_IMAGE || item.type == GalleryItem.TYPE_VIDEO) && pickImageOption)                             // add pick button if the caller asked to pick an item
			items.add(new ListPopupItem(activity.getString(R.string.use_this_image_in_previous_app), R.drawable.back_button)
			{

				@Override
				public void onClick(View view)
				{
					try
					{
						// An image is returned as a content URI from the MediaStore images table,
						// built through a callback; the result is set and the activity is finished
						// only inside that callback.
						if(item.type == GalleryItem.TYPE_IMAGE)
							FileUtil.getContentUriFromFile(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, activity, item.file, new FileUtil.UriCallback()
							{
                                @Override
                                public void onUriCreated(Uri newUri)
                                {
                                    Log.d("GalleryItemActionsPopupMenu", "Return this image: "+newUri.toString());

                                    Intent result = new Intent(Intent.ACTION_PICK, newUri);
                                    activity.setResult(Activity.RESULT_OK, result);
                                    activity.finish();
                                }
							});
						else if(item.type == GalleryItem.TYPE_VIDEO)
						{
							// A video is returned as a plain file URI, with no MediaStore lookup.
							Uri newUri = Uri.fromFile(item.file);

							Log.d("GalleryItemActionsPopupMenu", "Return this video: "+newUri.toString());

							Intent result = new Intent(Intent.ACTION_PICK, newUri);
							activity.setResult(Activity.RESULT_OK, result);
							activity.finish();
						}
					}
					catch(Exception e)
					{
						// An exception while building the result leaves the activity open and
						// shows an alert instead.
						Log.d("GalleryItemActionsPopupMenu", "Can't return selected image", e);
						UiUtil.okAlertDialog(activity, "Can't return selected image");
					}

				}
			});




		if(item.type == GalleryItem.TYPE_IMAGE)
		{
			// The limit is read from configuration as a string and defaults to 1200 when unset; a
			// non-numeric value would make parseInt throw NumberFormatException while the menu is
			// being built.
			int imageSizeLimitPx = Integer.parseInt(activity.getConf().getConfiguration("EDITOR_DEFAULT_IMAGE_SIZE_LIMIT", "1200"));

			// A nonzero limit offers both a limited open and an unlimited open; 0 leaves a single
			// entry, labelled as unlimited by default, that still goes through itemClick.
			if(imageSizeLimitPx != 0)
			{
				items.add(new ListPopupItem(activity.getString(R.string.open), R.drawable.collections_view_as_list)
				{

					@Override
					public void onClick(View view)
					{
						activity.itemClick(item);
					}
				});

				items.add(new ListPopupItem(activity.getString(R.string.open_without_size_limit), R.drawable.collections_view_as_list)
				{

					@Override
					public void onClick(View view)
					{
						activity.itemClickUnlimited(item);
					}
				});
			}
			else
				items.add(new ListPopupItem(activity.getString(R.string.open_unlimited_size_by_default), R.drawable.collections_view_as_list)
				{

					@Override
					public void onClick(View view)
					{
						activity.itemClick(item);
					}
				});
		}


        // Label and icon follow the current state: a selected item offers deselect with the cancel
        // icon, any other item offers select with the accept icon.
        items.add(new ListPopupItem(item.selected?activity.getString(R.string.deselect):activity.getString(R.string.select), item.selected?R.drawable.navigation_cancel:R.drawable.navigation_accept)
        {

            @Override
            public void onClick(View view)
            {
            	activity.onDoSelect(anchor, item);
            }
        });

		items.add(new ListPopupItem(activity.getString(R.string.move_to_menu_item), R.drawable.content_copy)
		{

			@Override
			public void onClick(View view)
			{
				// The move and copy dialogs take a list, so the single file is wrapped in one.
				List<File> files = new LinkedList<File>();
				files.add(item.file);

				// A move refreshes the activity when it completes; the copy entry below passes no
				// completion callback.
				UiUtil.moveFilesDialog(activity, anchor, files, activity.getCurrentDirectory(), new UiUtil.OnFileMoveComplete()
				{
                    @Override
                    public void complete()
                    {
                        activity.update();
                    }
				});
			}
		});

		items.add(new ListPopupItem(activity.getString(R.string.copy_to_menu_item), R.drawable.content_copy)
		{

			@Override
			public void onClick(View view)
			{
				List<File> files = new LinkedList<File>();
				files.add(item.file);

				UiUtil.copyFilesDialog(activity, anchor, files, activity.getCurrentDirectory());
			}
		});

		if(item.type == GalleryItem.TYPE_IMAGE)                 // export only for image
		{
			items.add(new ListPopupItem(activity.getString(R.string.export_menu_item), R.drawable.av_upload)
			{

				@Override
				public void onClick(View view)
				{
					// An anonymous ExportMenuItemsPart supplies this item's file as the export
					// source, with null temp-file info.
					ExportMenuItemsPart exportMenuItemsPart = new ExportMenuItemsPart(activity)
					{

						@Override
						public File getCurrentFile()
						{
							return item.file;
						}

						@Override
						public TempFileInfo getTempFileInfo()
						{
							return null;
						}
					};

					// The export choices open in a second popup anchored to the clicked entry and
					// shown with showInCenter.
					PopupMenu exportPopupMenu = new PopupMenu(activity, exportMenuItemsPart.createExportMenuItems(), view);
					exportPopupMenu.showInCenter();
				}
			});
		}

		items.add(new ListPopupItem(activity.getString(R.string.rename_menu_item), R.drawable.content_edit)
		{

			@Override
			public void onClick(View view)
			{
				// show dialog =============================================================

				final View renameFileDialog = activity.findViewById(R.id.renameFileDialog);
				// The rename panel is a view that already exists in the activity layout and is
				// reused for every rename; its field is prefilled from FileUtil.getFileName.
				final EditText filename = (EditText)renameFileDialog.findViewById(R.id.fileName);
				filename.setText(FileUtil.getFileName(item.file));

				Button renameButton = (Button)renameFileDialog.findViewById(R.id.renameButton);
				Button cancelButton = (Button)renameFileDialog.findViewById(R.id.cancelButton);

				// Registering the panel with addPopup makes the activity track it, and onCancel
				// removes it again.
				final InlinePopup inlinePopup = new InlinePopup()
				{

					@Override
					public void onCancel()
					{
						activity.removePopup(this);
					}

					@Override
					public View getContentView()
					{
						return renameFileDialog;
					}

				};

				activity.addPopup(inlinePopup);

				renameButton.setOnClickListener(new View.OnClickListener()
				{

                    // Beyond the rule stated inside this method, a directory never gets an
                    // extension appended, even when its name contains a dot.
                    @Override
                    public void onClick(View v)
                    {
                        // The old extension, if the file has one, is appended after a dot to whatever was typed. The new
                        // file stays in the same parent directory.
                        item.file.renameTo(new File(item.file.getParent(), filename.getText().toString()+(item.file.isDirectory() || item.file.getName().lastIndexOf('.') < 0 ? "" : "."+FileUtil.getExtension(item.file))));
                        // The popup is closed and the list refreshed straight after the renameTo
                        // call.
                        activity.removePopup(inlinePopup);
                        activity.update();
                    }
				});

				cancelButton.setOnClickListener(new View.OnClickListener()
				{

                    @Override
                    public void onClick(View v)
                    {
                        activity.removePopup(inlinePopup);
                    }
				});
			}
		});


		items.add(new ListPopupItem(activity.getString(R.string.delete_menu_item), R.drawable.content_discard)
		{

			@Override
			public void onClick(View view)
			{
				// Deletion and the refresh run only from the yes listener; no listener is given
				// for the other answer.
				UiUtil.yesNoAlertDialog(activity, activity.getString(R.string.delete_file, item.file.getName()), new DialogInterface.OnClickListener()
				{

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        FileUtil.deleteFile(item.file);
                        activity.update();
                    }
				}, null);
			}
		});


		// Passes the assembled entries to the base list popup.
		createListItems(items);
	}

	/**
	 * Besides building the title view, this stores the caption TextView that the constructor
	 * fills, so it must run before that constructor line.
	 */
	private View createTitle()
	{
		LayoutInflater inflator = (LayoutInflater)anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflator.inflate(R.layout.gallery_popup_title, null);

		textView = (TextView)view.findViewById(R.id.caption);


		return view;
	}


/**
 * Stacks the title above the list from createListView in a full-width vertical layout, which
 * becomes the popup's content.
 */
@Override
protected void onCreate()
{
	LinearLayout layout = new LinearLayout(anchor.getContext());
	layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	layout.setOrientation(LinearLayout.VERTICAL);

	layout.addView(createTitle());
	layout.addView(createListView());

	setContentView(layout);
}
}
