package com.cyvelor.widget.greendroid;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.cyvelor.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/***************************************************************
* Function Name: ThumbnailRatingItem
* Description: Subtitle item with a thumbnail image, a rating and
*              an optional extend indicator
* Calls: SubtitleItem
* Input: String text, String subtitle, Bitmap image
* Input(2): String text, String subtitle, Bitmap image, int index,
*           int rating, int image width, int image height, boolean canExtend
* Returns: N/A
*
****************************************************************/

public class ThumbnailRatingItem extends SubtitleItem {
   
   /**
    * The drawable's resource id.
    */
   public int drawableId;
   
   /**
    * Each constructor sets either a drawable id or a bitmap, never both. When drawableId is 0, the
    * view falls back to this bitmap, and it shows a progress bar while the bitmap is null.
    */
   public Bitmap bitmap;
   public int mImageWidth;
   public int mImageHeight;
   /**
    * Only a rating above 0 is pushed to the rating bar; 0 leaves the bar as it is.
    */
   public int mRating;
   /**
    * Switches the extend image between visible and gone.
    */
   public boolean mCanExtend;
   
   /**
    * Creates an empty ThumbnailRatingItem.
    */ 
   public ThumbnailRatingItem() {
   }
   
   /**
    * Creates a ThumbnailRatingItem.
    * @param text the text.
    * @param subtitle the subtitle.
    * @param thumbnailId the thumbnail, passed as a drawable resource id.
    */
   public ThumbnailRatingItem(String text, String subtitle, int thumbnailId) {
      // The three-argument constructors leave the rating at 0, extend off and the size at 0, so
      // the view keeps the layout's thumbnail size.
      super(text, subtitle);
      this.drawableId = thumbnailId;
      bitmap = null;
   }
   
   public ThumbnailRatingItem(String text, String subtitle, Bitmap thumbnail) {
      super(text, subtitle);
      this.drawableId = 0;
      bitmap = thumbnail;
   }
   
   /**
    * These index constructors fix the thumbnail at 50 by 50.
    */
   public ThumbnailRatingItem(String text, String subtitle, int thumbnailId, int index, int rating, boolean canextend) {
      super(text, subtitle);
      this.drawableId = thumbnailId;
      bitmap = null;
      this.mIndex = index;
      this.mImageHeight = 50;
      this.mImageWidth = 50;
      this.mRating = rating;
      this.mCanExtend = canextend;
   }
   
   public ThumbnailRatingItem(String text, String subtitle, Bitmap thumbnail, int index, int rating, boolean canextend) {
      super(text, subtitle);
      this.drawableId = 0;
      bitmap = thumbnail;
      this.mIndex = index;
      this.mImageHeight = 50;
      this.mImageWidth = 50;
      this.mRating = rating;
      this.mCanExtend = canextend;
   }
   
   /**
    * Width and height are taken as given; a value of 0 or less makes the view keep the layout's
    * size.
    */
   public ThumbnailRatingItem(String text, String subtitle, int thumbnailId, int index, int rating, int image_width, int image_height, boolean canExtend) {
      super(text, subtitle);
      this.drawableId = thumbnailId;
      bitmap = null;
      this.mIndex = index;
      this.mImageHeight = image_height;
      this.mImageWidth = image_width;
      this.mRating = rating;
      this.mCanExtend = canExtend;
   }
   
   public ThumbnailRatingItem(String text, String subtitle, Bitmap thumbnail, int index, int rating, int image_width, int image_height, boolean canExtend) {
      super(text, subtitle);
      this.drawableId = 0;
      bitmap = thumbnail;
      this.mIndex = index;
      this.mImageHeight = image_height;
      this.mImageWidth = image_width;
      this.mRating = rating;
      this.mCanExtend = canExtend;
   }
   
   /***************************************************************
   * Function Name: newView in the class ThumbnailRatingItem
   * Description: Create a thumbnail rating item view, the layout is define in XML
   * Calls: createCellFromXml
   * Input: Context context, ViewGroup parent
   * Returns: ItemView
   *
   ****************************************************************/

   public ItemView newView(Context context, ViewGroup parent) {

      // Every ThumbnailRatingItem builds its view from this one layout.
      return createCellFromXml(context,R.layout.gd_thumbnail_rating_item_view, parent);

   }
   
   @Override
   public void inflate(Resources resources, XmlPullParser parser, AttributeSet attrs) throws XmlPullParserException, IOException {
      super.inflate(resources, parser, attrs);

      // This reads the ThumbnailItem styleable, so XML can set only the drawable; the rating and
      // extend flag always come from constructors.
      TypedArray a = resources.obtainAttributes(attrs, R.styleable.ThumbnailItem);
      drawableId = a.getResourceId(R.styleable.ThumbnailItem_thumbnail, drawableId);
      a.recycle();
   }
   
}
