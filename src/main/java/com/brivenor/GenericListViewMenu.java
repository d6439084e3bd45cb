/*
 * Abstract popup menu listing icon-and-label rows whose items a subclass supplies. Construction
 * flows from the AbstractPopup constructor to calculateSize, init and then onCreate. onCreate asks
 * createItems for the list, wraps it in an adapter that also handles clicks, and sets a styled
 * ListView as content. Because this runs inside the super constructor, subclass fields are not yet
 * assigned when createItems is called. A click dismisses the menu and then runs that item's
 * onClick.
 */
package com.brivenor;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

public abstract class GenericListViewMenu extends AbstractPopup {

  public GenericListViewMenu(Activity activity, View anchor) {
    super(activity, anchor);
  }

  @Override
  public void calculateSize(View anchor, int width, int height) {
    // The width argument is ignored; the popup width is derived by SizeUtil from 300 dp and the
    // display metrics.
    int defaultWidth = 300;
    int widthPixcels = SizeUtil.dpMaxWidth(anchor.getContext().getResources().getDisplayMetrics(), defaultWidth);
    init(anchor, widthPixcels, height);
  }

  @Override
  protected void onCreate() {
    super.onCreate();

    LinkedList<MoreActionsItem> items = new LinkedList<MoreActionsItem>();

    createItems(items);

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
    listView.setCacheColorHint(anchor.getContext().getResources().getColor(R.color.popup_color));
    listView.setAdapter(adapter);

    setContentView(listView);
  }

  public void show() {
    preShow();
    window.setAnimationStyle(android.R.style.Animation_Toast);
    // Fixed position 140, 40 with no gravity; the anchor only supplies the window to attach to,
    // not the location.
    window.showAtLocation(anchor, Gravity.NO_GRAVITY, 140, 40);
    afterShow();
  }

  protected abstract void createItems(LinkedList<MoreActionsItem> items);

  public class MoreActionsAdapter extends ArrayAdapter<MoreActionsItem> implements AdapterView.OnItemClickListener {
    private final Context context;
    private final List<MoreActionsItem> items;

    public MoreActionsAdapter(Context context, List<MoreActionsItem> items) {
      super(context, R.layout.listview_icon_item, items);
      this.context = context;
      this.items = items;
    }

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
      // Position indexes the same list the adapter was built on, so it stays in step with the
      // rows.
      MoreActionsItem item = items.get(position);
      holder.text.setText(item.text);
      holder.image.setImageResource(item.icon);

      return rowView;
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
      // Dismissing first restores the orientation before the item's action runs.
      dismiss();
      items.get(position).onClick(view);
    }
  }

  public static class ViewHolder {
    public TextView text;
    public ImageView image;
  }

  /**
   * Inner class, so each item needs an enclosing menu instance, which createItems has as this.
   */
  public abstract class MoreActionsItem {

    public String text;
    public int icon;

    public MoreActionsItem(String text, int icon) {
      this.text = text;
      this.icon = icon;
    }

    public abstract void onClick(View view);

  }
}
