/*
 * Runs an inline text editor panel that pairs an edit field with a tabbed grid of style examples.
 * The Text and Speech tabs reuse one adapter each for the popup's life, while showBackgrounds
 * builds a fresh adapter on every call. currentAdapter names the adapter in the grid, and each tap
 * clears the other items and flips the tapped one. The update button passes the typed text and the
 * selected item of the current adapter, or null, to the subclass's onUpdateText and closes the
 * panel. show and onCancel save and restore the requested orientation around the panel's visible
 * time.
 */
package com.brivenor.image.view.text;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;

import com.brivenor.R;
import com.brivenor.SizeUtil;
import com.brivenor.UiUtil;
import com.brivenor.gallery.popup.InlinePopup;
import com.brivenor.image.view.ViewPhotoActivity;
import com.brivenor.image.view.text.backgrounds.TextStyleBackgroundExamplesAdapter;
import com.brivenor.image.view.text.speech.SpeechStyleExamplesAdapter;
import com.brivenor.image.view.text.text.TextExampleStyle;
import com.brivenor.image.view.text.text.TextStyleExamplesAdapter;

public abstract class TextEditorPopup implements InlinePopup {

	private ViewGroup createNewTextDialog;
	private EditText editText;
	protected Activity activity;
	private int orientation;

	private TextStyleExamplesAdapter textStyleExamplesAdapter;
	private SpeechStyleExamplesAdapter speechStyleExamplesAdapter;
	private GridView textStyleExamples;
	/**
	 * The adapter the grid shows now; the update button and tap handlers read selection only from
	 * it, so a style picked in another tab is ignored.
	 */
	private BaseAdapter currentAdapter;

	public TextEditorPopup(ViewPhotoActivity viewPhotoActivity) {
		this.activity = viewPhotoActivity;
		createNewTextDialog = (ViewGroup) viewPhotoActivity.findViewById(R.id.createNewTextDialog);
		editText = (EditText) createNewTextDialog.findViewById(R.id.createNewTextDialogEditText);

		final Button updateTextButton = (Button) createNewTextDialog.findViewById(R.id.createNewTextDialogUpdateTextButton);
		updateTextButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Scans every item and keeps the last selected one; result stays null when nothing
				// in the current tab is selected.
				ExampleStyle result = null;
				for (int i = 0; i < currentAdapter.getCount(); i++) {
					final ExampleStyle item = (ExampleStyle) currentAdapter.getItem(i);
					if (item.isSelected()) {
						result = item;
					}
				}
				onUpdateText(editText.getText().toString(), result);
				onCancel();
			}
		});

		final Button cancelButton = (Button) createNewTextDialog.findViewById(R.id.createNewTextDialogCancelButton);
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onCancel();
			}
		});

		initializeTabs();
	}

	/**
	 * Both adapters are created on every call, but the tab setup below runs once per TabHost,
	 * marked by its tag, so a second popup over the same layout does not add the tabs again.
	 */
	private void initializeTabs() {
		textStyleExamplesAdapter = new TextStyleExamplesAdapter(activity);
		speechStyleExamplesAdapter = new SpeechStyleExamplesAdapter(activity);

		final TabHost tabHost = (TabHost) createNewTextDialog.findViewById(R.id.tabhost);

		if (tabHost.getTag() == null) {

			tabHost.setup();

			TabSpec textTab = tabHost.newTabSpec("TEXT");
			textTab.setIndicator(activity.getString(R.string.text_style_tab), activity.getResources().getDrawable(R.drawable.icon_text_style_outline));
			textTab.setContent(R.id.content);
			TabSpec backgroundsTab = tabHost.newTabSpec("BACKGROUNDS");
			backgroundsTab.setIndicator("Backgrounds");
			backgroundsTab.setContent(R.id.content);
			TabSpec speechTab = tabHost.newTabSpec("SPEECH");
			speechTab.setIndicator(activity.getString(R.string.text_speech_tab), activity.getResources().getDrawable(R.drawable.icon_text_style_speech));
			speechTab.setContent(R.id.content);

			tabHost.addTab(textTab);
			tabHost.addTab(speechTab);

			for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
				tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_bg);
			}

			tabHost.setTag("initialized");
		}

		textStyleExamples = (GridView) createNewTextDialog.findViewById(R.id.textStyleExamplesGridView);

		tabHost.setOnTabChangedListener(new OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				if ("TEXT".equals(tabId)) {
					showTextExamples();
				}
				else if ("BACKGROUNDS".equals(tabId)) {
					showBackgrounds();
				}
				else if ("SPEECH".equals(tabId)) {
					showSpeech();
				}
			}
		});

		// setCurrentTab raises no change event when tab 0 is already current, so the explicit call
		// that follows fills the grid.
		tabHost.setCurrentTab(0);
		showTextExamples();

	}

	/**
	 * Every item other than the tapped one is cleared and the tapped one is flipped, so tapping
	 * the selected example again leaves none selected; invalidate redraws the grid.
	 */
	protected void showTextExamples() {
		textStyleExamples.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				for (int i = 0; i < currentAdapter.getCount(); i++) {
					if (i != position) {
						final TextExampleStyle item = (TextExampleStyle) currentAdapter.getItem(i);
						item.setSelected(false);
					}
				}
				final TextExampleStyle item = (TextExampleStyle) currentAdapter.getItem(position);
				item.setSelected(!item.isSelected());
				textStyleExamples.invalidate();
			}
		});

		textStyleExamples.setAdapter(currentAdapter = textStyleExamplesAdapter);
	}

	protected void showBackgrounds() {
		textStyleExamples.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				for (int i = 0; i < currentAdapter.getCount(); i++) {
					if (i != position) {
						final TextExampleStyle item = (TextExampleStyle) currentAdapter.getItem(i);
						item.setSelected(false);
					}
				}
				final TextExampleStyle item = (TextExampleStyle) currentAdapter.getItem(position);
				item.setSelected(!item.isSelected());
				textStyleExamples.invalidate();
			}
		});

		// A new adapter on every switch to this tab means a background picked earlier is not kept.
		textStyleExamples.setAdapter(currentAdapter = new TextStyleBackgroundExamplesAdapter(activity));
	}

	protected void showSpeech() {
		textStyleExamples.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				for (int i = 0; i < currentAdapter.getCount(); i++) {
					if (i != position) {
						final ExampleStyle item = (ExampleStyle) currentAdapter.getItem(i);
						item.setSelected(false);
					}
				}
				final ExampleStyle item = (ExampleStyle) currentAdapter.getItem(position);
				item.setSelected(!item.isSelected());
				textStyleExamples.invalidate();
			}
		});

		// The speech adapter is the one made in initializeTabs, so its selection survives tab
		// switches.
		textStyleExamples.setAdapter(currentAdapter = speechStyleExamplesAdapter);
	}

	@Override
	public View getContentView() {
		return createNewTextDialog;
	}

	/**
	 * Saves the requested orientation before locking it so onCancel can restore it. Sizes the
	 * panel with SizeUtil from the display metrics and puts currentText in the edit field before
	 * making the panel visible.
	 */
	public void show(final String currentText) {

		orientation = activity.getRequestedOrientation();
		activity.setRequestedOrientation(UiUtil.getCurrentOrientation(activity));

		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		createNewTextDialog.getLayoutParams().width =
				SizeUtil.dpMaxWidth(metrics, 450);

		createNewTextDialog.getLayoutParams().height =
				SizeUtil.dpMaxHeight(metrics, 1000);

		editText.setText(currentText);

		createNewTextDialog.setVisibility(View.VISIBLE);
	}

	/**
	 * Used by the cancel button and after an update; restores the orientation saved in show.
	 */
	@Override
	public void onCancel() {
		createNewTextDialog.setVisibility(View.GONE);
		activity.setRequestedOrientation(orientation);
	}

	/**
	 * Receives the edited text and the chosen style, which is null when nothing is selected in the
	 * current tab.
	 */
	protected abstract void onUpdateText(String text, ExampleStyle result);

}
