/*
 * Lets the user request between one and nine voucher codes for a phone number and delivers the
 * result. Submit runs validate, which stores the count in mVoucherNum and the number in
 * mMobileNumber and checks connectivity. fetchVoucher then starts GetVoucherTask, which reads
 * those two fields and asks the HTTP API for a voucher on a worker thread. On success it closes
 * the dialog and texts the code to the entered number, or, when no number was entered, writes it
 * into the device's SMS inbox and posts a notification.
 */
package com.cyvelor.app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.cyvelor.R;
import com.cyvelor.app.CyvelorApplication;
import com.cyvelor.utils.AlertDialogUtils;
import com.cyvelor.utils.NetworkConnectivity;
import com.cyvelor.utils.ProgressDialogUtils;

public class GetVoucherDialog extends Dialog {

    private static final String TAG = "GetVoucherDialog";
    private Button mBtnSubmit;
    private Button mBtnCancel;
    private EditText mEditVoucherNumber;
    private EditText mEditMobile;
    private ProgressDialog mProgressDialog;
    private Context mContext;
    private String mMobileNumber;
    /**
     * Requested voucher count; it is -1 whenever the last validation failed.
     */
    private int mVoucherNum; 
    
    public GetVoucherDialog(Context context) {
        super(context);
        
        mContext = context;
        
        setContentView(R.layout.dialog_get_voucher);
      
        mBtnSubmit = (Button) findViewById(R.id.button_ok);
        mBtnCancel = (Button) findViewById(R.id.button_cancel);        
        ButtonOnClickListener listener = new ButtonOnClickListener();
        mBtnSubmit.setOnClickListener(listener);
        mBtnCancel.setOnClickListener(listener);
        
        mEditMobile = (EditText) findViewById(R.id.edit_mobile_number);
        mEditVoucherNumber = (EditText) findViewById(R.id.edit_voucher_number);
        
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // May return null when the line number is unknown, hence the fallback to an empty field.
        String tel = tm.getLine1Number();
        
        if (tel != null) {
            mEditMobile.setText(tel);
        } else {
            mEditMobile.setText("");
        }
        
        InputFilter[] filterArray = new InputFilter[1];
        // Allows at most one character, which together with validate's digit check limits the
        // count to 0–9; validate then rejects 0.
        filterArray[0] = new InputFilter.LengthFilter(1);
        mEditVoucherNumber.setFilters(filterArray);
        // Prefilled so that a plain submit asks for a single voucher.
        mEditVoucherNumber.setText("1");
    }
    
    private class GetVoucherTask extends AsyncTask<Void, Integer, Boolean> {

        private Exception mException;
        private String mVoucher = null;
        private static final String TAG = "GetVoucherTask";

        public GetVoucherTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The outcome in onPostExecute is decided by mException, not by this flag.
            boolean res = true;
            try {
                String mobile = mMobileNumber;
                if (TextUtils.isEmpty(mobile)) {
                    // An empty number is replaced with a fixed digit string for the request only;
                    // mMobileNumber stays empty, so onPostExecute takes the inbox branch.
                    mobile = "10000000000";
                }
                mVoucher = CyvelorApplication.getCyvelorHttpApi().getVoucher(mobile, mVoucherNum);
                if (TextUtils.isEmpty(mVoucher)) {
                    // Turns an empty reply into the same failure path as a thrown exception.
                    throw new Exception("Empty voucher returned!");                    
                }
            } catch (Exception e) {
                mException = e;
                res = false;
            }
            return res;
        }
        
        @Override
        protected void onPreExecute() {
            mProgressDialog = ProgressDialogUtils.showProgressDialog(mContext, null, "正在发送请求，请稍候...", true);
            // Not cancelable, so the request always runs through to onPostExecute, which dismisses
            // it.
            mProgressDialog.setCancelable(false);
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            if (mException != null)
            {
                // The cast requires that the dialog was built with an Activity context.
                AlertDialogUtils.showErrorDialog((Activity)mContext,
                        "获取优惠券",
                        "获取优惠券失败" + "(" + mException.getLocalizedMessage() + ")");
                mProgressDialog.dismiss();
            } else
            {                
                AlertDialogUtils.showErrorDialog((Activity)mContext,
                        "获取优惠券", "发送成功，请等待接收短信");
                mProgressDialog.dismiss();

                //dismiss the dialog
                dismiss();
                
                // The message embeds the code returned by the API.
                String testSms = "欢迎使用示例商户优惠活动，" +
                                 "您的优惠码为" + mVoucher + "，" +
                                 "请在交易时出示，即可享受10元优惠。" +
                                 "每人限使用一张优惠码。";

                if(TextUtils.isEmpty(mMobileNumber)) {
                    // Insert message to message inbox.
                    ContentValues values = new ContentValues();
                    // Written with a fixed sender address, so it appears in the inbox as an
                    // incoming message.
                    values.put("address", "100000000000");
                    values.put("body", testSms);

                    mContext.getContentResolver()
                            .insert(Uri.parse("content://sms/inbox"), values);

                    // Post a notification that opens the messaging app.
                    NotificationManager nm = (NotificationManager) mContext
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    Notification ntf = new Notification(
                            android.R.drawable.sym_action_email, testSms,
                            System.currentTimeMillis());
                    // Auto-cancel removes the notification once it is tapped.
                    ntf.flags = Notification.FLAG_AUTO_CANCEL;

                    ntf.defaults |= Notification.DEFAULT_SOUND;

                    Intent intent_inbox = new Intent(
                            "android.intent.action.MAIN");
                    intent_inbox.setType("vnd.android-dir/mms-sms");
                    intent_inbox.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Tapping the notification fires this intent, which opens the messaging app.
                    PendingIntent pendingIntent = PendingIntent.getActivity(
                            mContext, 0, intent_inbox, 0);
                    // Rebuilds the notification through a builder to add the title, text and tap
                    // intent, starting from the notification created above.
                    ntf = Notification.Builder.recoverBuilder(mContext, ntf).setContentTitle("优惠消息")
                            .setContentText(testSms).setContentIntent(pendingIntent).build();
                    // A fixed id makes each new voucher notification replace the previous one.
                    nm.notify(1, ntf);

                } else {
                    SmsManager sms = SmsManager.getDefault();
                    // No sent or delivery intents are passed, so the outcome of the send is not
                    // reported back.
                    sms.sendTextMessage(mMobileNumber, null, testSms, null, null);
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
        }
        
        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            mProgressDialog.setMessage(mContext.getString(R.string.cancel));    
        }

    }
    
    class ButtonOnClickListener implements android.view.View.OnClickListener {

        public void onClick(View v) {
            // One listener serves both buttons and tells them apart by view identity.
            if (v == mBtnSubmit) {
                if (validate())
                    fetchVoucher();
            } else if (v == mBtnCancel) {
                dismiss();
            }
        }

    }
    
    private void fetchVoucher() 
    {
        // Without a connection the task is not started and the dialog stays open.
        if (NetworkConnectivity.checkNetwork(mContext))
        {
            new GetVoucherTask().execute((Void[]) null);
        }
    }
    
    private Boolean validate() {
        // Reset first so a value from an earlier submit is never reused.
        mVoucherNum = -1;
        Boolean res = true;
        
        // First check voucher number
        if (mEditVoucherNumber.getText() != null) {
            String strVoucherNumber = mEditVoucherNumber.getText().toString();
            // For example, "5" gives 5, while "" or a non-digit leaves -1; the range check below
            // then rejects both -1 and 0.
            if (!TextUtils.isEmpty(strVoucherNumber) && TextUtils.isDigitsOnly(strVoucherNumber)) {
                mVoucherNum = Integer.parseInt(strVoucherNumber);
            } else {
                mVoucherNum = -1;
            }
        }

        // The allowed range is 1 to 9, matching the limit stated in the message.
        if (mVoucherNum <= 0 || mVoucherNum >= 10) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage("请输入有效的优惠券数量，一次申请最多"
                    + 9 + "张");
            builder.setTitle("无效优惠券数量");
            builder.setPositiveButton(R.string.ok, null);
            builder.create().show();
            mVoucherNum = -1;
            return false;
        }
        
        mMobileNumber = mEditMobile.getText().toString();
        if (mMobileNumber != null) {
            // An empty field passes this check, which leaves mMobileNumber empty so the task
            // delivers to the local inbox instead of by SMS.
            if (!TextUtils.isDigitsOnly(mMobileNumber)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage("请检查并输入有效手机号");
                builder.setTitle("无效手机号");
                builder.setPositiveButton(R.string.ok, null);
                builder.create().show();
                mMobileNumber = "";
                res = false;
            }
        }

        if (res)
            res = NetworkConnectivity.checkNetwork(mContext);
        
        return res;
    }

}
