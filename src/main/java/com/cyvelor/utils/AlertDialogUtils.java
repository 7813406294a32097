/*
 * Builds and shows alert dialogs on the given activity: an error with one OK button that only
 * closes it, and an exit question whose OK ends the app while Cancel closes it.
 */
package com.cyvelor.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.cyvelor.R;
import com.cyvelor.app.CyvelorApplication;

/**
 * Shows the app's alert dialogs.
 */
public class AlertDialogUtils {

	public static void showErrorDialog(Activity activity, String title, String message) {
		// A null listener means the button only dismisses the dialog.
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.ok, null)
				.show();
	}

	/** Asks before the application exits. */
	public static void confirmExit(Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.app_name)
				.setMessage(R.string.msg_confirm_to_exit)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						CyvelorApplication.exitApplication();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}
}
