/*
 * Fills a row view from a ThumbnailRatingItem. prepareItemView looks up the child views once and
 * keeps them in fields. setObject then writes the item's text, subtitle, thumbnail, rating and
 * extend indicator into those fields, so calling it before prepareItemView hits null fields. Each
 * branch sets visibility both ways, so a reused row keeps no state from an earlier item.
 */
package com.cyvelor.widget.greendroid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvelor.R;

public class ThumbnailRatingItemView extends RelativeLayout implements ItemView {
    
    private TextView mTextView;
    private TextView mSubtitleView;
    private ImageView mThumbnailView;
    private RatingBar mRatingBar;
    private ProgressBar mProgressBar;
    private ImageView mExtendImage;

    public ThumbnailRatingItemView(Context context) {
        this(context, null);
    }
    
    public ThumbnailRatingItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThumbnailRatingItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
   }
    
    /**
     * Looks up children by id within this view's own subtree; a missing id leaves its field null,
     * and setObject then fails on it.
     */
    public void prepareItemView() {
       mTextView = (TextView) findViewById(R.id.gd_text);
       mSubtitleView = (TextView) findViewById(R.id.gd_subtitle);
       mThumbnailView = (ImageView) findViewById(R.id.gd_thumbnail);
       mRatingBar = (RatingBar) findViewById(R.id.gd_rating_bar);
       mExtendImage = (ImageView) findViewById(R.id.extend);
       mProgressBar =  (ProgressBar) findViewById(R.id.progress_bar);
    }

    @Override
    public void setObject(Item object) {
        // Any other Item type throws ClassCastException here, so pass only items that matchItem
        // accepts.
        ThumbnailRatingItem item = (ThumbnailRatingItem) object;
        mTextView.setText(item.text);
        mSubtitleView.setText(item.subtitle);
        
        mThumbnailView.setScaleType(ImageView.ScaleType.FIT_XY);
        // A size such as the 50x50 set by the shorter constructors replaces the layout params with
        // a fixed box and 3-pixel margins; a zero size, as from the empty constructor, keeps the
        // current params.
        if (item.mImageHeight > 0 && item.mImageWidth > 0) {
           LayoutParams lp = new LayoutParams(item.mImageWidth,item.mImageHeight);
           lp.setMargins(3, 3, 3, 3);
           mThumbnailView.setLayoutParams(lp);
        }
        // No drawable and no bitmap yet: show the progress bar until the image arrives
        if (item.drawableId == 0) {
        	if (item.bitmap == null) {
        		mThumbnailView.setVisibility(View.GONE);
        		mProgressBar.setVisibility(View.VISIBLE);
        	} else {
        		mProgressBar.setVisibility(View.GONE);
        		mThumbnailView.setVisibility(View.VISIBLE);
        		mThumbnailView.setImageBitmap(item.bitmap);
        	}
        } else {
        	mProgressBar.setVisibility(View.GONE);
        	mThumbnailView.setVisibility(View.VISIBLE);
        	// A non-zero resource id wins over any bitmap also set on the item.
        	mThumbnailView.setImageResource(item.drawableId);
        }
        // A rating of 0 or less hides the bar, also in a row recycled from a rated item.
        if (item.mRating > 0) {
        	mRatingBar.setRating(item.mRating);
           	mRatingBar.setVisibility(View.VISIBLE);
        } else {
        	mRatingBar.setVisibility(View.GONE);
        }
        if (item.mCanExtend) {
        	mExtendImage.setVisibility(View.VISIBLE);
        } else {
        	mExtendImage.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean matchItem(Item item) {
       // Comparing simple class names means a subclass of ThumbnailRatingItem does not match.
       return ThumbnailRatingItem.class.getSimpleName().equals(item.getClass().getSimpleName());
    }


}
