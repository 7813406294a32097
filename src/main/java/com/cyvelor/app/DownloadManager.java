/*
 * Keeps one shared registry of downloadable files keyed by download URL, loads it from a content
 * provider when the singleton is built, and runs each download as an AsyncTask that writes into a
 * cache file and can resume with an HTTP Range request. Two maps hold the shared state:
 * mUrlInfoMap keeps each URL's DownloadFileInfo record and mUrlTaskMap keeps its live task. A task
 * registers itself in onPreExecute and removes itself in onPostExecute or onCancelled. The start,
 * pause, continue, cancel and delete calls lock on the manager, check both maps and flip the
 * task's volatile flags, which the background loop polls. A finished download is moved from the
 * cache path to the output path, and preExit stops the tasks and writes the records back, saving
 * running ones as paused.
 */
package com.cyvelor.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvelor.R;
import com.cyvelor.exception.CyvelorNetworkException;
import com.cyvelor.io.type.DownloadFileInfo;
import com.cyvelor.provider.ContentMetaData.DBDownloadFile;
import com.cyvelor.utils.Lists;
import com.cyvelor.utils.Maps;
import com.cyvelor.utils.NetworkConnectivity;
import com.cyvelor.utils.NotificationUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DownloadManager {

    /**
     * Codes sent to the Handler given through setUpdateWidget: MSG_FINISHED when onPostExecute
     * sees the full size reached, MSG_STOPPED when a task ends unfinished or is cancelled, and
     * MSG_REFRESH_PROGRESS on each published progress step.
     */
    public static final int MSG_FINISHED = 0x00001;
    public static final int MSG_STOPPED = 0x00002;
    public static final int MSG_REFRESH_PROGRESS = 0x00003;

    private static final String TAG = "DownloadManager";
    /**
     * Built eagerly when the class initialises, so the constructor reads
     * CyvelorApplication.getContext() on first use of any DownloadManager member, including the
     * static getters; that context has to exist by then.
     */
    private static DownloadManager mInstance = new DownloadManager();

    /**
     * Records keyed by download URL after the base URL has been substituted. Callers must look up
     * with that same rewritten URL.
     */
    private Map<String, DownloadFileInfo> mUrlInfoMap = Maps.newHashMap();
    /**
     * Holds a task only between its onPreExecute and its onPostExecute or onCancelled, which
     * remove it again.
     */
    private Map<String, DownloadTask> mUrlTaskMap = Maps.newHashMap();
    private Context mAppContext;
    /**
     * Static so the static getStatusMsg methods can return them. init() fills them from resources
     * while the singleton is being built at class initialisation.
     */
    private static String MSG_DOWNLOAD_PROGRESS;
    private static String MSG_DOWNLOAD_FINISHED;
    private static String MSG_STATUS_DOWNLOADING;
    private static String MSG_STATUS_PAUSED;
    private static String MSG_STATUS_FINISHED;
    private static String MSG_STATUS_DELETED;
    private static String MSG_STATUS_CANCELED;

    /**
     * These values are also what is stored in the provider's status column, so changing them
     * changes how saved rows are read back.
     */
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_PAUSED = 2;
    public static final int STATUS_FINISHED = 3;
    public static final int STATUS_DELETED = 4;
    public static final int STATUS_CANCELED = 5;

    private CyvelorNotificationManager mNotifManager;
    
    /**
     * Runs once, from the static initialiser. init() needs mAppContext, so the context has to be
     * assigned first.
     */
    private DownloadManager() {
        mAppContext = CyvelorApplication.getContext();
        mNotifManager = CyvelorNotificationManager.getInstance();
        init();
    }

    static public DownloadManager getInstance() {
        return mInstance;
    }

    /**
     * Empties both maps and reloads records from the provider. A task still running when this is
     * called is no longer in mUrlTaskMap, so its later onPostExecute takes the logging branch
     * instead of removing itself.
     */
    public void init() {
        mUrlInfoMap.clear();
        mUrlTaskMap.clear();
        
        MSG_DOWNLOAD_PROGRESS = mAppContext.getString(R.string.text_download_progress);
        MSG_DOWNLOAD_FINISHED = mAppContext.getString(R.string.text_download_finished);
        MSG_STATUS_DOWNLOADING = mAppContext.getString(R.string.status_downloading);
        MSG_STATUS_PAUSED = mAppContext.getString(R.string.status_paused);
        MSG_STATUS_FINISHED = mAppContext.getString(R.string.status_downloaded);
        MSG_STATUS_DELETED = mAppContext.getString(R.string.status_deleted);
        MSG_STATUS_CANCELED = mAppContext.getString(R.string.status_canceled);
        // Rows come back ordered by status and then by name. Each row becomes one record under its
        // rewritten download URL, and a later row with the same URL replaces an earlier one.
        Cursor cursor = mAppContext.getContentResolver().query(
            DBDownloadFile.CONTENT_URI, 
            DBDownloadFile.FULL_PROJECTION.toArray(new String[0]), 
            null,
            null, "status ASC, name ASC");
        int idColumn = cursor.getColumnIndex("_id");
        int nameColumn = cursor.getColumnIndex("name");
        int descriptionColumn = cursor.getColumnIndex("description");
        int imageUrlColumn = cursor.getColumnIndex("image_url");
        int imageLocalPathColumn = cursor.getColumnIndex("image_local_path");
        int downloadUrlColumn = cursor.getColumnIndex("download_url");
        int browseUrlColumn = cursor.getColumnIndex("browse_url");
        int fileVersionColumn = cursor.getColumnIndex("file_version");
        int fileSizeColumn = cursor.getColumnIndex("file_size");
        int currentSizeColumn = cursor.getColumnIndex("current_size");
        int ratingColumn = cursor.getColumnIndex("rating");
        int statusColumn = cursor.getColumnIndex("status");
        int cacheFilePathColumn = cursor.getColumnIndex("cache_file_path");
        int outFilePathColumn = cursor.getColumnIndex("out_file_path");
        int publishStatusColumn = cursor.getColumnIndex("publish_status");
        if (cursor.moveToFirst()) {
            do {
                DownloadFileInfo fileInfo = new DownloadFileInfo();
                fileInfo.mDbId = cursor.getInt(idColumn);
                fileInfo.mName = cursor.getString(nameColumn);
                fileInfo.mDescription = cursor.getString(descriptionColumn);
                // stored URLs use a fixed base that is swapped for the configured one
                fileInfo.mImageUrl = cursor.getString(imageUrlColumn).replace(
                    "http://downloads.example/", GlobalParam.BASE_URL);
                fileInfo.mImageLocalPath = cursor.getString(imageLocalPathColumn);
                fileInfo.mDownloadUrl = cursor.getString(downloadUrlColumn).replace(
                    "http://downloads.example/", GlobalParam.BASE_URL);
                fileInfo.mBrowseUrl = cursor.getString(browseUrlColumn).replace(
                    "http://downloads.example/", GlobalParam.BASE_URL);
                fileInfo.mFileVersion = cursor.getString(fileVersionColumn);
                // Sizes are read with getInt, so stored sizes and progress counters are handled as
                // ints throughout.
                fileInfo.mFileSize = cursor.getInt(fileSizeColumn);
                fileInfo.mCurrentFileSize = cursor.getInt(currentSizeColumn);
                fileInfo.mRating = cursor.getInt(ratingColumn);
                fileInfo.mStatus = cursor.getInt(statusColumn);
                fileInfo.mCacheFilePath = cursor.getString(cacheFilePathColumn);
                fileInfo.mOutFilePath = cursor.getString(outFilePathColumn);
                fileInfo.mPublishStatus = cursor.getInt(publishStatusColumn);
                // The key is the rewritten URL, so it matches the URLs that tasks and callers use.
                mUrlInfoMap.put(fileInfo.mDownloadUrl, fileInfo);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Sets the stop flag on every task first, so each background loop leaves at its next check. It
     * then deletes rows with an empty selection and inserts one row per record that is not deleted
     * or cancelled. The base URL is turned back into the fixed base, which reverses the replace in
     * init().
     */
    public void preExit() {
        for (DownloadTask task : mUrlTaskMap.values()) {
            task.setStop();
        }

        mAppContext.getContentResolver().delete(DBDownloadFile.CONTENT_URI,
            "", null);
        ContentValues values = new ContentValues();
        for (DownloadFileInfo fileInfo : mUrlInfoMap.values()) {
            if (fileInfo.mStatus == STATUS_DELETED || fileInfo.mStatus == STATUS_CANCELED) {
                continue;
            }
            // One ContentValues object is reused, so it is cleared on each pass to keep one
            // record's columns out of the next row.
            values.clear();
            values.put("name", fileInfo.mName);
            values.put("description", fileInfo.mDescription);
            values.put("image_url", fileInfo.mImageUrl.replace(
                GlobalParam.BASE_URL, "http://downloads.example/"));
            values.put("image_local_path", fileInfo.mImageLocalPath);
            values.put("download_url", fileInfo.mDownloadUrl
                .replace(GlobalParam.BASE_URL, "http://downloads.example/"));
            values.put("browse_url", fileInfo.mBrowseUrl.replace(
                GlobalParam.BASE_URL, "http://downloads.example/"));
            values.put("file_version", fileInfo.mFileVersion);
            values.put("file_size", fileInfo.mFileSize);
            values.put("current_size", fileInfo.mCurrentFileSize);
            values.put("rating", fileInfo.mRating);
            // This changes the in-memory record as well as the saved row. A record that was
            // downloading is reloaded as paused on the next start and can be resumed with
            // doContinue.
            if (fileInfo.mStatus == STATUS_DOWNLOADING)
                fileInfo.mStatus = STATUS_PAUSED;
            values.put("status", fileInfo.mStatus);
            values.put("cache_file_path", fileInfo.mCacheFilePath);
            values.put("out_file_path", fileInfo.mOutFilePath);
            values.put("publish_status", fileInfo.mPublishStatus);
            mAppContext.getContentResolver().insert(DBDownloadFile.CONTENT_URI, values);
        }
    }

    /**
     * Builds a new map without the deleted and cancelled records and swaps it in. The old map is
     * emptied first, so anyone still holding it sees it empty. mUrlTaskMap is not touched.
     */
    public void removeCancelOrDeleted() {
        synchronized (this) {
            Map<String, DownloadFileInfo> tmpMap = Maps.newHashMap();
            for (Map.Entry<String, DownloadFileInfo> entry : mUrlInfoMap.entrySet()) {
                int status = entry.getValue().mStatus;
                if (status == STATUS_DELETED || status == STATUS_CANCELED) {
                    continue;
                }
                tmpMap.put(entry.getKey(), entry.getValue());
            }
            mUrlInfoMap.clear();
            mUrlInfoMap = tmpMap;
        }
    }

    /**
     * Drops only the records. Running tasks stay in mUrlTaskMap and keep their own
     * DownloadFileInfo references.
     */
    public void removeAll() {
        synchronized (this) {
            mUrlInfoMap.clear();
        }
    }

    /**
     * Copies the records into a new list, so sorting does not touch the map. The order comes from
     * DownloadFileInfo's compareTo. This method does not take the manager lock.
     */
    public List<DownloadFileInfo> getDownloadFileList() {
        List<DownloadFileInfo> downloadFileList = Lists.newArrayList();
        for (DownloadFileInfo fileInfo : mUrlInfoMap.values()) {
            downloadFileList.add(fileInfo);
        }
        Collections.sort(downloadFileList);
        return downloadFileList;
    }

    /**
     * Plain lookup that returns null for an unknown URL.
     */
    public DownloadFileInfo getDownloadFile(String downloadUrl) {
        return mUrlInfoMap.get(downloadUrl);
    }

    public DownloadTask getTask(String downloadUrl) {
        return mUrlTaskMap.get(downloadUrl);
    }

    /**
     * This check and the two below read the record's mStatus, not the task's flags, and return
     * false when no record exists for the URL.
     */
    public boolean isFinished(String downloadUrl) {
        synchronized (this) {
            DownloadFileInfo fileInfo = mUrlInfoMap.get(downloadUrl);
            if (fileInfo != null)
                return fileInfo.mStatus == STATUS_FINISHED;
            return false;
        }
    }

    public boolean isPaused(String downloadUrl) {
        synchronized (this) {
            DownloadFileInfo fileInfo = mUrlInfoMap.get(downloadUrl);
            if (fileInfo != null)
                return fileInfo.mStatus == STATUS_PAUSED;
            return false;
        }

    }

    public boolean isDownloading(String downloadUrl) {
        synchronized (this) {
            DownloadFileInfo fileInfo = mUrlInfoMap.get(downloadUrl);
            if (fileInfo != null)
                return fileInfo.mStatus == STATUS_DOWNLOADING;
            return false;
        }

    }

    /**
     * Returns null when offline (a toast is shown) or when the record is already finished, and
     * returns the existing task if one is registered. Otherwise it drops the old record so that
     * onPreExecute, which only inserts when the key is absent, stores the argument as the new
     * record.
     */
    public DownloadTask doDownload(DownloadFileInfo downloadFileInfo) {
        synchronized (this) {

            if (!checkNetwork())
                return null;

            DownloadTask task = mUrlTaskMap.get(downloadFileInfo.mDownloadUrl);
            DownloadFileInfo fileInfo = mUrlInfoMap.get(downloadFileInfo.mDownloadUrl);
            if (task != null) {
                Log.e(TAG, "should not be here. try to start a download already existed " + downloadFileInfo);
                return task;
            }

            if (fileInfo != null && fileInfo.mStatus == STATUS_FINISHED) {
                return null;
            }
            
            if (fileInfo != null) {
                mUrlInfoMap.remove(fileInfo.mDownloadUrl);
            }
            task = new DownloadTask(downloadFileInfo);
            // The parameters are not read by doInBackground. AsyncTask requires execute to be
            // called on the main thread and runs onPreExecute there before execute returns, so the
            // task is already registered when it is handed back.
            task.execute("", "", "");
            return task;
        }
    }
    
   

    /**
     * Pauses only a registered task that is downloading, that is, not stopped and not paused. The
     * background loop then sleeps in 500 ms steps until the flag clears. Returns false when there
     * is no task or it is not downloading.
     */
    public boolean doPause(DownloadFileInfo downloadFileInfo) {
        synchronized (this) {
            DownloadTask task = mUrlTaskMap.get(downloadFileInfo.mDownloadUrl);
            DownloadFileInfo fileInfo = mUrlInfoMap.get(downloadFileInfo.mDownloadUrl);
            if (task != null) {
                if (task.isDownloading()) {
                    task.setPause();
                    fileInfo.mStatus =  STATUS_PAUSED;
                    return true;
                } else {
                    Log.e(TAG, "try to pause a task not in downloading status "
                            + downloadFileInfo);
                    return false;
                }
            }
            return false;
        }

    }

    /**
     * With a paused task, clears its pause flag so the loop resumes, and a task that is already
     * downloading is returned unchanged. With no task, it starts a new one unless the record is
     * finished. doInBackground then resumes from the cache file's length when the server size
     * matches the stored size.
     */
    public DownloadTask doContinue(DownloadFileInfo downloadFileInfo) {

        synchronized (this) {

            if (!checkNetwork())
                return null;

            DownloadTask task = mUrlTaskMap.get(downloadFileInfo.mDownloadUrl);
            DownloadFileInfo fileInfo = mUrlInfoMap.get(downloadFileInfo.mDownloadUrl);
            if (task != null) {
                if (task.isPaused()) {
                    task.setContinue();
                    fileInfo.mStatus = STATUS_DOWNLOADING;
                }
            } else {
                if (fileInfo.mStatus == STATUS_FINISHED)
                    return null;
                task = new DownloadTask(downloadFileInfo);
                task.execute("", "", "");
            }
            return task;
        }
    }

    /**
     * Sets the stop flag on a running task, then deletes the cache file. The record is marked
     * cancelled with its size set to 0 only if that file existed; otherwise it returns false and
     * the status stays as it was.
     */
    public boolean doCancel(DownloadFileInfo downloadFileInfo) {
        synchronized (this) {
            DownloadTask task = mUrlTaskMap.get(downloadFileInfo.mDownloadUrl);
            DownloadFileInfo fileInfo = mUrlInfoMap.get(downloadFileInfo.mDownloadUrl);
            if (fileInfo == null) {
                Log.e(TAG, "Code should not be here." + downloadFileInfo);
                return false;
            }
            
            File localFile = new File(fileInfo.mCacheFilePath);
            if (task != null && task.isRunning()) {
                task.setStop();
            }
            if (localFile.exists()) {
                localFile.delete();
                fileInfo.mStatus = STATUS_CANCELED;
                fileInfo.mCurrentFileSize = 0;
                return true;
            } else  {
                Log.e(TAG, "try to delete file not existed?");
                return false;
            }
        }
    }

    /**
     * Works only on finished records and deletes the output file, not the cache file. If the file
     * is already gone, the record is still marked deleted with size 0, but false is returned and
     * the notification is not cleared.
     */
    public boolean doDelete(DownloadFileInfo downloadFileInfo) {
        synchronized (this) {
            DownloadTask task = mUrlTaskMap.get(downloadFileInfo.mDownloadUrl);
            DownloadFileInfo fileInfo = mUrlInfoMap.get(downloadFileInfo.mDownloadUrl);
            if (fileInfo == null || fileInfo.mStatus != STATUS_FINISHED) {
                Log.e(TAG, "Code should not be here." + downloadFileInfo);
                return false;
            }
           
            if (task != null) {
                Log.e(TAG, "Code should not be here." + downloadFileInfo);
            }

            File localFile = new File(fileInfo.mOutFilePath);
            if (localFile.exists()) {
                localFile.delete();
                fileInfo.mStatus = STATUS_DELETED;
                fileInfo.mCurrentFileSize = 0;
                mNotifManager.clearDownloadNotification(downloadFileInfo.mDownloadUrl);
                return true;
            } else {
                Log.e(TAG, "try to delete file not existed?" + downloadFileInfo);
                fileInfo.mStatus = STATUS_DELETED;
                fileInfo.mCurrentFileSize = 0;
                return false;
            }

        }

    }
    /**
     * Checks the output file of the record stored under the argument's URL, not of the argument
     * itself.
     */
    public boolean exist(DownloadFileInfo downloadFileInfo){
    	synchronized (this) {
            DownloadFileInfo fileInfo = mUrlInfoMap.get(downloadFileInfo.mDownloadUrl);
            File localFile = new File(fileInfo.mOutFilePath);
            if (localFile.exists()) {
                return true;
            } else {
            	return false;
            }
    	}
    }
    

    /**
     * Calls doContinue for each record that is not cancelled or deleted. Finished records get null
     * back and are skipped. Each started or resumed task gets only the handler and no views.
     * doContinue re-enters this monitor, which Java allows, and each info is already in the map,
     * so onPreExecute does not add to the map during iteration.
     */
    public void startAll(Handler handler) {
        synchronized (this) {
            if (!checkNetwork())
                return;

            for (DownloadFileInfo info : mUrlInfoMap.values()) {
                if (info.mStatus != STATUS_CANCELED &&
                    info.mStatus != STATUS_DELETED) {
                    DownloadTask task = doContinue(info);
                    if (task != null) {
                        task.setUpdateWidget(null, null, null, handler);
                    }
                }
            }
        }

    }

    /**
     * Returns without pausing anything when there is no connection. Otherwise it sends each active
     * record through doPause, which ignores records that have no downloading task.
     */
    public void pauseAll() {

        synchronized (this) {
            if (!checkNetwork())
                return;

            for (DownloadFileInfo info : mUrlInfoMap.values()) {
                if (info.mStatus != STATUS_CANCELED &&
                    info.mStatus != STATUS_DELETED) {
                    doPause(info);
                }
            }
        }
    }

    /**
     * Maps a status code to its localised label and returns an empty string for any other code.
     */
    public static String getStatusMsg(int status) {
        switch (status) {
        case STATUS_DOWNLOADING:
            return MSG_STATUS_DOWNLOADING;

        case STATUS_PAUSED:
            return MSG_STATUS_PAUSED;

        case STATUS_CANCELED:
            return MSG_STATUS_CANCELED;

        case STATUS_DELETED:
            return MSG_STATUS_DELETED;

        case STATUS_FINISHED:
            return MSG_STATUS_FINISHED;

        }
        return "";
    }

    /**
     * Only downloading, paused and finished have an indicator. Cancelled, deleted and unknown
     * codes give 0, which callers should treat as no image.
     */
    public static int getStatusDrawable(int status) {
        switch (status) {
        case STATUS_DOWNLOADING:
            return R.drawable.download_indicator_downloading;

        case STATUS_PAUSED:
            return R.drawable.download_indicator_paused;

        case STATUS_FINISHED:
            return R.drawable.download_indicator_finished;
        }

        return 0;
    }

    /**
     * Static convenience lookup through the singleton, done without the manager lock. It returns
     * an empty string for an unknown URL.
     */
    public static String getStatusMsg(String downloadUrl) {
        DownloadFileInfo fileInfo = DownloadManager.getInstance().mUrlInfoMap.get(downloadUrl);
        if (fileInfo != null)
            return getStatusMsg(fileInfo.mStatus);
        else
            return "";
    }

    /**
     * Same lookup for the indicator, giving 0 for an unknown URL.
     */
    public static int getStatusDrawable(String downloadUrl) {
        DownloadFileInfo fileInfo = DownloadManager.getInstance().mUrlInfoMap.get(downloadUrl);
        if (fileInfo != null) {
            return getStatusDrawable(fileInfo.mStatus);
        } else
            return 0;
    }

    /**
     * Guard used by the start and continue paths and by pauseAll. It shows a short toast and
     * returns false when there is no connection.
     */
    private boolean checkNetwork() {
        if (!NetworkConnectivity.isConnected(mAppContext)) {
            NotificationUtils.toastShortMsg(mAppContext,
                R.string.http_api_err_network_unable);
            return false;
        }
        return true;
    }

    /**
     * Inner class, so it reads and writes the manager's maps and notification manager directly.
     * Two volatile flags encode its state: stop set means stopped, stop clear with pause set means
     * paused, and both clear means downloading. For example, setPause on a running task gives
     * stop=false and pause=true, so isPaused returns true.
     */
    public class DownloadTask extends AsyncTask<String, Integer, String> {
        private static final String TAG = "DownloadTask";
        /**
         * Both flags start true, so a task that has not been executed yet reports stopped.
         * onPreExecute clears both.
         */
        private volatile boolean mPauseFlag = true;
        private volatile boolean mStopFlag = true;

        /**
         * Optional views, assigned through setUpdateWidget and null-checked before each use. They
         * are only touched in onProgressUpdate and onPostExecute, which run on the main thread.
         */
        private volatile TextView mProgressMessageView;
        private volatile TextView mDownloadSpeedView;
        private volatile ProgressBar mDownloadProgressBar;
        private String mNotifName;
        private Handler mHandler;
        private DownloadFileInfo mFileInfo;
        private Exception mException;

        /**
         * mProgress is the last published percentage, and mDownloadSpeed is in KB per second as
         * worked out in the download loop.
         */
        private int mProgress;
        private float mDownloadSpeed;
        private long mStartTime;
        private long mCurTime;
        private long mUsedTime;

        public DownloadTask(DownloadFileInfo fileInfo) {
            mFileInfo = fileInfo;
            mNotifName = mFileInfo.mDownloadUrl;
        }

        public void setUpdateWidget(TextView messageView, TextView downloadSpeedView,
            ProgressBar progressBar, Handler handler) {
            mProgressMessageView = messageView;
            mDownloadSpeedView = downloadSpeedView;
            mDownloadProgressBar = progressBar;
            mHandler = handler;
        }

        /**
         * Needs the stop flag, the full size reached and a known positive size. A task whose
         * mFileSize is still 0 never counts as finished.
         */
        public boolean isFinished() {
            return mStopFlag
                && mFileInfo.mCurrentFileSize >= mFileInfo.mFileSize
                && mFileInfo.mFileSize > 0;
        }

        public boolean isPaused() {
            return !mStopFlag && mPauseFlag;
        }

        public boolean isDownloading() {
            return !mStopFlag && !mPauseFlag;
        }

        public boolean isStopped() {
            return mStopFlag;
        }

        public boolean isRunning() {
            return !mStopFlag;
        }

        /**
         * Clears the pause flag too; otherwise a paused loop would keep sleeping. For example, a
         * paused task goes to stop=true and pause=false, the inner wait loop ends, and the stop
         * check breaks out.
         */
        public void setStop() {
            mPauseFlag = false;
            mStopFlag = true;
        }

        /**
         * Updates the notification and the flag only. The record's mStatus is set by the caller,
         * as doPause does.
         */
        public void setPause() {
            mNotifManager.setDownloadPaused(mNotifName);
            mPauseFlag = true;
        }

        public void setContinue() {
            mNotifManager.setDownloadContinued(mNotifName);
            mPauseFlag = false;
        }

        /**
         * Runs only after the AsyncTask is cancelled. It marks the task stopped, unregisters it
         * only if the map still points to this instance, and sends MSG_STOPPED. The record's
         * status is left unchanged.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            mPauseFlag = false;
            mStopFlag = true;
            if (mUrlTaskMap.get(mFileInfo.mDownloadUrl) == this) {
            	mUrlTaskMap.remove(mFileInfo.mDownloadUrl);
            } else {
            	Log.e(TAG, "Code should not be here." + mFileInfo);
            }
            if (mHandler != null) {
                mHandler.sendEmptyMessage(MSG_STOPPED);
            }
        }

        /**
         * Gets the total size over a separate connection, picks a start offset from the cache
         * file, asks for the rest with a Range header, and writes at that offset while polling the
         * flags. Every failure ends up in a catch that marks the record paused. The returned "0"
         * is not used by onPostExecute.
         */
        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection connection = null;
            InputStream is = null;
            RandomAccessFile file = null;
            try {
                Log.i(TAG, "download url = " + mFileInfo.mDownloadUrl);
                URL url = new URL(mFileInfo.mDownloadUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setAllowUserInteraction(true);

                // a separate connection is used to query the total size
                URLConnection connection2 = url.openConnection();
                // A negative value means the size is unknown, which is turned into an exception so
                // the record ends up paused.
                int length = connection2.getContentLength();
                ((HttpURLConnection) connection2).disconnect();

                if (length < 0) {
                    throw new CyvelorNetworkException(
                        "Can not find the file or can not connect to server");
                }
                File outFile = new File(mFileInfo.mCacheFilePath);
                // mkdirs returns false when the directories already exist as well as when creation
                // fails, so the result is not acted on.
                if (!outFile.getParentFile().mkdirs()) {
                }

                int startPos = 0;

                // If the server size differs from the stored size, the stored size is updated and
                // writing starts at 0. Otherwise resume starts at the cache length. For example,
                // with length 5000 and a 2000-byte cache file, startPos is 2000. A cache file of
                // exactly 5000 bytes returns early and onPostExecute moves it into place, while a
                // larger one restarts at 0.
                if (mFileInfo.mFileSize != length) {
                    mFileInfo.mFileSize = length;
                } else {

                    if (outFile.exists()) {
                        startPos = (int) outFile.length();
                    }

                    if (mFileInfo.mFileSize == startPos) {
                        mFileInfo.mCurrentFileSize = startPos;
                        return "0";
                    } else if (mFileInfo.mFileSize < startPos) {
                        startPos = 0;
                    }
                }

                Log.e(TAG, "startPosition=" + startPos + "; length="
                    + length);
                connection.setRequestProperty("Range", "bytes=" + startPos
                    + "-" + length);
                is = connection.getInputStream();
                // Mode "rw" creates the file if it is missing, and seek puts the first write right
                // after the bytes already present.
                file = new RandomAccessFile(outFile, "rw");
                file.seek(startPos);

                byte[] buffer = new byte[1024 * 100];
                int binSize = 0;

                // The counter includes the bytes already on disk, so percentages are of the whole
                // file. For example, resuming 2000 of 5000 bytes starts at 40%.
                mFileInfo.mCurrentFileSize = startPos;
                mStartTime = System.currentTimeMillis();
                // On each pass: wait while paused, check stop again so a setStop during the pause
                // ends the loop, read up to 100 KB, and treat -1 as end of stream.
                DOWNLOAD_INTERRUPT: while (!mStopFlag) {
                    while (mPauseFlag) {
                        Thread.sleep(500);
                    }
                    if (mStopFlag)
                        break DOWNLOAD_INTERRUPT;
                    binSize = is.read(buffer);
                    if (binSize == -1) {
                        break DOWNLOAD_INTERRUPT;
                    }
                    file.write(buffer, 0, binSize);
                    mFileInfo.mCurrentFileSize += binSize;
                    // For example, 2600 of 5000 bytes gives 52. A step is published only when it
                    // beats the last one by more than 1, so after 50 the value 51 is skipped and
                    // 52 is sent. Since mProgress starts at 0, the first update comes at 2%.
                    int progress = (int) (mFileInfo.mCurrentFileSize * 100.f / length);
                    if ((progress - mProgress) > 1) {

                        mCurTime = System.currentTimeMillis();

                        // Whole seconds, raised to 1 to avoid dividing by zero. Speed counts only
                        // bytes fetched in this run, using integer division. For example,
                        // 3,072,000 bytes in 3 s gives 1,024,000 bytes per second, which is 1000
                        // K/S.
                        mUsedTime = (mCurTime - mStartTime) / 1000;
                        if (mUsedTime == 0)
                            mUsedTime = 1;
                        mDownloadSpeed = ((mFileInfo.mCurrentFileSize - startPos) / mUsedTime)
                            / 1024;
                        mProgress = progress;

                        publishProgress(mProgress);
                    }
                    // Stops at the expected size even if the stream has more. Going past it raises
                    // an exception, so the record is marked paused.
                    if (mFileInfo.mCurrentFileSize == mFileInfo.mFileSize) {
                        break DOWNLOAD_INTERRUPT;
                    } else if (mFileInfo.mCurrentFileSize > mFileInfo.mFileSize) {
                        throw new CyvelorNetworkException(
                            "Actual file size larger than provided size");
                    }
                }

                is.close();
                file.close();
                connection.disconnect();
            } catch (MalformedURLException e) {
                Log.e(TAG, e.getMessage());
                mException = e;
                mFileInfo.mStatus = STATUS_PAUSED;
            } catch (IOException e) {
                Log.e(TAG, "" + e.getMessage());
                mException = e;
                mFileInfo.mStatus = STATUS_PAUSED;
            } catch (InterruptedException e) {
                Log.e(TAG, e.getMessage());
                mException = e;
                mFileInfo.mStatus = STATUS_PAUSED;
            } catch (CyvelorNetworkException e) {
                Log.e(TAG, e.getMessage());
                mException = e;
                mFileInfo.mStatus = STATUS_PAUSED;
            } finally {
                // Closing is done only when the input stream was opened, and then covers the file
                // and the connection too.
                try {
                    if (is != null) {
                        is.close();
                        if (file != null) {
                            file.close();
                        }
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }

                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }

            }
            return "0";

        }

        /**
         * Runs on the main thread. Completion is judged by size equality, not by the flags, so
         * both the early return for an already-complete cache and a full loop count as finished.
         * In the unfinished branch, mStatus is left as the catch or the caller set it.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (mFileInfo.mCurrentFileSize == mFileInfo.mFileSize) {
                File cacheOutFile =
                    new File(mFileInfo.mCacheFilePath);
                if (cacheOutFile.exists()) {
                    File outFile = new File(mFileInfo.mOutFilePath);
                    if (!outFile.getParentFile().mkdirs()) {
                    }
                    // Moves the cache file to the output path. Missing parent directories are
                    // created first, and the mkdirs result is ignored as in doInBackground.
                    cacheOutFile.renameTo(outFile);
                }
                if (mProgressMessageView != null) {
                    mProgressMessageView.setText(MSG_DOWNLOAD_FINISHED);
                }

                if (mDownloadProgressBar != null) {
                    mDownloadProgressBar.setProgress(100);
                }
                mPauseFlag = true;
                mStopFlag = true;
                mFileInfo.mStatus = STATUS_FINISHED;
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(MSG_FINISHED);
                }
                mNotifManager.setDownloadDone(mNotifName, mFileInfo.mName);

            } else {
                mPauseFlag = true;
                mStopFlag = true;
                Log.d(TAG, "download not finished");
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(MSG_STOPPED);
                }
                mNotifManager.clearDownloadNotification(mNotifName);
                if (mException != null) {
                	NotificationUtils.toastShortMsg(mAppContext, mAppContext.getString(
                        R.string.http_api_err_download_interrupted) + mException.getMessage());
                }
            }
            // Compares by identity, so a newer task registered for the same URL is not removed by
            // an older one finishing.
            if (mUrlTaskMap.get(mFileInfo.mDownloadUrl) == this) {
            	mUrlTaskMap.remove(mFileInfo.mDownloadUrl);
            } else {
            	Log.e(TAG, "Code should not be here." + mFileInfo);
            }
        }

        /**
         * Runs on the thread that called execute, before doInBackground. It marks the task
         * downloading and registers it, replacing and logging any earlier entry. It adds the
         * record only if none exists, so an existing record object is kept even when this task
         * holds a different one.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mPauseFlag = false;
            mStopFlag = false;
            mFileInfo.mStatus = STATUS_DOWNLOADING;
            if (mUrlTaskMap.get(mFileInfo.mDownloadUrl) != null) {
                Log.e(TAG, "duplicated task or finished task not removed for "
                    + mFileInfo);
            }
            mUrlTaskMap.put(mFileInfo.mDownloadUrl, this);
            if (mUrlInfoMap.get(mFileInfo.mDownloadUrl) == null) {
                mUrlInfoMap.put(mFileInfo.mDownloadUrl, mFileInfo);
            }
            mNotifManager.sendDownloadNotification(mNotifName, mFileInfo.mName);
        }

        /**
         * Runs on the main thread for each publishProgress call. values[0] is the percentage, and
         * the speed shown is the figure computed in the loop just before publishing. The
         * notification uses a maximum of 100.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            int progress = values[0];
            if (mProgressMessageView != null) {
                mProgressMessageView.setText(MSG_DOWNLOAD_PROGRESS + progress + "%");

            }
            if (mDownloadSpeedView != null) {
                mDownloadSpeedView.setText(mDownloadSpeed + "K/S");
            }
            if (mDownloadProgressBar != null) {
                mDownloadProgressBar.setProgress(progress);
            }
            if (mHandler != null) {
                mHandler.sendEmptyMessage(MSG_REFRESH_PROGRESS);
            }
            mNotifManager.updateDownloadProgress(mNotifName, 100, progress,
            		progress + "%");
        }
    }
}
