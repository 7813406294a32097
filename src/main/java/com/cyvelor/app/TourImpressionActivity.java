/*
 * Shows a guide's impression pictures as one large image above a thumbnail Gallery, with an
 * optional description below the picture. onCreate looks up the guide from the TOUR_GUIDE_NODE_ID
 * extra and turns the first item list of its impression section into ViewData entries. Gallery
 * selections and horizontal flings on the large image both lead to switchImage, which loads the
 * picture and text through mHandler. mPosition is the shared current index: switchImage sets it,
 * the fling handler checks it against the list bounds, and onPause stores it in shared preferences
 * under the guide's display value. Bitmaps held by the adapter cache and by mBitmap are recycled
 * in onDestroy.
 */
package com.cyvelor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvelor.R;
import com.cyvelor.app.base.GDActivity;
import com.cyvelor.tour.TourDataManager;
import com.cyvelor.tour.TourUtils;
import com.cyvelor.tour.type.BaseTourData;
import com.cyvelor.tour.type.TourDataCombinedItem;
import com.cyvelor.tour.type.TourDataGuide;
import com.cyvelor.tour.type.TourDataItem;
import com.cyvelor.tour.type.TourDataItemList;
import com.cyvelor.tour.type.TourDataSection;
import com.cyvelor.utils.ImageUtils;
import com.cyvelor.utils.Lists;
import com.cyvelor.utils.Maps;
import com.cyvelor.view.FloatPanel;

import java.util.List;
import java.util.Map;

public class TourImpressionActivity extends GDActivity {
    private static final String TAG = "TourImpressionActivity";

    private static final String LAST_IMPRESSION = "last_impression";

    /**
     * Guide node found by id; its mDisplayValue prefixes every preference key this activity reads
     * or writes.
     */
    private TourDataGuide mTourDataGuide;

    private TourDataItemList mTourItemList;

    /**
     * One entry per combined item that has a picture, in item-list order; gallery positions and
     * mPosition index into this list.
     */
    private List<ViewData> mViewDataList;

    private ImageView mImageView;

    private TextView mDescriptionView;

    private Gallery mGallery;

    /**
     * Large picture currently shown in mImageView, kept so it can be recycled once a newer one
     * replaces it or the activity is destroyed.
     */
    private Bitmap mBitmap;

    private ImageAdapter mImageAdapter;

    private SharedPreferences mSharedPreferences;

    private FloatPanel mFloatMenu;

    /**
     * Index of the latest selection, set at once by switchImage before its posted work loads the
     * picture.
     */
    private int mPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarContentView(R.layout.tour_impression_activity);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            Log.e(TAG, "No guide node id passed in");
            finish();
            return;
        }

        // A missing id reads as 0; an id that names no node is caught by the null check below.
        int guideId = bundle.getInt("TOUR_GUIDE_NODE_ID");
        mTourDataGuide = (TourDataGuide) TourDataManager.getInstance().getTourDataNode(guideId);
        if (mTourDataGuide == null) {
            Log.e(TAG, "Can not find guide file.");
            finish();
            return;
        }

        // only one section
        TourDataSection impressionSection = mTourDataGuide
                .getSection(BaseTourData.ST_IMPRESSION);
        if (impressionSection != null && impressionSection.hasItemList()) {
            // Only the first item list of the section is used; any further lists are not read.
            mTourItemList = impressionSection.mItemListList.get(0);
            if (mTourItemList == null || !mTourItemList.hasCombinedItem()) {
                Log.e(TAG, "No COMBINED_ITEM under ITEM_LIST");
                finish();
                return;
            }
        } else {
            Log.e(TAG, "No SECTION or no ITEM_LIST under SECTION impression");
            finish();
            return;
        }

        mViewDataList = Lists.newArrayList();

        // Within one combined item, a later image or text item overwrites an earlier one of the
        // same type, so each entry holds at most one picture and one description.
        for (TourDataCombinedItem combinedItem : mTourItemList.mCombinedItemList) {
            if (combinedItem.hasItem()) {
                ViewData viewData = new ViewData();
                for (TourDataItem item : combinedItem.mItemList) {
                    if (item.mItemType == BaseTourData.IT_IMAGE) {
                        viewData.mImagePath = item.mFullPath;
                    } else if (item.mItemType == BaseTourData.IT_TEXT) {
                        // The path is kept even when inline text exists; switchImage uses
                        // mDescription first and reads the file only when no inline text was
                        // given.
                        viewData.mDescrPath = item.mFullPath;
                        if (item.mText != null) {
                            viewData.mDescription = item.mText;
                        }
                    }
                }
                // only image is necessary, text description is optional
                if (viewData.mImagePath != null) {
                    // Example: a combined item with only a text item adds nothing, so gallery
                    // positions count only entries that have a picture.
                    mViewDataList.add(viewData);
                }
            }
        }

        mImageView = (ImageView) findViewById(R.id.image);
        mDescriptionView = (TextView) findViewById(R.id.description);

        mGallery = (Gallery) findViewById(R.id.gallery);
        mImageAdapter = new ImageAdapter(this);
        mGallery.setAdapter(mImageAdapter);
        mGallery.setOnItemSelectedListener(new Gallery.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Both thumbnail taps and setSelection calls arrive here, which makes this the one
                // path that updates the large picture.
                switchImage(position, false, false);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Example: a fling from x=200 to x=150 gives 50 > 30, which moves to the next
                // image unless mPosition is already the last index; a move of 30 pixels or less
                // either way returns false.
                if (e1.getX() - e2.getX() > 30.0F) {
                    if (mPosition < mViewDataList.size() - 1) {
                        ImageUtils.scrollGallery(mGallery, 1);
                    }
                    // The fling is consumed even at the last image, where nothing scrolls.
                    return true;
                } else if (e1.getX() - e2.getX() < -30.0F) {
                    if (mPosition > 0) {
                        ImageUtils.scrollGallery(mGallery, -1);
                    }
                    return true;
                }
                return false;
            }
        });

        // A long-clickable view accepts the down event, so the move and up events that follow keep
        // reaching the listener and the detector can see a whole fling.
        mImageView.setLongClickable(true);
        mImageView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });

        // show ActionBar
        getCustomizedActionBar().setHomeIcon(
                getResources().getDrawable(R.drawable.gd_action_bar_back));
        setTitle(impressionSection.mDisplayValue);

        // The saved position is keyed by the guide name, so each guide resumes on its own image;
        // it defaults to the first image, also when it lies beyond the images the guide has now.
        final int lastPosition = mSharedPreferences.getInt(mTourDataGuide.mDisplayValue
                + LAST_IMPRESSION, 0);
        mHandler.post(new Runnable() {
            public void run() {
                // The selection is queued on mHandler instead of being set at once; the selection
                // event it causes runs switchImage, which shows the restored picture.
                mGallery.setSelection(lastPosition < mViewDataList.size() ? lastPosition : 0);
            }
        });

        // The panel is shown by the first back press and checked on later ones.
        mFloatMenu = new FloatPanel(this, mTourDataGuide);
    }

    @Override
    public void onClickHomeItem() {
        // The action bar's back icon behaves exactly like the back key.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // First back press opens the float panel; a second press while it is showing closes the
        // activity.
        if (mFloatMenu.isShow()) {
            this.finish();
        } else {
            mFloatMenu.show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // This key, the bare guide name, records which section of the guide was open last; the
        // information tab activity writes ST_INFORMATION under the same key.
        editor.putInt(mTourDataGuide.mDisplayValue, BaseTourData.ST_IMPRESSION);
        editor.putInt(mTourDataGuide.mDisplayValue + LAST_IMPRESSION, mPosition);
        editor.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The thumbnails and the large picture are shown by no view any more.
        if (mImageAdapter != null) {
            mImageAdapter.freeResource();
        }
        // Both can still be null when onCreate ended early, and mBitmap stays null until the first
        // picture decodes.
        if (mBitmap != null) {
            mBitmap.recycle();
        }
    }

    /**
     * Left empty without calling super, so nothing goes into the bundle; the selection survives
     * only through the preference written in onPause.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    /**
     * The flags pick the animation: slide in when the change comes from a gesture, fade in
     * otherwise. The only call shown passes false for both, so the fade is the one used.
     */
    private void switchImage(final int position, final boolean updateFromGesture,
            final boolean leftOutRightIn) {
        mPosition = position;

        mHandler.post(new Runnable() {
            public void run() {
                // position comes from the gallery, so it lies within mViewDataList.
                ViewData viewData = mViewDataList.get(position);

                Bitmap bitmap = null;
                if (viewData.mImagePath != null) {
                    // The large picture is decoded from the file on every switch; the adapter's
                    // thumbnail cache is not used for it.
                    bitmap = TourUtils.decodeBitmapFile(
                            viewData.mImagePath,
                            200);
                }
                // If decoding fails the view is cleared, while mBitmap keeps the previous picture
                // until the next successful decode or onDestroy.
                mImageView.setImageBitmap(bitmap);

                if (bitmap != null) {
                    if (updateFromGesture) {
                        if (leftOutRightIn) {
                            mImageView.startAnimation(AnimationUtils.loadAnimation(
                                    TourImpressionActivity.this, R.anim.slide_right_in));
                        } else {
                            mImageView.startAnimation(AnimationUtils.loadAnimation(
                                    TourImpressionActivity.this, R.anim.slide_left_in));
                        }
                    } else {
                        mImageView.startAnimation(AnimationUtils.loadAnimation(
                                TourImpressionActivity.this, R.anim.fade_in));
                    }

                    // The new bitmap is set on the view before the old one is recycled, so the
                    // view never draws a recycled bitmap.
                    if (mBitmap != null) {
                        mBitmap.recycle();
                    }
                    mBitmap = bitmap;

                    // Makes the gallery ask for its views again; cached thumbnails mean this does
                    // not decode them again.
                    mImageAdapter.notifyDataSetChanged();
                }

                // Cleared first so an older description does not stay on screen when this entry
                // has none or its file cannot be read.
                mDescriptionView.setText("");
                if (viewData.mDescription != null) {
                    mDescriptionView.setText(viewData.mDescription);
                } else if (viewData.mDescrPath != null) {
                    String plainText = TourUtils.decodePlainText(viewData.mDescrPath);
                    if (plainText != null) {
                        // The text read from the file is stored back into the entry, so a later
                        // visit to this image does not read the file again.
                        viewData.mDescription = plainText;
                        mDescriptionView.setText(viewData.mDescription);
                    }
                }
            }
        });
    }

    /**
     * Feeds the thumbnail strip straight from mViewDataList, caching one decoded thumbnail per
     * image path.
     */
    private class ImageAdapter extends BaseAdapter {
        private Context mContext;

        private int mGalleryItemBackground;

        /**
         * Maps image path to its decoded thumbnail; entries that share a path share one bitmap,
         * and freeResource recycles each stored bitmap once.
         */
        private Map<String, Bitmap> mNameBitmapMap;

        public ImageAdapter(Context c) {
            mContext = c;
            mNameBitmapMap =  Maps.newHashMap();
            TypedArray typeArray = mContext.obtainStyledAttributes(R.styleable.GalleryTheme);
            // Falls back to 0 when the theme does not set a gallery item background.
            mGalleryItemBackground = typeArray.getResourceId(R.styleable.GalleryTheme_android_galleryItemBackground, 0);
            typeArray.recycle();
        }

        public int getCount() {
            return mViewDataList.size();
        }

        public Object getItem(int position) {
            // The position itself serves as both the item and its id.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // A new ImageView is built on every call and convertView is not reused, so only the
            // bitmap cache saves work.
            ImageView imageView = new ImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setLayoutParams(new Gallery.LayoutParams(GlobalParam.GALLERY_IMAGE_WIDTH,
                    GlobalParam.GALLERY_IMAGE_HEIGHT));
            imageView.setBackgroundResource(mGalleryItemBackground);

            ViewData viewData = mViewDataList.get(position);
            Bitmap bitmap = null;
            if (viewData.mImagePath != null) {
                // A cache hit skips decoding; a miss decodes at the gallery thumbnail width.
                bitmap = mNameBitmapMap.get(viewData.mImagePath);
                if (bitmap == null) {
                    bitmap = TourUtils.decodeBitmapFile(viewData.mImagePath,
                            GlobalParam.GALLERY_IMAGE_WIDTH);
                }
            }
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                // Stored only after a successful decode, so a path that failed is tried again next
                // time.
                mNameBitmapMap.put(viewData.mImagePath, bitmap);
            }

            return imageView;
        }

        private void freeResource() {
            for (Map.Entry<String, Bitmap> entry : mNameBitmapMap.entrySet()) {
                // Only called from onDestroy, when no gallery view shows these bitmaps any more.
                entry.getValue().recycle();
            }

            mNameBitmapMap.clear();
        }
    }

    class ViewData {
        private String mDescrPath;

        private String mImagePath;

        private String mDescription;
    }

    /**
     * Created in onCreate and given every touch on the large image by that image's touch listener.
     */
    GestureDetector mGestureDetector;
}
