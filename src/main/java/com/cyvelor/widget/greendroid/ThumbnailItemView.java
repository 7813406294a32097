/*
 * Binds a thumbnail item to a layout of two text views and an image. prepareItemView must run
 * first to look up the three children; setObject then copies the two strings, may resize the image
 * and sets its picture.
 */
package com.cyvelor.widget.greendroid;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvelor.R;

/**
 * The view of a ThumbnailItem (layout gd_thumbnail_item_view): thumbnail, text and subtitle.
 */
public class ThumbnailItemView extends RelativeLayout implements ItemView {

    private TextView mTextView;
    private TextView mSubtitleView;
    private ImageView mThumbnailView;

    public ThumbnailItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void prepareItemView() {
        mTextView = (TextView) findViewById(R.id.gd_text);
        mSubtitleView = (TextView) findViewById(R.id.gd_subtitle);
        mThumbnailView = (ImageView) findViewById(R.id.gd_thumbnail);
    }

    public void setObject(Item object) {
        ThumbnailItem item = (ThumbnailItem) object;
        mTextView.setText(item.text);
        mSubtitleView.setText(item.subtitle);
        // as in ThumbnailRatingItemView: a size of 0 keeps the layout's thumbnail size
        if (item.mImageHeight > 0 && item.mImageWidth > 0) {
            LayoutParams lp = new LayoutParams(item.mImageWidth, item.mImageHeight);
            // The new params replace the ones from the layout, so the 3-pixel margin on each side
            // is set here again; the values are raw pixels.
            lp.setMargins(3, 3, 3, 3);
            mThumbnailView.setLayoutParams(lp);
        }
        // A nonzero resource id takes precedence over the bitmap; with neither, the bitmap is null
        // and setImageBitmap(null) clears the image.
        if (item.drawableId != 0) {
            mThumbnailView.setImageResource(item.drawableId);
        } else {
            mThumbnailView.setImageBitmap(item.bitmap);
        }
    }

    public boolean matchItem(Item item) {
        return ThumbnailItem.class.getSimpleName().equals(item.getClass().getSimpleName());
    }
}
