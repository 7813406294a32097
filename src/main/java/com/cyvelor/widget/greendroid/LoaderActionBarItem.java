/*
 * Swaps the item's button for a progress bar while loading, using a layout that holds both.
 */
package com.cyvelor.widget.greendroid;

import android.view.LayoutInflater;
import android.view.View;

import com.cyvelor.R;

/**
 * An ActionBarItem that can show a progress spinner in place of its icon.
 */
public class LoaderActionBarItem extends ActionBarItem {

    private View mButton;
    private View mProgressBar;

    @Override
    protected View createItemView() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.gd_action_bar_item_loader, mActionBar, false);
        mButton = view.findViewById(R.id.gd_action_bar_item);
        mProgressBar = view.findViewById(R.id.gd_action_bar_item_progress_bar);
        return view;
    }

    public void setLoading(boolean loading) {
        // Makes sure createItemView has run, since mButton and mProgressBar are set only there;
        // loading true hides the button and shows the progress bar.
        getItemView();
        mButton.setVisibility(loading ? View.GONE : View.VISIBLE);
        mProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
}
