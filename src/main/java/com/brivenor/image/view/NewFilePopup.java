/*
 * Popup with a single text field for a file name, inflated into full-width, wrap-height content
 * anchored to the given view. Callers prefill the field with setText and read the entry back with
 * getText.
 */
package com.brivenor.image.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brivenor.AbstractPopup;
import com.brivenor.R;

public class NewFilePopup extends AbstractPopup {

    private EditText editText;

    public NewFilePopup(Activity activity, View anchor) {
        super(activity, anchor, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LayoutInflater inflator = (LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflator.inflate(R.layout.file_new_name, null);
        setContentView(view);
        editText = (EditText) view.findViewById(R.id.fileName);
    }

    public void setText(String name) {
        editText.setText(name);
    }

    public String getText() {
        // Returns the field's current contents as a plain String; an empty field gives an empty
        // string.
        return editText.getText().toString();
    }
}
