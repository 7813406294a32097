/*
 * Wraps Toast display in short and long forms, each taking either literal text or a string
 * resource id, and cancels this app's notifications. The NotificationManager is looked up from the
 * first context passed to clearNotification and is reused after that.
 */
package com.cyvelor.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.Toast;

public final class NotificationUtils {
    private static final String TAG = "NotificationsUtil";
    
    private static NotificationManager mNotificationManager = null;
    
    public static void toastReasonForException(Context context, Exception exception) {
    }
    
    public static void toastShortMsg(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
    
    public static void toastShortMsg(Context context, int stringId) {
        Toast.makeText(context, context.getString(stringId), Toast.LENGTH_SHORT).show();
    }
    
    public static void toastLongMsg(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public static void toastLongMsg(Context context, int stringId) {
        Toast.makeText(context, context.getString(stringId), Toast.LENGTH_LONG).show();
    }
    


    public static void clearNotification(Context context) {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager)context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        }
        // cancelAll removes every notification this app has posted, not just one.
        mNotificationManager.cancelAll();
    }
}
