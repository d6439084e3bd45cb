/*
 * The constructor builds a ListView over the given items and hands it to the popup as its content.
 * The adapter and the click listener share the same list, so a clicked position runs the item that
 * row shows. A click goes to the item's select rather than straight to onClick, so a subclass can
 * put a check in front.
 */
package com.brivenor.image.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivenor.AbstractPopup;
import com.brivenor.ActivityUtil;
import com.brivenor.R;

import java.util.List;

/**
 * Popup listing icon + label rows. A click dismisses the popup, then runs the item.
 */
public class PopupMenu extends AbstractPopup {

  public PopupMenu(Activity activity, final List<PopupMenuItem> items, View anchor) {
    super(activity, anchor);
    // Built with the anchor's context, the same one the adapter inflates its rows with.
    ListView listView = new ListView(anchor.getContext());
    listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    listView.setDivider(anchor.getContext().getResources().getDrawable(R.drawable.listview_divider));
    listView.setVerticalFadingEdgeEnabled(false);
    listView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    listView.setSelector(R.drawable.gridview_selected);
    listView.setCacheColorHint(anchor.getContext().getResources().getColor(R.color.popup_color));
    listView.setAdapter(new PopupMenuAdapter(anchor.getContext(), items));
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Closed first: items often open a further popup from their onClick.
        dismiss();
        items.get(position).select(view);
      }
    });
    setContentView(listView);
  }

  private static class PopupMenuAdapter extends ArrayAdapter<PopupMenuItem> {
    private final List<PopupMenuItem> items;

    PopupMenuAdapter(Context context, List<PopupMenuItem> items) {
      super(context, R.layout.listview_icon_item, items);
      this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View rowView = convertView;
      // A recycled row is used as it is, and its label and icon are set again below so it shows
      // this item and not the one it last showed.
      if (rowView == null) {
        rowView = LayoutInflater.from(getContext()).inflate(R.layout.listview_icon_item, null);
      }
      PopupMenuItem item = items.get(position);
      ((TextView) rowView.findViewById(R.id.label)).setText(item.text);
      ImageView image = (ImageView) rowView.findViewById(R.id.icon);
      // An item made with a Drawable shows that drawable. One made with a resource id has a null
      // drawable and falls back to icon.
      if (item.drawable != null) {
        image.setImageDrawable(item.drawable);
      } else {
        image.setImageResource(item.icon);
      }
      return rowView;
    }
  }

  public static abstract class PopupMenuItem {
    public String text;
    private int icon;
    private Drawable drawable;

    public PopupMenuItem(String text, int icon) {
      this.text = text;
      this.icon = icon;
    }

    public PopupMenuItem(String text, Drawable drawable) {
      this.text = text;
      this.drawable = drawable;
    }

    /**
     * Package-private hook that the list's click calls instead of onClick, so a subclass can gate
     * the action, as ProVersionPopupMenuItem does.
     */
    void select(View v) {
      onClick(v);
    }

    public abstract void onClick(View v);
  }

  /**
   * An item for a pro-only feature: while this version has ads it only says so.
   */
  public static abstract class ProVersionPopupMenuItem extends PopupMenuItem {
    /**
     * Used both for the ad check and as the context of the toast.
     */
    private final Activity activity;

    public ProVersionPopupMenuItem(Activity activity, String text, int icon) {
      super(text, icon);
      this.activity = activity;
    }

    @Override
    void select(View v) {
      // In a version with ads only the toast shows and onClick never runs. The popup is already
      // dismissed by then.
      if (ActivityUtil.thisVersionHaveAds(activity)) {
        Toast.makeText(activity, R.string.this_feature_is_available_in_pro, Toast.LENGTH_LONG).show();
      } else {
        onClick(v);
      }
    }
  }
}
