/*
 * Shows the image items of one travel section of a tour guide as a slideshow, one picture at a
 * time. onCreate looks the section up by the id passed in the intent, collects its image items
 * into mViewDataList, and finishes the activity when any step finds nothing to show. Flings on the
 * image and the two slide buttons both go through switchImage, which stores the new position at
 * once and posts the decode and display to mHandler. Touching the image shows the button panel and
 * setSlideBtnFadeOut hides it two seconds later, while the position is saved per guide in onPause
 * and read back in onCreate.
 */
package com.cyvelor.app;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvelor.R;
import com.cyvelor.app.base.GDActivity;
import com.cyvelor.tour.TourDataManager;
import com.cyvelor.tour.TourUtils;
import com.cyvelor.tour.type.BaseTourData;
import com.cyvelor.tour.type.TourDataItem;
import com.cyvelor.tour.type.TourDataItemList;
import com.cyvelor.tour.type.TourDataSection;
import com.cyvelor.utils.Lists;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TourTravelActivity extends GDActivity {
	private static String TAG = TourTravelActivity.class.getSimpleName();
	
	/**
	 * Suffix added to the root node's display value to form the preference key, so each guide
	 * keeps one saved position.
	 */
	private static final String LAST_TRAVEL = "last_travel";
	
	/**
	 * Title and image path copied from one image item; mViewDataList holds one per image in item
	 * order, so an index into it is a slideshow position.
	 */
	class ViewData {
		public String mTitle;
		public String mImagePath;
	};
	
	class ViewHolder {
		TextView mTitle;
		TextView mDescription;
		ImageView mImage;
		ImageView mDecorator;
	}
	
	/**
	 * Index into mViewDataList of the picture shown or being loaded; switchImage sets it before
	 * the bitmap is decoded, so buttons and flings step from the newest target.
	 */
	private int mPosition;
	
	private ImageView mImageView;
	private RelativeLayout mBtnPanel;
	private ImageButton mBtnSlideLeft;
	private ImageButton mBtnSlideRight;
	
	private List<ViewData> mViewDataList;
	private TourDataSection mTourDataSection;
	GestureDetector mGestureDetector;

	private TimerTask mTask;
	private Timer mTimer;
	/**
	 * Bitmap currently set on mImageView, kept so it can be recycled once a newer one has replaced
	 * it.
	 */
	private Bitmap mBitmap;

	private SharedPreferences mSharedPreferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setActionBarContentView(R.layout.tour_travel_activity);
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle == null) {
			Log.e(TAG, "No guide node id passed in");
			finish();
			return;
		}
		
		int id = bundle.getInt("TOUR_GUIDE_NODE_ID");
		mTourDataSection = (TourDataSection) TourDataManager.getInstance().getTourDataNode(id);
		if (mTourDataSection == null || !mTourDataSection.hasItemList()) {
			Log.e(TAG, "No SECTION or no ITEM_LIST under SECTION travel");
			finish();
			return;
		}
		
		// 40050: travel section type
		if (mTourDataSection.mSectionType != BaseTourData.ST_TRAVEL) {
			Log.e(TAG, "Section type is not travel");
			finish();
			return;
		}
		
		// Only the first item list of the section is read; items in any further lists are not
		// shown.
		TourDataItemList itemList = mTourDataSection.mItemListList.get(0);
		if (itemList == null || !itemList.hasItem()) {
			Log.e(TAG, "No ITEM under ITEM_LIST");
			finish();
			return;
		}
		
		mViewDataList  = Lists.newArrayList();
		// Non-image items are skipped, so positions count images only: items image, text, image
		// give positions 0 and 1.
		for (TourDataItem item : itemList.mItemList) {
			// 20030: image item type
			if (item.mItemType == BaseTourData.IT_IMAGE) {
				ViewData viewData = new ViewData();
				viewData.mImagePath = item.mFullPath;
				viewData.mTitle = item.mDisplayValue;
				mViewDataList .add(viewData);
			}
		}
		
		if (mViewDataList.size() == 0) {
			Log.e(TAG, "No valid image ITEM under ITEM_LIST");
			finish();
			return;
		}
		
		ButtonOnClickListener listener = new ButtonOnClickListener();

		mBtnPanel = (RelativeLayout) findViewById(R.id.btn_panel);
		mBtnSlideLeft = (ImageButton) findViewById(R.id.btn_slide_left);
		mBtnSlideRight = (ImageButton) findViewById(R.id.btn_slide_right);
		mBtnSlideLeft.setOnClickListener(listener);
		mBtnSlideRight.setOnClickListener(listener);
		
		mImageView = (ImageView) findViewById(R.id.image);
		
		mGestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			public boolean onFling(MotionEvent e1, MotionEvent e2, float speedX, float speedY) {
				// A horizontal fling of more than 30 pixels moves one picture: a start x of 400
				// and an end x of 300 give 100, so the next picture is shown, and a negative
				// difference shows the previous one; at either end the fling is still consumed but
				// nothing changes.
				if (e1.getX() - e2.getX() > 30) {
					if (mPosition < mViewDataList.size() - 1) {
						switchImage(mPosition + 1, true, true /* slide left */);
					}
					return true;
				} else if (e1.getX() - e2.getX() < -30) {
					if (mPosition > 0) {
						switchImage(mPosition - 1, true, false /* slide right */);
					}
					return true;
				}
				
				return false;
			}
		});
		mImageView.setLongClickable(true);
		mImageView.setOnTouchListener(new ViewOnTouchListener());
		
		// Set titlebar
		setTitle(mTourDataSection.mDisplayValue);
		getCustomizedActionBar().setHomeIcon(getResources().getDrawable(R.drawable.gd_action_bar_back));

		// Load last view
		int lastViewedId = mSharedPreferences.getInt(mTourDataSection.getRoot().mDisplayValue + LAST_TRAVEL, 0);
		// The key is the guide's, so a position saved in another travel section or with older data
		// can lie beyond these pictures: then the first is shown.
		if (lastViewedId >= mViewDataList.size()) {
			lastViewedId = 0;
		}
		// The first display fades in rather than sliding, since updateFromGesture is false.
		switchImage(lastViewedId, false, true);
	}
	
	@Override
	public void onClickHomeItem() {
		onBackPressed();
	}
	
	@Override
	public void onBackPressed() {
		// Back and the home icon are both handed to the parent activity instead of closing this
		// one directly.
		getParent().onBackPressed();
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		// Fades the whole content in each time the activity comes to the front.
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		getContentView().setAnimation(anim);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// onCreate may have finished before a section was found, and then there is no guide key to
		// save under.
		if (mTourDataSection == null) {
			return;
		}
		
		// Save last viewed travel
		SharedPreferences.Editor edit = mSharedPreferences.edit();
		// Writes mPosition under the same guide key read in onCreate; commit writes it
		// synchronously.
		edit.putInt(mTourDataSection.getRoot().mDisplayValue + LAST_TRAVEL, mPosition);
		edit.commit();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels a pending panel fade-out together with its timer thread.
		if (mTimer != null) {
			mTimer.cancel();
		}
	}
	
	/**
	 * Shows the picture at pos, which callers keep within 0 to size minus 1; leftOutRightIn picks
	 * slide_right_in when moving forward and slide_left_in when moving back, and a call not from a
	 * gesture fades in instead.
	 */
	private void switchImage(final int pos, final boolean updateFromGesture, final boolean leftOutRightIn) {
		mPosition = pos;
		mHandler.post(new Runnable() {	
			@Override
			public void run() {
				ViewData viewData = mViewDataList.get(pos);
				Bitmap imageBitmap = null;
				if (viewData.mImagePath != null) {
					imageBitmap = TourUtils.decodeBitmapFile(viewData.mImagePath);
				}
				
				// A null bitmap, from a missing path or a failed decode, still clears the view,
				// but then the previous bitmap is kept, no animation runs and the buttons stay as
				// they were.
				mImageView.setImageBitmap(imageBitmap);
				
				if (imageBitmap != null) {
					if (updateFromGesture) {
						if (leftOutRightIn) {
							mImageView.startAnimation(AnimationUtils.loadAnimation(TourTravelActivity.this, R.anim.slide_right_in));
						} else {
							mImageView.startAnimation(AnimationUtils.loadAnimation(TourTravelActivity.this, R.anim.slide_left_in));
						}	
					} else {
						mImageView.startAnimation(AnimationUtils.loadAnimation(TourTravelActivity.this, R.anim.fade_in));
					}
					
					// clean up the memory
					if (mBitmap != null) {
						// The old bitmap is recycled only after the new one is set on the view, so
						// the view is never left drawing a recycled bitmap.
						mBitmap.recycle();
					}

					mBitmap = imageBitmap;
					mBtnSlideLeft.setVisibility(View.VISIBLE);
					mBtnSlideRight.setVisibility(View.VISIBLE);

					// The left button hides on the first image and the right one on the last, both
					// for a single image.
					if (mPosition == 0) {
						mBtnSlideLeft.setVisibility(View.INVISIBLE);
					}
					if (mPosition == mViewDataList.size() - 1) {
						mBtnSlideRight.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
	}
	
	/**
	 * Every touch on the image shows the button panel and restarts its hide timer before the event
	 * goes on to the gesture detector.
	 */
	class ViewOnTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Animation animation = AnimationUtils.loadAnimation(TourTravelActivity.this, R.anim.fade_in);
			mBtnPanel.setAnimation(animation);
			mBtnPanel.setVisibility(View.VISIBLE);
			
			setSlideBtnFadeOut();
			
			return mGestureDetector.onTouchEvent(event);
		}
	}
	
	/**
	 * Each button steps one picture the way a fling does and restarts the hide timer; taps at
	 * either end do nothing.
	 */
	class ButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			if (view == mBtnSlideRight) {
				if (mPosition < mViewDataList.size() - 1) {
					switchImage(mPosition + 1, true, true /* slide left */);
					setSlideBtnFadeOut();
				}
			} else if (view == mBtnSlideLeft) {
				if (mPosition > 0) {
					switchImage(mPosition - 1, true, false /* slide right */);
					setSlideBtnFadeOut();
				}
			}
		}
	}
	
	/**
	 * Hides the button panel two seconds after the latest call: the earlier timer and task are
	 * cancelled first, so repeated touches keep pushing the hide back.
	 */
	private void setSlideBtnFadeOut() {
		if (mTimer != null) {
			mTimer.cancel();
		}
		
		if (mTask != null) {
			mTask.cancel();
		}
		
		mTimer = new Timer();
		mTask = new TimerTask() {
			@SuppressLint("HandlerLeak")
			Handler handler = new Handler() { 
				public void handleMessage(Message msg) {
					switch (msg.what) {
						case 1:
							// The fade-out runs only while the panel is shown, and the timer is
							// then cancelled and cleared because it has no more work.
							if (mBtnPanel.isShown()) {
								Animation animation = AnimationUtils.loadAnimation(TourTravelActivity.this, R.anim.fade_out);
								mBtnPanel.setAnimation(animation);
								mBtnPanel.setVisibility(View.INVISIBLE);

								if (mTimer != null) {
									mTimer.cancel();
									mTimer = null;
								}
							}
						break;
					}
					super.handleMessage(msg);
				}
			};
			
			public void run() {
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		};
		
		mTimer.schedule(mTask, 2000); 
	}
}
