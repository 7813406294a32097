/*
 * Runs one background load at a time and brings its result back to the UI thread. refresh starts a
 * LoadAsyncTask, which calls onPreLoading on the UI thread, doLoading on a worker thread, and then
 * onPostLoading with the result back on the UI thread. Subclasses override those three hooks. The
 * class also shows an error message inside the loading layout, and a separate cancelable progress
 * dialog for front-end work.
 */
package com.cyvelor.app.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.cyvelor.R;
import com.cyvelor.io.type.BaseParcelType;

public class GDBaseActivity extends Activity {

    /**
     * Holds the current load and is cleared when it finishes, so null means no load is pending.
     */
    protected LoadAsyncTask mTask = null;
    protected Handler mHandler = new Handler();
    private ProgressDialog mProgressDialog;

    /**
     * refresh when no running task
     */
    public final void refresh() {
        // A call made while a load is running is ignored, not queued.
        if (mTask == null || mTask.getStatus() != AsyncTask.Status.RUNNING) {
            mTask = new LoadAsyncTask();
            mTask.execute();
        }
    }

    protected void onPreLoading() {
         // Replaces the whole content view, so onPostLoading must set its own layout again.
         setContentView(R.layout.empty_loading);  
    }

    /**
     * Runs off the UI thread, so it must not touch views; the base version returns null.
     */
    protected BaseParcelType doLoading() {
        return null;
    }

    protected void onPostLoading(BaseParcelType data) {
    }

    // replaces the content with the given error message
    protected void setErrorMessage(int id) {
    	setErrorMessage(getString(id));
    }
    
    protected void setErrorMessage(String str) {
        setContentView(R.layout.empty_loading);  
        // Hides the spinner so only the message is visible.
        findViewById(R.id.emptyProgress).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.emptyText)).setText(str);
    }

    protected void showFrontProgressDialog(String str) {
        if(str==null)
            mProgressDialog = ProgressDialog.show(this, "",
                    getString(R.string.msg_submitting), true, true);
        else {
            mProgressDialog = ProgressDialog.show(this, "", str, true, true);
        }
        // Cancelling leaves the dialog field set and hands control to onProgressDialogCancel.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                mProgressDialog.setMessage(getString(R.string.msg_submit_canceled));
                onProgressDialogCancel();
            }
        });
    }

    protected void hideFrontProgressDialog() {
        // The null check lets this be called repeatedly, or before any dialog was shown.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
    
    protected void onProgressDialogCancel(){
    }

    class LoadAsyncTask extends AsyncTask<Void, Void, BaseParcelType> {

        @Override
        protected void onPreExecute() {
            onPreLoading();
        }

        @Override
        protected BaseParcelType doInBackground(Void... params) {
            return doLoading();
        }

        @Override
        protected void onPostExecute(BaseParcelType data) {
            onPostLoading(data);
            // Clearing the field here lets a later refresh start a new task.
            mTask = null;
        }

    }
}
