/*
 * Turns a list of ListPopupItem into list rows. getView inflates a row only when the list hands it
 * no recycled view, and caches the row's label and icon views in a ViewHolder set as the row's
 * tag. It then writes the item at the requested position into those views.
 */
package com.brivenor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the list popups: one listview_icon_item row per item, in list order, with the item's
 * label and icon.
 */
public class ListAdapter extends ArrayAdapter<ListPopupItem> {
  private final Context context;
  private final List<ListPopupItem> items;

  public ListAdapter(Context context, List<ListPopupItem> items) {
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
      // Inflated with a null parent, so the layout parameters of the row's root element are not
      // applied.
      rowView = inflater.inflate(R.layout.listview_icon_item, null);
      ViewHolder viewHolder = new ViewHolder();
      viewHolder.text = (TextView) rowView.findViewById(R.id.label);
      viewHolder.image = (ImageView) rowView.findViewById(R.id.icon);
      // Later calls read the holder back from this tag, so a recycled row skips the findViewById
      // lookups.
      rowView.setTag(viewHolder);
    }

    // fill data
    ViewHolder holder = (ViewHolder) rowView.getTag();
    ListPopupItem item = items.get(position);
    holder.text.setText(item.text);
    // item.icon must be a drawable resource id.
    holder.image.setImageResource(item.icon);
    return rowView;
  }

  public static class ViewHolder {
    public TextView text;
    public ImageView image;
  }
}
