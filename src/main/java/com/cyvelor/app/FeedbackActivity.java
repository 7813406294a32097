/*
 * Collects free-text feedback and mails it in the background. Tapping the Export action bar item
 * checks that the body is non-empty and that the network is connected, appends a block of device
 * and build details to the body, and starts a SendEmailTask. The task shows a non-cancelable
 * progress dialog, sends on a worker thread, then dismisses the dialog and reports failure or
 * thanks. The dialog is kept in an activity field so the task's callbacks, which run on the UI
 * thread, can reach it.
 */
package com.cyvelor.app;

import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;

import com.cyvelor.R;
import com.cyvelor.app.base.GDActivity;
import com.cyvelor.utils.AlertDialogUtils;
import com.cyvelor.utils.GMailSender;
import com.cyvelor.utils.NetworkConnectivity;
import com.cyvelor.utils.ProgressDialogUtils;
import com.cyvelor.widget.greendroid.ActionBarItem;

public class FeedbackActivity extends GDActivity {

	private static final String TAG = "FeedbackActivity";

	private EditText mEditBody;
	/**
	 * Created in onPreExecute and dismissed in onPostExecute; it stays null until the first send
	 * starts.
	 */
	private ProgressDialog mProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActionBarContentView(R.layout.feed_back_activity);
		mEditBody = (EditText) findViewById(R.id.edit_body);		

		getCustomizedActionBar().setHomeIcon(getResources().getDrawable(R.drawable.gd_action_bar_back));		
		getCustomizedActionBar().addItem(ActionBarItem.Type.Export);

		setTitle(R.string.menu_feedback);
		
		CyvelorApplication.addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		CyvelorApplication.removeActivity(this);
	}

	@Override
	public void onClickHomeItem() {
		finish();
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {

		// Other items fall through, and the method returns true for every item, so each click is
		// reported as handled.
		if(item.getActionBarItemType() == ActionBarItem.Type.Export){

			//获得用户设备的类型
			String osVer = Build.VERSION.SDK;
			String phoneModel = Build.MODEL;
			String phoneRelease = Build.VERSION.RELEASE;
			String uniqueId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

			String body = mEditBody.getText().toString();
			// An empty body is rejected before the connectivity check, so no network state is read
			// for empty input.
			if(TextUtils.isEmpty(body)){
				AlertDialogUtils.showErrorDialog(FeedbackActivity.this, getString(R.string.menu_feedback), getString(R.string.msg_please_input_feedback_body));
			}else{
				if(!NetworkConnectivity.isConnected(FeedbackActivity.this)){
					AlertDialogUtils.showErrorDialog(FeedbackActivity.this, getString(R.string.menu_feedback), getString(R.string.http_api_err_network_unable));
				}else{
					PackageInfo pkgInfo = null;
					try {
						pkgInfo = getPackageManager().getPackageInfo("com.cyvelor", 0);
					} catch (PackageManager.NameNotFoundException e) {
						Log.e(TAG, e.getMessage());
					}

					// Stays empty if the package lookup failed, so the last appended line is then
					// blank.
					String versionCode = "";
					if(pkgInfo != null){
						versionCode = "TUTU Version: " + pkgInfo.versionCode;
					}

					String subject = getString(R.string.feedback_of_beijing_package);
					// For a body "Hi" the mail reads "Hi", three line breaks, the separator, then
					// one labelled line each for the id, SDK, model, release and version.
					body += "\n\n\n=============================";
					body += "\nUnique Id: " + uniqueId;
					body += "\nSDK: " + osVer;
					body += "\nModel: " + phoneModel;
					body += "\nRelase: " + phoneRelease;
					body += "\n" + versionCode;

					new SendEmailTask(subject, body).execute((Void[]) null);
				}
			}
		}

		return  true;
	}

	/**
	 * 使用异步线程发送邮件
	 */
	private class SendEmailTask extends AsyncTask<Void, Integer, Boolean>{

		private static final String TAG = "SendEmailTask";

		private String mSubject;
		private String mBody;

		/**
		 * Set when sending throws; onPostExecute checks this field, not the returned flag, to
		 * choose between the error and the thanks dialog.
		 */
		private Exception mException = null;

		public SendEmailTask(String subject, String body){
			mSubject = subject;
			mBody = body;
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			boolean ret = true;
			try {
				final GMailSender sender = new GMailSender("feedback@sender.example", "PASSWORD_PLACEHOLDER");
				sender.sendMail(mSubject, mBody, "feedback@sender.example", "feedback@sender.example");
			} catch (Exception e) {
				mException = e;
				ret = false;
			}

			return ret;
		}

		@Override
		protected void onPreExecute() {			
			mProgressDialog = ProgressDialogUtils.showProgressDialog(FeedbackActivity.this, null, getString(R.string.feedback_sending), true);
			// Not cancelable, so the user cannot dismiss it while the mail is being sent.
			mProgressDialog.setCancelable(false);
		}

		@Override
		protected void onPostExecute(Boolean ret) {			
			if(mException != null){				
				mProgressDialog.dismiss();
				AlertDialogUtils.showErrorDialog(FeedbackActivity.this, getString(R.string.menu_feedback), getString(R.string.feedback_failed) +"(" + mException.getLocalizedMessage() + ")");
			}else{
				AlertDialogUtils.showErrorDialog(FeedbackActivity.this, getString(R.string.menu_feedback), getString(R.string.feedback_thanks));
				mProgressDialog.dismiss();
			}			
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			mProgressDialog.setMessage(getString(R.string.cancel));
		}
	}
}
