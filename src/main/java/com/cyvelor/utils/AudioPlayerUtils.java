/*
 * Keeps one process-wide MediaPlayer and plays one entry of a caller-supplied playlist at a time.
 * playAudioList stores the url list, the name list and the node id in static fields, then resolves
 * the chosen entry to a file path through TourDataManager. playAudio releases any previous player,
 * creates and starts a new one, and posts an ongoing notification built from the same index. The
 * transport methods act on whichever player is current and do nothing, or return 0 or false, when
 * there is none. makeTimeString formats a second count through a shared Formatter.
 */
package com.cyvelor.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.cyvelor.R;
import com.cyvelor.app.MapQuickActionAudioPlayActivity;
import com.cyvelor.tour.TourDataManager;

import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class AudioPlayerUtils {
	private static final String TAG = "AudioPlayerUtil";
	/**
	 * A fixed id, so each notify replaces the earlier notification instead of adding another.
	 */
	private static int NOTIF_STATUS_ID = 811227;

	/**
	 * Null until a create succeeds, and again after a failed create or an exception in playAudio.
	 */
	private static MediaPlayer mMediaPlayer = null;
	
	/**
	 * Both lists are indexed in parallel by mIndex; the name list must hold an entry at every
	 * index that is played, or building the notification throws.
	 */
	private static List<String> mPlayUrlList = null;
	private static List<String> mPlayNameList = null;
	//当前正在播放的序号
	private static int mIndex;
	
	/**
	 * Sent in the notification's broadcast extras and returned by getCurrentPlayListNodeId.
	 */
	private static int mCurrentTourDataNodeId;
	
	private static NotificationManager mNotificationManager = null;
	
	
	/**
	 * The lists and nodeId are stored even when pos is rejected; for example, pos 3 on a
	 * three-entry list returns false without playing.
	 */
	public static boolean playAudioList(Context context, 
			List<String> playUrlList, List<String> playNameList, int pos, int nodeId, 
			MediaPlayer.OnCompletionListener listener ){
		mPlayUrlList = playUrlList;
		mPlayNameList = playNameList;
		mCurrentTourDataNodeId = nodeId;
		if( mPlayUrlList != null && pos < mPlayUrlList.size() && pos >= 0 ){
			String path = mPlayUrlList.get(pos);
			// This is set before playAudio runs, because the notification reads both lists at
			// mIndex.
			mIndex = pos;
			// A null or empty resolved path makes playAudio return false before the old player is
			// touched.
			path = TourDataManager.getInstance().getAudioFilePath( path );
			return playAudio( context, path, listener );
		}else{
			return false;
		}	
	}
	
	private static boolean playAudio(Context context, String filePath, 
			MediaPlayer.OnCompletionListener listener) {
		if( filePath == null || filePath.equals("") ){
            return false;
        }
		boolean ret = false;
		try {
			 Log.d(TAG, filePath);
			 if( mMediaPlayer != null ){
				 // The old player is released first, so only one player holds audio resources; a
				 // later failed create then leaves no player at all.
				 mMediaPlayer.release();
		     }
			 // MediaPlayer.create returns null when it cannot prepare the source. mIndex then
			 // keeps the requested position.
			 mMediaPlayer = MediaPlayer.create( context, Uri.parse( filePath ) );
			 if( mMediaPlayer != null ){
				 ret = true;
				 mMediaPlayer.start();
				 if( listener != null )
				   mMediaPlayer.setOnCompletionListener( listener );
				 // The notification carries the list entry as given, not the resolved file path.
				 sendTourAudioNotification( context, mPlayNameList.get(mIndex), 
	                		mPlayUrlList.get(mIndex), mCurrentTourDataNodeId );
			 }else{
				 ret = false;
			 }
			 
		} catch (IllegalArgumentException e) {
			// On failure mIndex becomes -1, so getCurrentPlayUrl gives "" until a later play
			// succeeds.
			mIndex = -1;
			if( mMediaPlayer != null ){
				 mMediaPlayer.release();
				 mMediaPlayer = null;
			}
			ret = false;
			Log.d(TAG, "playAudio IllegalArgumentException");
		}catch (IllegalStateException e) {
			mIndex = -1;
			if( mMediaPlayer != null ){   
				mMediaPlayer.release();
				mMediaPlayer = null;
			 }
			ret = false;
			Log.d(TAG, "playAudio IllegalStateException");
		} 		
		
		return ret;
	}
	
	public static void pause() {
		if( mMediaPlayer != null ){
			mMediaPlayer.pause();
		}
	}

	public static void resume() {
		if( mMediaPlayer != null ){
			mMediaPlayer.start();
		}
	}
	
	public static int duration() {
		return (mMediaPlayer != null) ?  mMediaPlayer.getDuration() : 0;
	}
	
	public static int position() {
		return ( mMediaPlayer != null ) ?  mMediaPlayer.getCurrentPosition() : 0;
	}

	
	/**
	 * The position is truncated to int for seekTo; the requested value is returned whether or not
	 * a player exists.
	 */
	public static long seek(long whereto) {
		if( mMediaPlayer != null ){
		   mMediaPlayer.seekTo((int) whereto);
		}
		return whereto;
	}

	
	public static void setVolume(float vol) {
		if( mMediaPlayer != null ){
		   mMediaPlayer.setVolume(vol, vol);
		}
	}
	
	public static boolean isPlaying() {
		return (mMediaPlayer != null) ? mMediaPlayer.isPlaying() : false;
	}
	
	/**
	 * This records nodeId as the current node and then delegates to the four-argument overload.
	 */
	private static void sendTourAudioNotification( Context context, int nodeId, 
			String tourNodeName, String audioUrl, final int index){
		mCurrentTourDataNodeId = nodeId;
		sendTourAudioNotification( context, tourNodeName, audioUrl, mCurrentTourDataNodeId);
		
	}
	
	private static void sendTourAudioNotification( Context context, 
            String tourNodeName, String audioUrl, int nodeId ){
	        Notification notifyDetails = 
	        	new Notification( R.drawable.yellow_star, tourNodeName, System.currentTimeMillis() );
	        // Ongoing and no-clear, so the entry stays in the shade until it is replaced or
	        // cancelled.
	        notifyDetails.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

	        // Tapping the notification broadcasts this action with the node id and the unresolved
	        // audio url as extras.
	        Intent dialogIntent = new Intent( "NOTIF_AUDIO_CONTROL" );
	        dialogIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
	                              Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
	                              Intent.FLAG_DEBUG_LOG_RESOLUTION);
	        dialogIntent.putExtra( "TOUR_GUIDE_NODE_ID", nodeId );
	        dialogIntent.putExtra( MapQuickActionAudioPlayActivity.EXTRA_AUDIO_URL, audioUrl );
	        // Request code 0, so every post reuses the same PendingIntent slot; FLAG_UPDATE_CURRENT
	        // puts the playing track's extras into it.
	        PendingIntent intent = PendingIntent.getBroadcast( context, 0, dialogIntent, PendingIntent.FLAG_UPDATE_CURRENT );

	        // recoverBuilder turns the legacy Notification back into a Builder so the title, text
	        // and content intent can be added.
	        notifyDetails = Notification.Builder.recoverBuilder( context, notifyDetails ).setContentTitle( tourNodeName )
	            .setContentText( context.getResources().getString(R.string.tour_audio_guide_status) ).setContentIntent( intent ).build();
	        // Fetched once and then reused for every later post.
	        if (mNotificationManager == null) {
    			mNotificationManager = (NotificationManager) 
    		 	 	context.getSystemService( Context.NOTIFICATION_SERVICE );
	        }
	        mNotificationManager.notify(
	        		NOTIF_STATUS_ID, notifyDetails );
	        
	 }
	
	 
	 public static int getCurrentPlayListNodeId(){
		 return mCurrentTourDataNodeId;
	 }
	 
	 public static int getCurrentPlayIndex(){
		 return mIndex;
	 }
	 
	 /**
	  * Returns "" when no list was given, after a failed play has set mIndex to -1, or when the
	  * index lies past the list's end.
	  */
	 public static String getCurrentPlayUrl(){
		 return mPlayUrlList == null || mIndex < 0 || mIndex >= mPlayUrlList.size() ? "" : mPlayUrlList.get(mIndex);
	 }
	 
	/**
	 * The builder and formatter are shared across calls; setLength(0) empties the builder before
	 * each format, so calls must not overlap.
	 */
	private static StringBuilder mTimeFormatBuilder = new StringBuilder();
	private static Formatter mTimeFormatter = new Formatter(mTimeFormatBuilder, Locale.getDefault());
	private final static Object[] mTimeArgs = new Object[5];
	
	/**
	 * The short format is used under 3600 seconds. For 3725 s the long format gets arguments 1,
	 * 62, 2, 3725 and 5; for 125 s the short format gets 0, 2, 2, 125 and 5.
	 */
	public  static String makeTimeString(Context context, long secs) {
	    String durationformat = context.getString(
	                secs < 3600 ? R.string.durationformatshort : R.string.durationformatlong);
	
	    /* Provide multiple arguments so the format can be changed easily
	     * by modifying the xml.
	     */
	    mTimeFormatBuilder.setLength(0);
	
	    final Object[] timeArgs = mTimeArgs;
	    timeArgs[0] = secs / 3600;
	    timeArgs[1] = secs / 60;
	    timeArgs[2] = (secs / 60) % 60;
	    timeArgs[3] = secs;
	    timeArgs[4] = secs % 60;
	
	    return mTimeFormatter.format(durationformat, timeArgs).toString();
	}
	
}
