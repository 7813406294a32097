package com.cyvelor.widget;

import android.graphics.drawable.Drawable;

/**
 * An action offered for a point of the map: its id, title and icon.
 */
public class QuickActionItem {

    private int mActionId;
    private String mTitle;
    private Drawable mIcon;

    /**
     * The title and icon stay null until their setters run.
     */
    public QuickActionItem(int actionId) {
        mActionId = actionId;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public int getActionId() {
        return mActionId;
    }

    public String getTitle() {
        return mTitle;
    }
}
