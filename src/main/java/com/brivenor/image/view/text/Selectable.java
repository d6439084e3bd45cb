/*
 * Contract for items whose selected flag can be set and read back.
 */
package com.brivenor.image.view.text;

public interface Selectable {

	void setSelected(boolean isSelected);

	boolean isSelected();
}
