/*
 * Describes one button of the ActionBar and makes its view lazily. createWithType picks the class,
 * with Refresh getting LoaderActionBarItem, and fills in the fields. getItemView then inflates the
 * view through the overridable createItemView on its first call and sets the icon and content
 * description by type.
 */
package com.cyvelor.widget.greendroid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.cyvelor.R;

/**
 * An item of the ActionBar: an icon button of one of the types below.
 */
public class ActionBarItem {

    public enum Type {
        Refresh, Export, Locate
    }

    protected ActionBar mActionBar;
    protected Context mContext;
    private Type mType;
    private View mItemView;

    /**
     * The fields are set after construction, so a subclass constructor sees a null bar and
     * context; they are first used when getItemView runs.
     */
    static ActionBarItem createWithType(ActionBar actionBar, Type type) {
        // Refresh gets a progress spinner, see GDActivity.setLoading
        ActionBarItem item = type == Type.Refresh ? new LoaderActionBarItem() : new ActionBarItem();
        item.mActionBar = actionBar;
        item.mContext = actionBar.getContext();
        item.mType = type;
        return item;
    }

    public Type getActionBarItemType() {
        return mType;
    }

    public View getItemView() {
        // The view is cached, so addItem and removeItem act on the same view.
        if (mItemView == null) {
            mItemView = createItemView();
            ImageButton button = (ImageButton) mItemView.findViewById(R.id.gd_action_bar_item);
            switch (mType) {
                case Refresh:
                    button.setImageResource(R.drawable.gd_action_bar_refresh_normal);
                    button.setContentDescription(mContext.getString(R.string.gd_refresh));
                    break;
                case Export:
                    button.setImageResource(R.drawable.gd_action_bar_export_normal);
                    button.setContentDescription(mContext.getString(R.string.gd_export));
                    break;
                case Locate:
                    button.setImageResource(R.drawable.gd_action_bar_locate_normal);
                    button.setContentDescription(mContext.getString(R.string.gd_locate));
                    break;
            }
        }
        return mItemView;
    }

    protected View createItemView() {
        // Inflated with the bar as parent only for its layout params and not attached;
        // ActionBar.addItem adds it.
        return LayoutInflater.from(mContext).inflate(R.layout.gd_action_bar_item_base, mActionBar, false);
    }
}
