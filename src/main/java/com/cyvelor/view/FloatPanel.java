/*
 * Builds a floating navigation panel over the host activity's content, held in a ViewSwitcher that
 * flips between the button panel and a collapsed view with a show tab. The constructor wires the
 * buttons, places the switcher near mid-screen, marks the button matching the host activity, and
 * schedules an auto-hide after 2500 ms. Clicking an unselected button restarts that countdown,
 * finishes the host and starts the matching activity with the tour guide id. A touch on the
 * switcher outside the home-button rectangle from GlobalParam hides the panel at once.
 */
package com.cyvelor.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.cyvelor.R;
import com.cyvelor.app.GlobalParam;
import com.cyvelor.app.TourImpressionActivity;
import com.cyvelor.app.TourInformationTabActivity;
import com.cyvelor.app.TourRouteActivity;
import com.cyvelor.app.TourSightListActivity;
import com.cyvelor.tour.type.TourDataGuide;

import java.util.Timer;
import java.util.TimerTask;

public class FloatPanel{
	private static String TAG = "FloatPanel";

	private Activity mActivity;
	private TourDataGuide mTourDataGuide;
	
	private ViewSwitcher mSwitcher;
	
	private LinearLayout mBtnPanel;
	
	private Button mBtnImpression;

	private Button mBtnInfo;
	private Button mBtnSight;
	private Button mBtnRoute;
	private View mBtnInfoSeperator;
	private View mBtnSightSeperator;
	private View mBtnRouteSeperator;

	private RelativeLayout mHide;
	private ImageView mBtnHide;
	private RelativeLayout mShow;
	private ImageView mBtnShow;
	/**
	 * Tracks which switcher child is displayed; hide and show flip the switcher only when this
	 * says the other child is showing, so repeated calls do not toggle it back.
	 */
	private boolean mIsShown;
	
	/**
	 * At most one auto-hide is pending, because setAutoHide cancels the previous timer and task
	 * before scheduling new ones.
	 */
	private Timer mTimer;
	private TimerTask mTask;
	
	public FloatPanel(Activity activity, TourDataGuide tourDataGuide)
	{
		mActivity = activity;
		mTourDataGuide = tourDataGuide;
		
		LayoutInflater inflater = (LayoutInflater)mActivity.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mSwitcher = (ViewSwitcher)inflater.inflate(R.layout.float_panel, null);
		
		mBtnPanel = (LinearLayout)mSwitcher.findViewById(R.id.btn_panel);
		
		mBtnImpression = (Button)mSwitcher.findViewById(R.id.btn_impression);
		mBtnInfo = (Button)mSwitcher.findViewById(R.id.btn_info);
		mBtnSight = (Button)mSwitcher.findViewById(R.id.btn_sight);
		mBtnRoute = (Button)mSwitcher.findViewById(R.id.btn_route);
		mBtnInfoSeperator = mSwitcher.findViewById(R.id.btn_info_seperator);
		mBtnSightSeperator = mSwitcher.findViewById(R.id.btn_sight_seperator);
		mBtnRouteSeperator = mSwitcher.findViewById(R.id.btn_route_seperator);
		
		View.OnClickListener onClickListener = new BtnOnClickListener();
		mBtnImpression.setOnClickListener(onClickListener);
		mBtnInfo.setOnClickListener(onClickListener);
		mBtnSight.setOnClickListener(onClickListener);
		mBtnRoute.setOnClickListener(onClickListener);
		
		showBtnImpression();
		showBtnSummary();
		showBtnSight();
		showBtnRoute();
		
		mHide = (RelativeLayout)mSwitcher.findViewById(R.id.hide);
		mBtnHide = (ImageView)mSwitcher.findViewById(R.id.btn_hide); 
		mBtnHide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		
		mShow = (RelativeLayout)mSwitcher.findViewById(R.id.show);
		mBtnShow = (ImageView)mSwitcher.findViewById(R.id.btn_show); 
		mBtnShow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				show();
			}
		});
		
		// Must run before the reads of SCREEN_HEIGHT and the home-button bounds below.
		GlobalParam.initParam(activity);
		
		// The window's own attributes are reused as the layout params for the added view, with
		// gravity set to bottom-left.
		WindowManager.LayoutParams wlp = activity.getWindow().getAttributes();
		wlp.gravity= Gravity.BOTTOM| Gravity.LEFT;
		
		// Measuring with zero specs means unspecified size, so the measured height is known before
		// layout. With a 1280 px screen and a 600 px panel, the top padding is 640 - 200 = 440.
		mSwitcher.measure(0, 0);
		mSwitcher.setPadding(0, GlobalParam.SCREEN_HEIGHT/2-mSwitcher.getMeasuredHeight()/3, 0, 0);
		
		activity.getWindow().addContentView(mSwitcher, wlp);

		setSelected();
		
		// Must be true before any hide runs, because hide only flips the switcher when the panel
		// is shown.
		mIsShown = true;
		setAutoHide();
		
		mSwitcher.setOnTouchListener(new View.OnTouchListener() {	
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if((event.getY() <= GlobalParam.SCREEN_HOME_BTN_BOTTOM && event.getY() >= GlobalParam.SCREEN_HOME_BTN_TOP
						&& event.getX() >= GlobalParam.SCREEN_HOME_BTN_LEFT && event.getX() <= GlobalParam.SCREEN_HOME_BTN_RIGHT))
				{
					// touches inside the home button area leave the panel as it is
				}
				else
					hide();
				// Returning false leaves the touch unconsumed, so it still reaches other handlers.
				return false;
			}
		});
	}
	
	public boolean isShow()
	{
		return mIsShown;
	}
	
	/**
	 * Only exact class matches select a button; any other activity class leaves all four buttons
	 * unselected.
	 */
	void setSelected()
	{
		Class clz = mActivity.getClass();
		
		if(clz.equals(TourImpressionActivity.class))
		{
			mBtnImpression.setSelected(true);
		}
		else if(clz.equals(TourInformationTabActivity.class))
		{
			mBtnInfo.setSelected(true);
		}
		else if(clz.equals(TourSightListActivity.class))
		{
			mBtnSight.setSelected(true);
		}
		else if(clz.equals(TourRouteActivity.class))
		{
			mBtnRoute.setSelected(true);
		}
	}
	
	void showBtnImpression()
	{
		mBtnImpression.setVisibility(View.VISIBLE);
	}
	
	void showBtnSummary()
	{
		mBtnInfo.setVisibility(View.VISIBLE);
		mBtnInfoSeperator.setVisibility(View.VISIBLE);
	}
	
	void showBtnSight()
	{
		mBtnSight.setVisibility(View.VISIBLE);
		mBtnSightSeperator.setVisibility(View.VISIBLE);
	}
	
	void showBtnRoute()
	{
		mBtnRoute.setVisibility(View.VISIBLE);
		mBtnRouteSeperator.setVisibility(View.VISIBLE);
	}
	
	void setAllUnselected()
	{
		mBtnImpression.setSelected(false);
		mBtnInfo.setSelected(false);
		mBtnSight.setSelected(false);
		mBtnRoute.setSelected(false);
	}

	void hide()
	{
		// Cancelling first drops a pending auto-hide when the panel is hidden by hand or by touch.
		mTimer.cancel();
		
		if(mIsShown)
		{
			Animation inAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.slide_left_in);
			inAnimation.setDuration(800);
			Animation outAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.slide_left_out);
			outAnimation.setDuration(800);
			
			mSwitcher.setInAnimation(inAnimation);
			mSwitcher.setOutAnimation(outAnimation);
			// Lines the collapsed view up with the bottom of the button panel, for example a 400
			// px panel and an 80 px hide row give 320 px of top padding.
			mShow.setPadding(0, mBtnPanel.getHeight() - mHide.getHeight(), 0, 0);
			mSwitcher.showNext();
			
			mIsShown = false;
		}
	}
	
	public void show()
	{
		if(!mIsShown)
		{
			Animation inAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.slide_left_in);
			inAnimation.setDuration(800);
			
			mSwitcher.setInAnimation(inAnimation);
			// Clears the out-animation that hide set, so showing only slides the panel in.
			mSwitcher.setOutAnimation(null);
			mSwitcher.showNext();
			
			mIsShown = true;
		}
	}
	
	private void setAutoHide()
	{
		if(mTimer != null) mTimer.cancel();
		if(mTask != null) mTask.cancel();
		
		mTimer = new Timer();
		mTask = new TimerTask() {
			// posts the hide back to the UI thread
			Handler handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {

					switch (msg.what) {
						case 1:
							hide();
							break;
						default:
							break;
					}
					super.handleMessage(msg);
				}
			};
			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);

				// The task runs once, so the timer is cancelled afterwards to end its thread.
				if(mTimer != null) mTimer.cancel();
			}
		};				
		mTimer.schedule(mTask, 2500);
	}
	
	class BtnOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			
			// Every click restarts the 2500 ms countdown, including a click on the already
			// selected button.
			setAutoHide();
			
			// Clicking the selected button does nothing more, since that activity is already the
			// host.
			if(!v.isSelected())
			{
				setAllUnselected();
				
				v.setSelected(true);

				Intent intent = null;
				if(v == mBtnImpression)
					intent = new Intent(mActivity, TourImpressionActivity.class);
				else if(v == mBtnInfo)
					intent = new Intent(mActivity, TourInformationTabActivity.class);
				else if(v == mBtnSight)
					intent = new Intent(mActivity, TourSightListActivity.class);
				else if(v == mBtnRoute)
					intent = new Intent(mActivity, TourRouteActivity.class);
				
				if(intent == null)
					return;
				
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
				// Without a tour guide, the started activity receives -1 as the node id.
				if(mTourDataGuide != null)
					intent.putExtra("TOUR_GUIDE_NODE_ID", mTourDataGuide.mId);
				else
					intent.putExtra("TOUR_GUIDE_NODE_ID", -1);
				
				// The host is finished before the new activity starts; the fade transition
				// replaces the default animation.
				mActivity.finish();
				mActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				mActivity.startActivity(intent);
			}
		}
	}
}
