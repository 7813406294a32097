/*
 * Shows a guide's information section as tabs: each known subsection adds one tab whose content is
 * an activity started with the subsection's node id as TOUR_GUIDE_NODE_ID. Restaurant, hotel and
 * entertainment tabs open TourOverviewSubpageActivity, while traffic, travel and more open their
 * own activities; buildIndicator makes every tab's icon and label. The tab index is restored in
 * onCreate and saved in onPause in shared preferences under the guide's display value plus "tab".
 * The activity registers with CyvelorApplication in onCreate and removes itself in onDestroy. Back
 * presses open the float panel first and finish the activity on the next press.
 */
package com.cyvelor.app;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.cyvelor.R;
import com.cyvelor.tour.TourDataManager;
import com.cyvelor.tour.type.BaseTourData;
import com.cyvelor.tour.type.TourDataGuide;
import com.cyvelor.tour.type.TourDataSection;
import com.cyvelor.view.FloatPanel;

/**
 * This class emulates activity when the user chooses the "information" item from the float panel of
 * tour guide main screen. It reads the top level SECTION of type 430010 of the guide file; each
 * SECTION inside it becomes one tab, whose type may be restaurant, hotel, traffic, travel,
 * entertain or more.
 */

public class TourInformationTabActivity extends TabActivity {

    /**
     * Used only as the log tag.
     */
    private static String TAG = "TourInformationTabActivity";

    private static final String TAG_RESTAURANT = "tab_restaurant";

    private static final String TAG_HOTEL = "tab_hotel";

    private static final String TAG_TRAFFIC = "tab_traffic";

    private static final String TAG_TRAVEL = "tab_travel";

    private static final String TAG_ENTERTAIN = "tab_entertain";

    private static final String TAG_MORE = "tab_more";

    private TourDataGuide mTourDataGuide;

    private SharedPreferences mSharedPreferences;

    private LinearLayout mLoadingProgressBar;

    private TabHost mTabHost;

    private FloatPanel mFloatMenu;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.tour_information_tab_activity);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        mTabHost = getTabHost();

        Bundle bundle = getIntent().getExtras();
        // A missing id reads as 0 from getInt.
        int guideId = bundle.getInt("TOUR_GUIDE_NODE_ID");
        mTourDataGuide = (TourDataGuide) TourDataManager.getInstance()
                .getTourDataNode(guideId);

        TourDataSection topLevelSection = mTourDataGuide
                .getSection(BaseTourData.ST_INFORMATION);
        // inside top level SECTION, there are multiple SECTIONs, one for each tab
        if (topLevelSection == null || !topLevelSection.hasSection()) {
            Log.e(TAG, "No SECTION under SECTION");
            finish();
            return;
        }

        // Becomes true as soon as any subsection yields a tab, so one known subsection is enough
        // to stay open.
        boolean hasSubSection = false;

        // Tabs are added in the subsection list's order, which fixes the tab index that onPause
        // stores.
        for (TourDataSection subSection : topLevelSection.mSectionList) {
            int subSectionNodeId = subSection.mId;
            switch (subSection.mSectionType) {
                case BaseTourData.ST_RESTAURANT:
                    setupRestaurantTab(subSectionNodeId);
                    hasSubSection = true;
                    break;
                case BaseTourData.ST_HOTEL:
                    setupHotelTab(subSectionNodeId);
                    hasSubSection = true;
                    break;
                case BaseTourData.ST_TRAFFIC:
                    setupTrafficTab(subSectionNodeId);
                    hasSubSection = true;
                    break;
                case BaseTourData.ST_TRAVEL:
                    setupTravelTab(subSectionNodeId);
                    hasSubSection = true;
                    break;
                case BaseTourData.ST_ENTERTAINMENT:
                    setupEntertainTab(subSectionNodeId);
                    hasSubSection = true;
                    break;
                case BaseTourData.ST_MORE:
                    setupMoreTab(subSectionNodeId);
                    hasSubSection = true;
                    break;
                default:
                    // Unknown types add no tab and take no tab index.
                    Log.e(TAG, "Unknow section type");
                    break;
            }
        }

        if (!hasSubSection) {
            Log.e(TAG, "No section found");
            finish();
            return;
        }

        // display tab according to the most recently clicked tab
        int currentTabNum = mSharedPreferences.getInt(mTourDataGuide.mDisplayValue + "tab", 0);
        // The stored value is a position among the tabs added above, not a section type, so it
        // points to a different tab when the subsections change order.
        getTabHost().setCurrentTab(currentTabNum);

        setTitle(R.string.float_panel_information);

        // The panel is built with the same guide node as the tab content.
        mFloatMenu = new FloatPanel(this, mTourDataGuide);

        // Paired with removeActivity in onDestroy.
        CyvelorApplication.addActivity(this);
    }

    @Override
    public void onBackPressed() {
        // First back press opens the float panel; a second press while it is showing closes the
        // activity.
        if (mFloatMenu.isShow()) {
            this.finish();
        } else {
            mFloatMenu.show();
        }
    }

    // setup each tab
    private void setupRestaurantTab(int sectionNodeId) {
        // Each setup method follows the same steps and differs only in the target activity, tag,
        // label and icon.
        final Intent tabIntent = new Intent(this, TourOverviewSubpageActivity.class);
        tabIntent.addCategory(Intent.CATEGORY_TAB);
        tabIntent.putExtra("TOUR_GUIDE_NODE_ID", sectionNodeId);
        // Built before the tab is added because the indicator is a custom view rather than a plain
        // label.
        View tabView = buildIndicator(R.string.tab_restaurant, R.drawable.btn_restaurant);
        mTabHost.addTab(mTabHost.newTabSpec(TAG_RESTAURANT).setIndicator(tabView).setContent(tabIntent));
    }
    
    private void setupHotelTab(int sectionNodeId) {
        final Intent tabIntent = new Intent(this, TourOverviewSubpageActivity.class);
        tabIntent.addCategory(Intent.CATEGORY_TAB);
        tabIntent.putExtra("TOUR_GUIDE_NODE_ID", sectionNodeId);
        View tabView = buildIndicator(R.string.tab_hotel, R.drawable.btn_hotel);
        mTabHost.addTab(mTabHost.newTabSpec(TAG_HOTEL).setIndicator(tabView).setContent(tabIntent));
    }

    private void setupTrafficTab(int sectionNodeId) {
        // Traffic uses its own activity instead of the overview subpage.
        final Intent tabIntent = new Intent(this, TourTrafficActivity.class);
        tabIntent.addCategory(Intent.CATEGORY_TAB);
        tabIntent.putExtra("TOUR_GUIDE_NODE_ID", sectionNodeId);
        View tabView = buildIndicator(R.string.tab_traffic, R.drawable.btn_traffic);
        mTabHost.addTab(mTabHost.newTabSpec(TAG_TRAFFIC).setIndicator(tabView).setContent(tabIntent));
    }

    private void setupTravelTab(int sectionNodeId) {
        final Intent tabIntent = new Intent(this, TourTravelActivity.class);
        tabIntent.addCategory(Intent.CATEGORY_TAB);
        tabIntent.putExtra("TOUR_GUIDE_NODE_ID", sectionNodeId);
        View tabView = buildIndicator(R.string.tab_travel, R.drawable.btn_travel);
        mTabHost.addTab(mTabHost.newTabSpec(TAG_TRAVEL).setIndicator(tabView).setContent(tabIntent));
    }
    
    private void setupEntertainTab(int sectionNodeId) {
        final Intent tabIntent = new Intent(this, TourOverviewSubpageActivity.class);
        tabIntent.addCategory(Intent.CATEGORY_TAB);
        tabIntent.putExtra("TOUR_GUIDE_NODE_ID", sectionNodeId);
        View tabView = buildIndicator(R.string.tab_entertain, R.drawable.btn_entertain);
        mTabHost.addTab(mTabHost.newTabSpec(TAG_ENTERTAIN).setIndicator(tabView).setContent(tabIntent));
    }
    
    private void setupMoreTab(int sectionNodeId) {
        // The more tab opens a list activity for its subsection.
        final Intent tabIntent = new Intent(this, TourMoreInfoListActivity.class);
        tabIntent.addCategory(Intent.CATEGORY_TAB);
        tabIntent.putExtra("TOUR_GUIDE_NODE_ID", sectionNodeId);
        View tabView = buildIndicator(R.string.tab_more, R.drawable.btn_more);
        mTabHost.addTab(mTabHost.newTabSpec(TAG_MORE).setIndicator(tabView).setContent(tabIntent));
    }
    
    /**
     * @param labelId Resource ID of the label to apply to this tab
     * @param drawableId Resource ID of the drawable to apply to this tab
     */
    private View buildIndicator(int labelId, int drawableId) {
        // The tab widget is passed as parent without attaching, so the layout gets that widget's
        // layout params and TabHost adds the view itself.
        final RelativeLayout tabIndicator = (RelativeLayout) 
            getLayoutInflater().inflate(R.layout.tab_image_text_indicator, 
                    mTabHost.getTabWidget(), false);
        final ImageView icon = (ImageView) tabIndicator.findViewById(R.id.tab_image);
        icon.setImageResource(drawableId);

        final TextView text = (TextView) tabIndicator.findViewById(R.id.tab_label);
        // labelId is a string resource id, so setText resolves it from resources.
        text.setText(labelId);
        return tabIndicator;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // record current tab number
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // The bare guide-name key records the section that was open last; the impression activity
        // writes its own type under the same key.
        editor.putInt(mTourDataGuide.mDisplayValue, 
                BaseTourData.ST_INFORMATION);
        // The current tab index is saved here and read back by onCreate on the next visit.
        editor.putInt(mTourDataGuide.mDisplayValue + "tab",
                getTabHost().getCurrentTab());
        editor.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the entry added in onCreate.
        CyvelorApplication.removeActivity(this);
    }
}
