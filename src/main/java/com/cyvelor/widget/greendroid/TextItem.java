/*
 * Holds one string for a list row and supplies its row view by inflating the gd_text_item_view
 * layout. The text comes from the constructor or from the TextItem attributes read when the item
 * is inflated from XML.
 */
package com.cyvelor.widget.greendroid;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.cyvelor.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An item showing one line of text.
 */
public class TextItem extends Item {

    public String text;

    public TextItem() {
    }

    public TextItem(String text) {
        this.text = text;
    }

    @Override
    public ItemView newView(Context context, ViewGroup parent) {
        return createCellFromXml(context, R.layout.gd_text_item_view, parent);
    }

    @Override
    public void inflate(Resources r, XmlPullParser parser, AttributeSet attrs) throws XmlPullParserException, IOException {
        // The parent reads its attributes first, so a subclass such as SubtitleItem chains the
        // same way and adds its own after.
        super.inflate(r, parser, attrs);
        TypedArray a = r.obtainAttributes(attrs, R.styleable.TextItem);
        text = a.getString(R.styleable.TextItem_text);
        a.recycle();
    }
}
