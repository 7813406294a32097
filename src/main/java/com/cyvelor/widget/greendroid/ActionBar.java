/*
 * Builds the bar from its styled attributes, inflating one of two layouts by its type, and turns
 * every click into one integer position sent through dispatchClick to the single listener set.
 * Items added by addItem are kept in mItems in the order added. A click's position is looked up in
 * that list when the click happens, so removing an item shifts the positions of the items after
 * it. The search field and button come from the inflated layout, and the button is wired only when
 * that layout holds one.
 */
package com.cyvelor.widget.greendroid;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvelor.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The bar at the top of every GDActivity: a home item, a title (or a search field) and the items
 * added to its right. Clicks are handed to the OnActionBarListener as a position: -1 for the home
 * item, -2 for the search button, the item's index otherwise.
 */
public class ActionBar extends LinearLayout {

    public enum Type {
        Normal, Dashboard
    }

    public interface OnActionBarListener {
        void onActionBarItemClicked(int position);
    }

    private Type mType;
    private ImageButton mHomeButton;
    private TextView mTitleView;
    private EditText mSearchEdit;
    private View mSearchButton;
    private List<ActionBarItem> mItems = new ArrayList<ActionBarItem>();
    private OnActionBarListener mOnActionBarListener;

    public ActionBar(Context context) {
        this(context, null);
    }

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // With the one-argument constructor attrs is null, so the defaults apply: type 0 gives
        // Normal, and the title and home drawable are null, so the home button's image is not set
        // here.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ActionBar);
        // the enum values of the type attr: normal 0, dashboard 1
        mType = a.getInt(R.styleable.ActionBar_type, 0) == 1 ? Type.Dashboard : Type.Normal;
        String title = a.getString(R.styleable.ActionBar_title);
        Drawable homeDrawable = a.getDrawable(R.styleable.ActionBar_homeDrawable);
        a.recycle();

        LayoutInflater.from(context).inflate(mType == Type.Dashboard ? R.layout.gd_action_bar_dashboard : R.layout.gd_action_bar_normal, this);

        mHomeButton = (ImageButton) findViewById(R.id.gd_action_bar_home_item);
        if (homeDrawable != null) {
            mHomeButton.setImageDrawable(homeDrawable);
        }
        mHomeButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dispatchClick(-1);
            }
        });
        mTitleView = (TextView) findViewById(R.id.gd_action_bar_title);
        mSearchEdit = (EditText) findViewById(R.id.edit_search);
        mSearchButton = findViewById(R.id.btn_search);
        if (mSearchButton != null) {
            mSearchButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    dispatchClick(-2);
                }
            });
        }
        // Runs last because it needs mTitleView, found just above.
        setTitle(title);
    }

    private void dispatchClick(int position) {
        if (mOnActionBarListener != null) {
            mOnActionBarListener.onActionBarItemClicked(position);
        }
    }

    public void setOnActionBarListener(OnActionBarListener listener) {
        mOnActionBarListener = listener;
    }

    public void setTitle(CharSequence title) {
        mTitleView.setText(title);
    }

    public void setHomeIcon(Drawable icon) {
        mHomeButton.setImageDrawable(icon);
    }

    /**
     * Shows the search field and its button in place of the title.
     */
    public void showSearchBar() {
        mTitleView.setVisibility(View.GONE);
        // Expects the inflated layout to hold both the search field and its button.
        mSearchEdit.setVisibility(View.VISIBLE);
        mSearchButton.setVisibility(View.VISIBLE);
    }

    public String getSearchText() {
        return mSearchEdit.getText().toString();
    }

    public ActionBarItem addItem(ActionBarItem.Type type) {
        final ActionBarItem item = ActionBarItem.createWithType(this, type);
        View itemView = item.getItemView();
        // The listener goes on the inner button with id gd_action_bar_item, not on the item's root
        // view. indexOf at click time gives the item's place in mItems, which differs from its
        // child index in this bar, since the bar also holds the inflated layout's views.
        itemView.findViewById(R.id.gd_action_bar_item).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dispatchClick(mItems.indexOf(item));
            }
        });
        addView(itemView);
        mItems.add(item);
        return item;
    }

    public ActionBarItem getItem(int position) {
        return mItems.get(position);
    }

    /**
     * Removes the first item of the given type, if there is one.
     */
    public void removeItem(ActionBarItem.Type type) {
        // Returning right after the removal keeps the for-each loop from going on over a list that
        // was changed under it.
        for (ActionBarItem item : mItems) {
            if (item.getActionBarItemType() == type) {
                removeView(item.getItemView());
                mItems.remove(item);
                return;
            }
        }
    }
}
