/*
 * Builds the gallery's overflow menu as a popup list. onCreate assembles action items, each an
 * anonymous subclass carrying its label, icon and click behaviour, and hands them to an adapter
 * that both draws the rows and receives row clicks. A click dismisses the popup and then runs that
 * item's action against the owning gallery activity, which supplies the current directory, the
 * selected files and the mode toggles. The upgrade entry is added only when the ads check passes,
 * so the number of rows can differ between installs.
 */
package com.brivenor.gallery.popup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivenor.AbstractPopup;
import com.brivenor.ActivityUtil;
import com.brivenor.FileUtil;
import com.brivenor.R;
import com.brivenor.UiUtil;
import com.brivenor.gallery.GalleryActivity;
import com.brivenor.sideshow.SlideshowActivity;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class GalleryMoreActionsPopupMenu extends AbstractPopup {

	/**
	 * Spans the full width and sizes its height to the list content; the gallery activity given
	 * here is reached later through getGalleryActivity.
	 */
	public GalleryMoreActionsPopupMenu(GalleryActivity galleryActivity, View anchor) {
		super(galleryActivity, anchor, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Caches a row's child views in the row's tag so a recycled row skips the findViewById
	 * lookups.
	 */
	public static class ViewHolder {
		public TextView text;
		public ImageView image;
	}

	/**
	 * One menu row: label text, a drawable resource id and the action to run. As an inner class,
	 * each item can use the popup's activity, anchor and dismiss.
	 */
	public abstract class MoreActionsItem {
		public String text;
		public int icon;

		public MoreActionsItem(String text, int icon) {
			super();
			this.text = text;
			this.icon = icon;
		}

		public abstract void onClick(View view);
	}

	/**
	 * Acts as both the row source and the list's click listener, so a clicked position indexes the
	 * same list that was drawn.
	 */
	public class MoreActionsAdapter extends ArrayAdapter<MoreActionsItem> implements AdapterView.OnItemClickListener {
		private final Context context;
		private final List<MoreActionsItem> items;

		public MoreActionsAdapter(Context context, List<MoreActionsItem> items) {
			super(context, R.layout.listview_icon_item, items);
			this.context = context;
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			// reuse views
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.listview_icon_item, null);
				// configure view holder
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.text = (TextView) rowView.findViewById(R.id.label);
				viewHolder.image = (ImageView) rowView.findViewById(R.id.icon);
				rowView.setTag(viewHolder);
			}

			// fill data
			ViewHolder holder = (ViewHolder) rowView.getTag();
			MoreActionsItem item = items.get(position);
			holder.text.setText(item.text);
			holder.image.setImageResource(item.icon);

			return rowView;
		}

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			// The popup is dismissed before the action runs, so dialogs or activities the action
			// opens appear with the menu already gone; the slideshow item also calls dismiss
			// itself.
			dismiss();
			items.get(position).onClick(view);
		}
	}

	/**
	 * The constructor takes a GalleryActivity as the activity, so this cast matches what was
	 * passed in.
	 */
	private GalleryActivity getGalleryActivity() {
		return (GalleryActivity) activity;
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		// The order of the adds is the order of the rows on screen.
		LinkedList<MoreActionsItem> items = new LinkedList<MoreActionsItem>();
		items.add(new MoreActionsItem(activity.getString(R.string.create_new_folder_menu_item),
				R.drawable.collections_collection_new) {

			@Override
			public void onClick(View view) {
				getGalleryActivity().onShowCreateNewFolder(anchor);
			}
		});
		items.add(new MoreActionsItem(activity.getString(R.string.slideshow_menu_item), R.drawable.icon_slideshow) {

			@Override
			public void onClick(View view) {
				dismiss();
				Intent intent = new Intent(getGalleryActivity(), SlideshowActivity.class);
				// The slideshow receives the current directory as a file URI in the intent data.
				intent.setData(Uri.fromFile(getGalleryActivity().getCurrentDirectory()));
				getGalleryActivity().startActivity(intent);
			}
		});
		items.add(new MoreActionsItem(activity.getString(R.string.move_selected_to_menu_item), R.drawable.content_copy) {

			@Override
			public void onClick(View view) {
				List<File> files = getGalleryActivity().getSelectedFiles();
				// The move dialog takes a completion callback that refreshes the gallery through
				// update; the copy action below passes no such callback.
				UiUtil.moveFilesDialog(getGalleryActivity(), anchor, files, getGalleryActivity().getCurrentDirectory(),
						new UiUtil.OnFileMoveComplete() {
							@Override
							public void complete() {
								getGalleryActivity().update();
							}
						});
			}
		});
		items.add(new MoreActionsItem(activity.getString(R.string.copy_selected_to_menu_item), R.drawable.content_copy) {

			@Override
			public void onClick(View view) {
				final List<File> files = getGalleryActivity().getSelectedFiles();
				UiUtil.copyFilesDialog(getGalleryActivity(), anchor, files, getGalleryActivity().getCurrentDirectory());
			}
		});
		items.add(new MoreActionsItem(activity.getString(R.string.delete_selected_to_menu_item), R.drawable.content_discard) {

			@Override
			public void onClick(View view) {
				final List<File> files = getGalleryActivity().getSelectedFiles();
				UiUtil.yesNoAlertDialog(activity, activity.getString(R.string.are_you_shure),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Deletion starts only on the positive button; the negative button
								// does nothing.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										final ProgressDialog progressBar = UiUtil.createProgressBarDialog(activity);
										progressBar.setMessage(activity.getString(R.string.deleting));
										progressBar.show();
										// Files are deleted on a separate thread while the
										// progress dialog is shown; the first exception ends the
										// loop, so files after the failing one are left in place.
										Runnable runnable = new Runnable() {
											@Override
											public void run() {
												try {
													for (File item : files) {
														FileUtil.deleteFile(item);
													}
													progressBar.dismiss();
												} catch (Exception e) {
													progressBar.dismiss();
													UiUtil.okAlertDialog(activity, activity.getString(R.string.error_while_deleting_file_or_folder), new DialogInterface.OnClickListener() {

														@Override
														public void onClick(DialogInterface dialog, int which) {
														}

													});
												}
												// update is posted to the UI thread whether or not
												// deletion failed, so the gallery shows whichever
												// files were actually removed.
												activity.runOnUiThread(new Runnable() {

													@Override
													public void run() {
														getGalleryActivity().update();
													}
												});
											}
										};
										Thread thread = new Thread(runnable);
										thread.start();
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										break;
								}
							}
						});
			}
		});
		// The label is chosen once, when the popup is created: with selectMode true the row offers
		// to disable select mode, otherwise to enable it.
		items.add(new MoreActionsItem((getGalleryActivity().selectMode ? activity.getString(R.string.disable_select_mode) : activity.getString(R.string.enable_select_mode)), R.drawable.icon_check_mode) {

			@Override
			public void onClick(View view) {
				getGalleryActivity().switchSelectMode();
			}
		});
		items.add(new MoreActionsItem(activity.getString(R.string.change_view_mode), R.drawable.icon_view_mode) {

			@Override
			public void onClick(View view) {
				getGalleryActivity().switchViewMode();
			}
		});
		items.add(new MoreActionsItem(activity.getString(R.string.setting_menu_item), R.drawable.icon_settings) {
			@Override
			public void onClick(View view) {
				ActivityUtil.openSettings(activity);
			}
		});
		// The upgrade row opens a store page through an ACTION_VIEW intent.
		if (ActivityUtil.thisVersionHaveAds(activity)) {
			items.add(new MoreActionsItem(activity.getString(R.string.get_pro_without_ads), R.drawable.icon_donate) {

				@Override
				public void onClick(View view) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.brivenor.pro"));
					getGalleryActivity().startActivity(browserIntent);
				}
			});
		}
		// The adapter and the list use the anchor's context for inflation and resources.
		MoreActionsAdapter adapter = new MoreActionsAdapter(anchor.getContext(), items);
		ListView listView = new ListView(anchor.getContext());
		listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		listView.setOnItemClickListener(adapter);
		listView.setDivider(anchor.getContext().getResources().getDrawable(R.drawable.listview_divider));
		listView.setVerticalFadingEdgeEnabled(false);
		listView.setHorizontalFadingEdgeEnabled(false);
		listView.setScrollbarFadingEnabled(false);
		listView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		listView.setSelector(R.drawable.gridview_selected);
		// The cache color hint tells the list its background is this solid popup color, so
		// scrolling and edges are drawn against it.
		listView.setCacheColorHint(anchor.getContext().getResources().getColor(R.color.popup_color));
		listView.setAdapter(adapter);
		// The configured ListView becomes the popup's entire content.
		setContentView(listView);
	}
}
