/*
 * Lists the audio points of one tour map node and controls their playback through
 * AudioPlayerUtils, which keeps the player and the current node and URL outside this screen.
 * onCreate copies each POI with a non-blank audio URL into three lists that share indices: view
 * data, URLs and names. It then attaches to the running playback if it matches the requested node
 * and URL, and otherwise starts the requested track. AudioController tracks the current index and
 * drives the seek bar in whole seconds. A task reposted on mHandler every 100 ms refreshes the
 * position, and onDestroy removes it while the audio keeps playing.
 */
package com.cyvelor.app;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvelor.R;
import com.cyvelor.app.base.GDActivity;
import com.cyvelor.tour.TourDataManager;
import com.cyvelor.tour.type.TourDataMap;
import com.cyvelor.utils.AudioPlayerUtils;
import com.cyvelor.utils.Lists;
import com.cyvelor.widget.adapter.ItemAdapter;
import com.cyvelor.widget.greendroid.TextItem;

import java.util.List;

public class MapQuickActionAudioPlayActivity extends GDActivity {
	static private String TAG = MapQuickActionAudioPlayActivity.class.getSimpleName();

	public static String EXTRA_AUDIO_URL = "AUDIO_URL";
	
	private TourDataMap mMapData = null;
	private List<ViewData> mViewDataList = null;
	private List<String> mUrlList = null;
	private List<String> mNameList = null;
	private AudioControllerOnClickListener mAudioControllerListener = null;
	private AudioController mAudioController = null;
	
	private TextView        mCurrentTime = null;
	private TextView        mTotalTime = null;
	private TourListAdapter mListAdapter = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setActionBarContentView(R.layout.simple_list);
			
		// The intent must carry extras, and the node with this ID is cast to TourDataMap.
		int nodeId = getIntent().getExtras().getInt("TOUR_GUIDE_NODE_ID");
		mMapData = (TourDataMap) TourDataManager.getInstance().getTourDataNode(nodeId);
		if (mMapData.mPOIList == null) {
			finish();
			return;
		}

		// equals is called on this value, so the extra must be present once any POI has an audio
		// URL.
		String playUrl = getIntent().getExtras().getString(EXTRA_AUDIO_URL);
		int startIndex = 0;
		// Stays -1 if no kept POI has the requested URL; for POIs A (audio), B (none), C (audio),
		// a request for C's URL gives 1.
		int playingIndex = -1;
		
		mViewDataList = Lists.newArrayList();
		mUrlList = Lists.newArrayList();
		mNameList = Lists.newArrayList();
		
		for(TourDataMap.POI poi : mMapData.mPOIList){	
			if(poi.mAudioUrl !=null && poi.mAudioUrl.trim().length()>0)	{
				ViewData viewData = new ViewData();
				
				viewData.mFullUrl = poi.mAudioUrl;
				viewData.mName = poi.mName;
				mViewDataList.add(viewData);	
				
				mUrlList.add(poi.mAudioUrl);
				mNameList.add(poi.mName);	
				
				if(playUrl.equals(poi.mAudioUrl)) {
					playingIndex = startIndex;
				}
				// Counts only the POIs that were kept, so the index matches positions in all three
				// lists and in the list view.
				startIndex++;
			}
		}

		if(mViewDataList.isEmpty()) {
			Log.e(TAG, "There is no audio files");
			finish();				
		}
		
		// list control
		ListView listView = (ListView) findViewById(R.id.list);
		mListAdapter = new TourListAdapter(this);
		listView.setAdapter(mListAdapter);
		listView.setOnItemClickListener(new ListItemClickListener());		
		
        mCurrentTime = (TextView) findViewById(R.id.current_time);
        mTotalTime = (TextView) findViewById(R.id.total_time);          
        
		// audio control
		mAudioController = new AudioController();
        findViewById(R.id.audio_control_panel).setVisibility(View.VISIBLE);
        mAudioControllerListener = new AudioControllerOnClickListener();
        ((Button) findViewById(R.id.play_pause_button)).setOnClickListener(mAudioControllerListener);
        ((Button) findViewById(R.id.prev_button)).setOnClickListener(mAudioControllerListener);
        ((Button) findViewById(R.id.next_button)).setOnClickListener(mAudioControllerListener);
		
		// action bar
        this.setTitle(mMapData.mDisplayValue);
        getCustomizedActionBar().setHomeIcon(getResources().getDrawable(R.drawable.gd_action_bar_back));
        
		Log.e(TAG, "ID = " + nodeId + "; playUrl = " + playUrl);
		Log.e(TAG, "c ID = " + AudioPlayerUtils.getCurrentPlayListNodeId() + "; playUrl = " + AudioPlayerUtils.getCurrentPlayUrl());
		
		// keep the running playback if it is the requested one, otherwise start the requested track
		if(AudioPlayerUtils.getCurrentPlayListNodeId() == nodeId 
			&& AudioPlayerUtils.getCurrentPlayUrl().equals(playUrl)) {
			// Attaches to the running track without restarting it, then shows its length and
			// state.
			mAudioController.mIndex = playingIndex;
			mAudioController.showTotalTime();
			mAudioController.refreshUI();
		} else {
			mAudioController.play(playingIndex);
		}
	}

	@Override
	public void onClickHomeItem() {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The track plays on; only this screen's time updates end with it.
		if (mAudioController != null) {
			mAudioController.freeResource();
		}
	}

	class ListItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
			// A click position is also an index into mUrlList, because the adapter adds one item
			// per mViewDataList entry in the same order.
			if(!mViewDataList.isEmpty()) {
				mAudioController.play(pos);
			}
		}
	}
	
	class TourListAdapter extends ItemAdapter {
		public TourListAdapter(Context context) {
			super(context);
			setup();
		}
		
		public void setup() {
			for (ViewData viewData : mViewDataList) {
				add(new TextItem(viewData.mName));
            }
			notifyDataSetChanged();
		}
	}
	
	class ViewData {
        String mName;        
        String mFullUrl;
        int mStatus;
	}
	
	private class AudioControllerOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.play_pause_button:
				mAudioController.playAndPause();
                break;
			case R.id.prev_button:
				mAudioController.playPrevious();
                break;
			case R.id.next_button:
				mAudioController.playNext();
                break;
			}
		}
	}
	
	private class AudioController {
		private int mIndex = 0;
		private SeekBar mSeekBar = null;
		
		/**
		 * Seek bar units are seconds, so each position is multiplied by 1000 to get the
		 * milliseconds passed to seek.
		 */
		public class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The timer task also calls setProgress; checking fromUser keeps those updates
				// from seeking.
				if (fromUser) {
					AudioPlayerUtils.seek(progress * 1000);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				AudioPlayerUtils.seek(seekBar.getProgress() * 1000);
			}
		};
	
		private Runnable mUpdateTimeTask = new Runnable() {
			public void run() {
				// A position of 65,400 ms shows as 65 seconds.
				int currentProgress = AudioPlayerUtils.position() / 1000;
				mSeekBar.setProgress(currentProgress);
				mCurrentTime.setText(AudioPlayerUtils.makeTimeString(MapQuickActionAudioPlayActivity.this, currentProgress));
				// Reposts itself every 100 ms until removeCallbacks is called with this task.
				mHandler.postDelayed(this, 100);
			}
		};

		AudioController() {
			mSeekBar = (SeekBar) findViewById(R.id.seek_bar);
			mSeekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());
		}	
		
		public void refreshUI() {
			// Both branches post the task, so the position shows while paused as well.
			if (AudioPlayerUtils.isPlaying()) {
				setPauseIcon();
				mHandler.post(mUpdateTimeTask);
			} else {
				setPlayIcon();
				mHandler.post(mUpdateTimeTask);
			}
		}
		
		public void playAndPause() {
			if(AudioPlayerUtils.isPlaying()) {
				pause();
			} else if (AudioPlayerUtils.position() > 0) {
				resume();
			} else {
				Toast.makeText(MapQuickActionAudioPlayActivity.this, getString(R.string.tour_text_no_item), Toast.LENGTH_SHORT).show();					
			}
		}
		
		public void play(int index) {
			mIndex = index;
			// Removing the task before posting it again keeps only one copy running.
			mHandler.removeCallbacks(mUpdateTimeTask);
		
			MediaPlayer.OnCompletionListener listener = new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					// Uses the captured index, not mIndex, and wraps to the start: with 3 tracks,
					// finishing index 2 plays 0.
					int nextIndex = index + 1 >= mViewDataList.size() ? 0 : index + 1;
					play(nextIndex);
				}
			};
			
			// The full URL and name lists and the node ID go to the player; a false result shows
			// the no-item toast and leaves the UI as it was.
			if(!AudioPlayerUtils.playAudioList(MapQuickActionAudioPlayActivity.this,
				mUrlList, mNameList, index,	
				mMapData.mId, listener)) {
				Toast.makeText(MapQuickActionAudioPlayActivity.this, getString(R.string.tour_text_no_item), Toast.LENGTH_SHORT).show();					
			} else {
				showTotalTime();
				setPauseIcon();
				mHandler.post(mUpdateTimeTask);
				mListAdapter.notifyDataSetChanged();
			}
		}
	
		private void showTotalTime() {
			int duration = AudioPlayerUtils.duration();
			// The max is set in whole seconds to match the timer's progress; a duration of 125,900
			// ms gives 125.
			int totalLength = duration/1000;
			mTotalTime.setText(AudioPlayerUtils.makeTimeString(MapQuickActionAudioPlayActivity.this, totalLength));
			mSeekBar.setMax(totalLength);
		}
	
		public void pause() {
			setPlayIcon();
			AudioPlayerUtils.pause();
			mHandler.removeCallbacks(mUpdateTimeTask);		
		}
	
		public void resume() {
			setPauseIcon();
			mHandler.post(mUpdateTimeTask);
			AudioPlayerUtils.resume();	
		}
	
		public void playPrevious() {
			// Wraps to the end: going back from index 0 with 4 tracks plays index 3.
			mIndex--;
			if (mIndex < 0) {
				mIndex = mViewDataList.size() - 1;
			}
			play(mIndex);
		}
	
		public void playNext() {
			mIndex++;
			if (mIndex >= mViewDataList.size()) {
				mIndex = 0;
			}
			play(mIndex);
		}
		
		public boolean isPlaying() {
			return AudioPlayerUtils.isPlaying();			
		}
	
		private void setPlayIcon() {
	        findViewById(R.id.play_pause_button).setBackgroundResource(android.R.drawable.ic_media_play);
		}
	
		private void setPauseIcon() {
	        findViewById(R.id.play_pause_button).setBackgroundResource(android.R.drawable.ic_media_pause);
		}
		
		/**
		 * Stops only the UI updates; the player is not stopped.
		 */
		private void freeResource() {
			mHandler.removeCallbacks(mUpdateTimeTask);
		}
	}
}
