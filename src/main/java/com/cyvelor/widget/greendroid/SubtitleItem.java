/*
 * Extends the text item with a second string, set either by the two-argument constructor or from
 * XML attributes during inflation, after the parent has read its own text.
 */
package com.cyvelor.widget.greendroid;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.cyvelor.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A text item with a subtitle below it.
 */
public class SubtitleItem extends TextItem {

    public String subtitle;

    public SubtitleItem() {
    }

    public SubtitleItem(String text, String subtitle) {
        super(text);
        this.subtitle = subtitle;
    }

    @Override
    public void inflate(Resources r, XmlPullParser parser, AttributeSet attrs) throws XmlPullParserException, IOException {
        super.inflate(r, parser, attrs);
        // Reads the subtitle attribute. The TypedArray must be recycled after use, and a missing
        // attribute leaves subtitle null.
        TypedArray a = r.obtainAttributes(attrs, R.styleable.SubtitleItem);
        subtitle = a.getString(R.styleable.SubtitleItem_subtitle);
        a.recycle();
    }
}
