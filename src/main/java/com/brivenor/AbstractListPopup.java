/*
 * Popup whose content is a styled ListView that shows a text placeholder while it has no items.
 * The list is built in onCreate, which the AbstractPopup constructor calls, so createListItems
 * must be called only after construction. It installs the adapter and a click handler that
 * dismisses the popup and then runs the clicked item's action.
 */
package com.brivenor;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class AbstractListPopup extends AbstractPopup {

  /**
   * No initializer: onCreate assigns this during the super constructor, and a field initializer
   * would run later and reset it to null.
   */
  private ListView listView;

  public AbstractListPopup(Activity activity, View anchor, int width, int height) {
    super(activity, anchor, width, height);
  }

  protected ListView createListView() {
    TextView textView = new TextView(anchor.getContext());
    textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    textView.setTextAppearance(anchor.getContext(), R.style.TextAppearanceMediumGraySilver);
    textView.setText(activity.getText(R.string.empty));

    listView = new ListView(anchor.getContext());
    listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    listView.setDivider(anchor.getContext().getResources().getDrawable(R.drawable.listview_divider));
    listView.setVerticalFadingEdgeEnabled(false);
    listView.setHorizontalFadingEdgeEnabled(false);
    listView.setScrollbarFadingEnabled(false);
    listView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    // The list shows this in its place whenever the adapter has no items.
    listView.setEmptyView(textView);
    listView.setSelector(R.drawable.gridview_selected);
    listView.setCacheColorHint(anchor.getContext().getResources().getColor(R.color.popup_color));
    return listView;
  }

  @Override
  protected void onCreate() {
    super.onCreate();
    setContentView(createListView());
  }
  
  protected void onListItemClick(){
    dismiss();
  }

  protected void createListItems(final List<ListPopupItem> items) {
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Runs the dismiss hook before the item's own action.
        onListItemClick();        
        items.get(position).onClick(view);               
      }
    });
    ListAdapter adapter = new ListAdapter(anchor.getContext(), items);
    listView.setAdapter(adapter);
  }
}
