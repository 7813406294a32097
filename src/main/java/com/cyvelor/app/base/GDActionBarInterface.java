package com.cyvelor.app.base;

import android.widget.FrameLayout;

import com.cyvelor.widget.greendroid.ActionBar;
import com.cyvelor.widget.greendroid.ActionBarItem;

/**
 * Contract for activities hosting an action bar: layout creation, item clicks and the hooks around
 * content changes.
 */
public interface GDActionBarInterface {

    /**
     * Intent extra key; when present, its string becomes the action bar title ahead of the
     * activity label.
     */
    public static final String GD_ACTION_BAR_TITLE = "com.cyvelor.widget.actionbar.GDActionBarInterface.GD_ACTION_BAR_TITLE";

    /**
     * Returns the layout resource id to inflate when no action bar host exists yet.
     */
    public int createLayout();

    /**
     * Subclasses can handle the event they want event if they didn't add any listener
     * 
     * @param item
     * @param position off the item in the bar
     * @return some subclasses can decided to not handle the event
     */
    public boolean onHandleActionBarItemClick(ActionBarItem item, int position);

    public void onClickHomeItem();

    public void onClickSearchItem();

    public ActionBarItem addActionBarItem(ActionBarItem.Type actionBarItemType);

    public ActionBar getCustomizedActionBar();

    public FrameLayout getContentView();

    public void onPreContentChanged();

    /**
     * Default behaviour includes setting a default title
     */
    public void onPostContentChanged();

}
