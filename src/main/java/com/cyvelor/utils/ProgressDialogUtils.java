package com.cyvelor.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Shows the app's progress dialogs.
 */
public class ProgressDialogUtils {

	/** Shows a spinning progress dialog with the given title and message. */
	public static ProgressDialog showProgressDialog(Context context, String title, String message, boolean cancelable) {
		// true makes it indeterminate: a spinner with no progress value.
		return ProgressDialog.show(context, title, message, true, cancelable);
	}
}
