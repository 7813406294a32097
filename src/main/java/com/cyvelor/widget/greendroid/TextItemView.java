/*
 * Shows a TextItem's text in the TextView itself, so prepareItemView has no children to look up.
 * setObject casts its argument, so it must receive only TextItem objects.
 */
package com.cyvelor.widget.greendroid;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The view of a TextItem (layout gd_text_item_view).
 */
public class TextItemView extends TextView implements ItemView {

    public TextItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void prepareItemView() {
    }

    public void setObject(Item object) {
        setText(((TextItem) object).text);
    }

    public boolean matchItem(Item item) {
        return TextItem.class.getSimpleName().equals(item.getClass().getSimpleName());
    }
}
