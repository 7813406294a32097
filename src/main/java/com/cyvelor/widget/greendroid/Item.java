package com.cyvelor.widget.greendroid;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.cyvelor.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A row of an ItemAdapter: the item holds the data and makes the ItemView that shows it.
 */
public abstract class Item {

    public boolean enabled = true;

    /**
     * The item's position as its creator numbers it.
     */
    public int mIndex;

    public Item() {
    }

    public abstract ItemView newView(Context context, ViewGroup parent);

    protected static ItemView createCellFromXml(Context context, int layoutID, ViewGroup parent) {
        // The layout's root must be an ItemView; it is not attached to the parent here.
        return (ItemView) LayoutInflater.from(context).inflate(layoutID, parent, false);
    }

    /**
     * Reads only the enabled attribute.
     */
    public void inflate(Resources r, XmlPullParser parser, AttributeSet attrs) throws XmlPullParserException, IOException {
        TypedArray a = r.obtainAttributes(attrs, R.styleable.Item);
        // A missing attribute keeps the current value, true by default.
        enabled = a.getBoolean(R.styleable.Item_enabled, enabled);
        a.recycle();
    }
}
