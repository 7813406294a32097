/*
 * Builds a full-screen, translucent popup panel of menu rows, each an icon and a button label with
 * its own click handler. The constructor sets up the window and the close icon, which cancels the
 * dialog, and keeps the panel layout that later rows are appended to. Callers add rows with
 * addItemListener in the order they should appear, passing a menu type that selects the icon.
 */
package com.cyvelor.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyvelor.R;
import com.cyvelor.tour.type.BaseTourData;

public class PopupMenuDialog extends Dialog{
	private static final String TAG = "PopupMenuDialog";
	
	private ImageView mCloseBtn;
	private Context mContext;
	private LinearLayout mPanel;
	
	public PopupMenuDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mContext = context;
		
        // The title feature has to be requested before setContentView is called, or the framework
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
        WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(com.cyvelor.R.layout.popup_menu_dialog);
		
		mCloseBtn = (ImageView)findViewById(R.id.popup_menu_close);
		mCloseBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				PopupMenuDialog.this.cancel();
			}
		});
		
		mPanel = (LinearLayout)findViewById(R.id.popup_menu_dialog);
		mPanel.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
        // Sizes the window to its content, centers it, dims what lies behind with an amount of
        // 0.4, and lets touches outside the window pass to the windows beneath.
        android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        lp.dimAmount = 0.4f;
        lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS 
        		| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        		| WindowManager.LayoutParams.FLAG_DIM_BEHIND;
	}

    /**
     * Inflates one row, binds icon, label and listener to it, and appends it to the panel below
     * the rows already added.
     */
    private void addItemListener(int icon, String title, View.OnClickListener listener, int color) {
    	LinearLayout item = (LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.popup_menu_dialog_row, null);
    	ImageView image = ((ImageView)item.findViewById(R.id.image));
    	image.setImageResource(icon);
    	Button menuBtn = (Button)item.findViewById(R.id.menu_btn);
    	menuBtn.setText(title);
    	menuBtn.setOnClickListener(listener);
    	mPanel.addView(item);
    }

    /**
     * Maps a menu type to its drawable; a type outside the six handled cases leaves icon at -1 and
     * no row is added.
     */
    public void addItemListener(int menuType, String title, View.OnClickListener listener) {
    	int icon = -1;
		switch (menuType) {
		case BaseTourData.PMIT_INTRODUCTION:
			icon = R.drawable.popup_menu_introduction;
			break;
		case BaseTourData.PMIT_HOTEL:
			icon = R.drawable.popup_menu_hotel;
			break;
		case BaseTourData.PMIT_TRANSPORT:
			icon = R.drawable.popup_menu_transport;
			break;
		case BaseTourData.PMIT_ROUTE:
			icon = R.drawable.popup_menu_route;
			break;
		case BaseTourData.PMIT_SEASON:
			icon = R.drawable.popup_menu_season;
			break;
		case BaseTourData.PMIT_TIPS:
			icon = R.drawable.popup_menu_tips;
			break;
		}
		if (icon != -1) {
			addItemListener(icon, title, listener, 0);
		}
    }
    
    class DialogClickListener implements DialogInterface.OnClickListener {
    	
    	public void onClick(DialogInterface dialog, int which) {
    	}
    }
}
