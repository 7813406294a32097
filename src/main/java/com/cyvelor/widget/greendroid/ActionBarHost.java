package com.cyvelor.widget.greendroid;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.cyvelor.R;

/**
 * The root of gd_content_normal and gd_content_dashboard: the ActionBar above the content
 * FrameLayout into which a GDActivity puts its own layout.
 */
public class ActionBarHost extends LinearLayout {

    private ActionBar mActionBar;
    private FrameLayout mContentView;

    public ActionBarHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Both stay null until inflation finishes; the layout must hold these ids.
        mActionBar = (ActionBar) findViewById(R.id.gd_action_bar);
        mContentView = (FrameLayout) findViewById(R.id.gd_action_bar_content_view);
    }

    /**
     * Null before onFinishInflate.
     */
    public ActionBar getCustomizedActionBar() {
        return mActionBar;
    }

    public FrameLayout getContentView() {
        return mContentView;
    }
}
