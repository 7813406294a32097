/*
 * Row view contract: match an item's kind, cache child views, bind data.
 */
package com.cyvelor.widget.greendroid;

public interface ItemView {
	public boolean matchItem(Item item);
	public void setObject(Item object);
	public void prepareItemView();
}
