package com.cyvelor.app.base;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cyvelor.R;
import com.cyvelor.widget.greendroid.ActionBar;
import com.cyvelor.widget.greendroid.ActionBarHost;
import com.cyvelor.widget.greendroid.ActionBarItem;
import com.cyvelor.widget.greendroid.LoaderActionBarItem;

/**
 * Green Droid base {@link Activity}. Most likely you will want to subclass this class rather than {@link Activity}.
 * <p>
 * 
 * <pre>
 * public class MyActivity extends GDActivity {
 * 
 *     public MyActivity() {
 *         // If you are a "home" activity
 *         super(ActionBar.Type.Dashboard);
 * 
 *         // If you are a "normal" activity
 *         super(ActionBar.Type.Normal);
 *     }
 * 
 *     &#064;Override
 *     public void onCreate(Bundle savedInstanceState) {
 *         super.onCreate(savedInstanceState);
 *         setContentView(R.layout.my_layout);
 * 
 *         // If you used the default activity constructor, an action bar is already in place
 *         getCustomizedActionBar().addItem(ActionBarItem.Type.Search);
 *     }
 * }
 * </pre>
 * 
 * </p>
 */
public class GDActivity extends GDBaseActivity implements GDActionBarInterface {

    private final static String TAG = "GDActivity";

    private ActionBarHost mActionBarHost;
    private ActionBar.Type mActionBarType;
    private LoaderActionBarItem mLoaderActionBarItem;
    private Class mHomeActivityClass;
    protected Handler mHandler;

    public GDActivity() {
        this(ActionBar.Type.Normal);
    }

    /**
     * @see ActionBar.Type
     * @param actionBarType
     */
    public GDActivity(ActionBar.Type actionBarType) {
        mActionBarType = actionBarType;
        mHandler = new Handler();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // Ensure we have our layout before trying to restore the instance state
        // (will avoid errors from not having all the views instanciated)
        ensureLayout();
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs after the subclass onCreate, so a subclass that set its own content keeps it; otherwise
     * the default layout is installed here.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ensureLayout();
    }

    public ActionBar.Type getActionBarType() {
        return mActionBarType;
    }

    /**
     * Dashboard maps to its own layout; Normal and any other type fall back to the normal layout.
     */
    public int createLayout() {
        int layoutId;
        switch (mActionBarType) {
            case Dashboard:
                layoutId = R.layout.gd_content_dashboard;
                break;
            case Normal:
            default:
                layoutId = R.layout.gd_content_normal;
        }
        return layoutId;
    }

    /**
     * Sets content only once: after onContentChanged has found the host, later calls do nothing.
     */
    protected void ensureLayout() {
        if (!verifyLayout()) {
            setContentView(createLayout());
        }
    }

    /**
     * The host reference is the only marker of an installed layout; it is set in
     * onPreContentChanged.
     */
    protected boolean verifyLayout() {
        return mActionBarHost != null;
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // The host lookup must come first, because onPostContentChanged sets the title through the
        // action bar it finds.
        onPreContentChanged();
        onPostContentChanged();
    }

    public void onPreContentChanged() {
        // Any content set must contain a host with this id, or the activity fails with a
        // RuntimeException.
        mActionBarHost = (ActionBarHost) findViewById(R.id.gd_action_bar_host);
        if (mActionBarHost == null) {
            throw new RuntimeException("Your content must have an ActionBarHost whose id attribute is " + "R.id.gd_action_bar_host");
        }
        mActionBarHost.getCustomizedActionBar().setOnActionBarListener(mActionBarListener);
    }

    public void onPostContentChanged() {
        boolean titleSet = false;
        Intent intent = getIntent();
        if (intent != null) {
            String title = intent.getStringExtra(GD_ACTION_BAR_TITLE);
            if (title != null) {
                titleSet = true;
                setTitle(title);
            }
        }
        // Falls back to the manifest label; a labelRes of 0 means there is none, so the title
        // stays unchanged.
        if (!titleSet) {
            try {
                ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), 0);
                if (info.labelRes != 0) {
                    setTitle(info.labelRes);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // if we can't find a label, there is no title to set
            }
        }
    }

    public void setTitle(CharSequence title) {
        getCustomizedActionBar().setTitle(title);
    }

    public void setTitle(int titleId) {
        setTitle(getString(titleId));
    }

    /**
     * Calling this before setContentView inflates the default layout as a side effect.
     */
    public ActionBar getCustomizedActionBar() {
        ensureLayout();
        return mActionBarHost.getCustomizedActionBar();
    }

    public ActionBarItem addActionBarItem(ActionBarItem.Type actionBarItemType) {
        // Refresh items are kept so setLoading can reach them; the cast assumes addItem returns a
        // LoaderActionBarItem for this type.
        if (actionBarItemType == ActionBarItem.Type.Refresh)
            return mLoaderActionBarItem = (LoaderActionBarItem) getCustomizedActionBar().addItem(actionBarItemType);
        return getCustomizedActionBar().addItem(actionBarItemType);

    }

    /**
     * Gets the content view of the window, inflating the layout first if needed.
     */
    public FrameLayout getContentView() {
        ensureLayout();
        return mActionBarHost.getContentView();
    }

    public void setActionBarContentView(int layoutId) {
        LayoutInflater.from(this).inflate(layoutId, getContentView());
    }

    public void setActionBarContentView(View view, ViewGroup.LayoutParams params) {
        getContentView().addView(view, params);
    }

    public void setActionBarContentView(View view) {
        getContentView().addView(view);
    }

    /**
     * Subclasses can handle the event they want event if they didn't add any listener
     * 
     * @param item
     * @param position shows the position if it is an actionBar item.
     * @return false means the subclass not handled click.
     */
    public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
        return false;
    }

    private ActionBar.OnActionBarListener mActionBarListener = new ActionBar.OnActionBarListener() {

        public void onActionBarItemClicked(int itemPosition) {
            // -1 is the home item, -2 the search item
            if (itemPosition == -1) {
                // Home clicks act only on Normal bars; other types fall through the switch and do
                // nothing.
                switch (mActionBarType) {
                    case Normal:
                        // Only for action bars with home item: back to the Dashboard
                        if (mHomeActivityClass != null && !mHomeActivityClass.equals(GDActivity.this.getClass())) {
                            Intent intent = new Intent(GDActivity.this, mHomeActivityClass);
                            // CLEAR_TOP returns to an existing home instance in the task instead
                            // of stacking a new one on top.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                        onClickHomeItem();
                        break;
                }

            } else {
                if (itemPosition == -2) {
                    onClickSearchItem();
                } else if (!onHandleActionBarItemClick(getCustomizedActionBar().getItem(itemPosition), itemPosition)) {
                    Log.w(TAG, "Click on item at position " + itemPosition + " dropped down to the floor");
                }
            }
        }
    };

    public void onClickHomeItem() {
    }

    public void onClickSearchItem() {
    }

    protected void setHomeActivityClass(Class clazz) {
        mHomeActivityClass = clazz;
    }

    /**
     * Posted to the handler so it can be called from a worker thread; does nothing unless a
     * Refresh item was added.
     */
    public void setLoading(final boolean loading) {
        if (mLoaderActionBarItem != null) {
            mHandler.post(new Runnable() {
                
                @Override
                public void run() {
                    mLoaderActionBarItem.setLoading(loading);
                    
                }
            });
        }
    }
    /**
     * Unlike getCustomizedActionBar, these do not call ensureLayout, so the host must already
     * exist.
     */
    public void showSearchBar() {
        mActionBarHost.getCustomizedActionBar().showSearchBar();
    }
	public String getSearchText() {
	    return mActionBarHost.getCustomizedActionBar().getSearchText();
	}
}
