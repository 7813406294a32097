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
* Function Name: ThumbnailItem
* Description: Subtitle item with a thumbnail image
* Calls: SubtitleItem
* Input: String text, String subtitle, Bitmap image
* Input(2): String text, String subtitle, Bitmap image, int index,
*           int image width, int image height
* Returns: N/A
*
****************************************************************/

public class ThumbnailItem extends SubtitleItem {
   
   /**
    * The drawable's resource id.
    */
   public int drawableId;
   
   /**
    * Each constructor sets either a drawable id or a bitmap, never both; the unused one stays 0 or
    * null.
    */
   public Bitmap bitmap;
   /**
    * Width and height stay 0 for the empty and three-argument constructors; only the index
    * constructors set them.
    */
   public int mImageWidth;
   public int mImageHeight;
   
   /**
    * Creates an empty ThumbnailItem.
    */ 
   public ThumbnailItem() {
   }
   
   /**
    * Creates a ThumbnailItem.
    * @param text the text.
    * @param subtitle the subtitle.
    * @param thumbnailId the thumbnail, passed as a drawable resource id.
    */
   public ThumbnailItem(String text, String subtitle, int thumbnailId) {
      super(text, subtitle);
      this.drawableId = thumbnailId;
      bitmap = null;
   }
   
   public ThumbnailItem(String text, String subtitle, Bitmap thumbnail) {
      super(text, subtitle);
      this.drawableId = 0;
      bitmap = thumbnail;
   }
   
   /**
    * The index constructors without a size fix the thumbnail at 50 by 50.
    */
   public ThumbnailItem(String text, String subtitle, int thumbnailId, int index) {
      super(text, subtitle);
      this.drawableId = thumbnailId;
      bitmap = null;
      this.mIndex = index;
      this.mImageHeight = 50;
      this.mImageWidth = 50;
   }
   
   public ThumbnailItem(String text, String subtitle, Bitmap thumbnail, int index) {
      super(text, subtitle);
      this.drawableId = 0;
      bitmap = thumbnail;
      this.mIndex = index;
      this.mImageHeight = 50;
      this.mImageWidth = 50;
   }
   
   /**
    * Width and height are taken as given, with no range check.
    */
   public ThumbnailItem(String text, String subtitle, int thumbnailId, int index, int image_width, int image_height) {
      super(text, subtitle);
      this.drawableId = thumbnailId;
      bitmap = null;
      this.mIndex = index;
      this.mImageHeight = image_height;
      this.mImageWidth = image_width;
   }
   
   public ThumbnailItem(String text, String subtitle, Bitmap thumbnail, int index, int image_width, int image_height) {
      super(text, subtitle);
      this.drawableId = 0;
      bitmap = thumbnail;
      this.mIndex = index;
      this.mImageHeight = image_height;
      this.mImageWidth = image_width;
   }
   
   /***************************************************************
   * Function Name: newView in the class ThumbnailItem
   * Description: Create a thumbnail item view, the layout is define in XML
   * Calls: createCellFromXml
   * Input: Context context, ViewGroup parent
   * Returns: ItemView
   *
   ****************************************************************/

   public ItemView newView(Context context, ViewGroup parent) {

      // Every ThumbnailItem builds its view from this one layout.
      return createCellFromXml(context,R.layout.gd_thumbnail_item_view, parent);

   }
   
   @Override
   public void inflate(Resources resources, XmlPullParser parser, AttributeSet attrs) throws XmlPullParserException, IOException {
      // The parent attributes are read first; then only the drawable id is taken from XML.
      super.inflate(resources, parser, attrs);

      // Index 0 of this styleable holds the drawable. If the attribute is missing, the current
      // drawableId is kept.
      TypedArray a = resources.obtainAttributes(attrs, R.styleable.ThumbnailItem);
      drawableId = a.getResourceId(R.styleable.ThumbnailItem_thumbnail, drawableId);
      // The TypedArray goes back to the pool here, so it must not be read after this line.
      a.recycle();
   }
   
}
