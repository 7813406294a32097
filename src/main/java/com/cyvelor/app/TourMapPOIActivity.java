/*
 * Shows locations passed in the launching Intent as markers on a map, centres and zooms to fit
 * them, and adds local-place and route search on top. Searches run in MapSearchAsyncTask, whose
 * results come back through sendSearchResultMsg into mHandler on the main thread. There they open
 * a result list dialog or draw route key points, and the overlay list is rebuilt in a fixed order
 * by showLocalSearchResult. The inner RouteSearchBar is added over the map view on demand; it is
 * removed again by a touch below it, by the back key or when a search starts. The activity's
 * location overlay is registered with the application in onResume and removed in onPause.
 */
package com.cyvelor.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.cyvelor.R;
import com.cyvelor.app.dialog.MapSearchResultListDialog;
import com.cyvelor.app.task.MapSearchAsyncTask;
import com.cyvelor.io.type.Kml;
import com.cyvelor.io.type.LocationInfo;
import com.cyvelor.location.AbstractItemizedOverlay;
import com.cyvelor.location.LocalItemizedOverlay;
import com.cyvelor.location.LocalRouteOverlay;
import com.cyvelor.location.MyLocationOverlay;
import com.cyvelor.location.TourPOIItemizedOverlay;
import com.cyvelor.utils.LocationUtils;
import com.cyvelor.utils.NotificationUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the map, its overlays and the route search bar as shared state; the overlay fields are
 * swapped out by the handler and the search callbacks, then put back on the map in one pass.
 */
public class TourMapPOIActivity extends MapActivity {

    /**
     * C O N S T A N T S **********************************************************
     * **
     */
    private static final String TAG = "TourMapPOIActivity";

    /**
     * Message codes read by mHandler; each one tells it how to cast msg.obj: the two local-search
     * codes carry an ArrayList of LocationInfo, and the route code carries a Kml.
     */
    public static final int MSG_SEARCH_LOCAL_RESULT = 1;
    public static final int MSG_SEARCH_LOCAL_RESULT_NEXT_PAGE = 2;

    public static final int MSG_SEARCH_ROUTE_RESULT = 3;

    /**
     * mHandler has no case for this code, so a message with it only reaches the default log line.
     */
    public static final int MSG_SHOW_MYLOCATION = 4;

    /**
     * F I E L D S **************************************************************
     * **
     */

    private MapView mMapView;
    private MyLocationOverlay mMyLocationOverlay;
    private SharedPreferences mSharedPreferences;
    /**
     * Markers for the locations from the Intent; it stays second in the overlay list on every
     * rebuild.
     */
    private TourPOIItemizedOverlay mPOIItemOverlay;
    /**
     * Latest search or route key-point markers; each new result replaces the object rather than
     * adding to it.
     */
    private LocalItemizedOverlay mLocalSearchResultOverlay;
    private MapSearchResultListDialog mLocalsResultListDialog;
    /**
     * Route drawn from the last Kml result; set to null when a new local search succeeds, so the
     * next rebuild leaves the old route out.
     */
    private LocalRouteOverlay mLocalRouteOverlay;
    /**
     * Single marker for a start chosen in the result dialog; it is only put on the map by the next
     * showLocalSearchResult rebuild.
     */
    private LocalItemizedOverlay mSearchStartOverlay;
    private ViewSwitcher mZoomPanel;
    private ImageButton mButtonZoomUp;
    private ImageButton mButtonZoomDown;
    private ProgressDialog mProgressDialog;
    private RouteSearchBar mRouteSearchBar;

    /**
     * Start location picked inside the result dialog through setRouteStartLoc; the dialog's
     * dismiss listener reads it to decide whether to run a route search.
     */
    private LocationInfo mRouteStartLocSelected;
    /**
     * C O N S T R U C T O R S **************************************************
     * **
     */

    public TourMapPOIActivity() {
    }

    // .......................................................................
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tour_map_poi_activity);
        mRouteStartLocSelected = null;
        // If the Intent has no marker type, the red lettered balloon style is used.
        int mapMarkerType = getIntent().getIntExtra(
                "MAP_MARKER_TYPE", AbstractItemizedOverlay.MT_BALLOON_RED_A_Z);
        ArrayList<LocationInfo> locationList = getIntent()
                .getParcelableArrayListExtra(
                        "LOCATION_LIST");

        // With no list the activity ends here; finish() inside onCreate makes the system go
        // straight to onDestroy, so onResume and onPause never touch the overlay fields left null.
        if(locationList == null) {
            Log.e(TAG, "No location input to map.");
            finish();
            return;
        }

        mSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);

        mMapView = (MapView) findViewById(R.id.map_view);

        mZoomPanel = (ViewSwitcher) findViewById(R.id.zoom_panel);

        ButtonOnClickListener buttonListener = new ButtonOnClickListener();
        mButtonZoomUp = (ImageButton) findViewById(R.id.image_button_zoom_up);
        mButtonZoomUp.setOnClickListener(buttonListener);
        mButtonZoomDown = (ImageButton) findViewById(R.id.image_button_zoom_down);
        mButtonZoomDown.setOnClickListener(buttonListener);

        // Adjust Zoom Level
        int zoomLevel = mMapView.getZoomLevel();
        // Raises the starting zoom to at least 14; a lower map default, for example 3, becomes 14
        // before the markers are fitted.
        if(zoomLevel < 14) {
            zoomLevel = 14;
            mMapView.getController().setZoom(zoomLevel);
        }

        // Disables the zoom button that would step past the map's range, down at level 1 and up at
        // the maximum, matching the limits that ButtonOnClickListener keeps.
        if(zoomLevel == 1) {
            mButtonZoomDown.setEnabled(false);
        } else if(zoomLevel == mMapView.getMaxZoomLevel()) {
            mButtonZoomUp.setEnabled(false);
        }

        //Add overlays ====================
        mMyLocationOverlay = new MyLocationOverlay(this, mMapView);
        // The location overlay goes in first so it is drawn under the POI markers, the same order
        // showLocalSearchResult restores.
        mMapView.getOverlays().add(mMyLocationOverlay);
        // Initiate POI ====================
        mPOIItemOverlay = new TourPOIItemizedOverlay(this, mMapView,
                mapMarkerType);
        for(LocationInfo loc : locationList) {
            mPOIItemOverlay.addInfo(loc);
        }
        mMapView.getOverlays().add(mPOIItemOverlay);
        // Centres on the POIs and, when they cover an area, zooms to fit them, which can override
        // the level set above.
        autoZoom(mPOIItemOverlay);
    }

    /**
     * Shows an indeterminate dialog that the user cannot cancel; the reference is kept so
     * dismissProcessDialog can close it.
     */
    public void showProgressDialog() {
        mProgressDialog = ProgressDialog.show(TourMapPOIActivity.this, "",
                getString(R.string.msg_progress_bar_wait), true, false);
    }

    /**
     * Does nothing when no dialog is open, so calling it twice in one handler pass is harmless.
     */
    public void dismissProcessDialog() {
        if(mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    // .......................................................................
    @Override
    protected void onStart() {
        super.onStart();
    }

    // .......................................................................
    @Override
    protected void onResume() {
        // Registers the overlay with the application for location updates before enabling it;
        // onPause undoes both steps.
        super.onResume();
        ((CyvelorApplication) getApplication())
                .requestLocationUpdates(mMyLocationOverlay);
        mMyLocationOverlay.enableMyLocation();
        // The first-fix callback is empty, so the first location fix triggers no extra work here.
        mMyLocationOverlay.runOnFirstFix(new Runnable() {
            public void run() {
            }
        });
    }

    // .......................................................................
    @Override
    protected void onPause() {
        // Stops the location feed while the activity is not in front, pairing with the
        // registration in onResume.
        super.onPause();
        ((CyvelorApplication) getApplication())
                .removeLocationUpdates(mMyLocationOverlay);
        mMyLocationOverlay.disableMyLocation();
    }

    // .......................................................................
    @Override
    protected void onStop() {
        super.onStop();
    }

    // .......................................................................
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // .......................................................................
    protected boolean isLocationDisplayed() {
        // Not an override of MapActivity; it always reports false and is not called from this
        // class.
        return false;
    }

    // .......................................................................
    @Override
    protected boolean isRouteDisplayed() {
        // MapActivity requires this; the screen reports that no route is shown even when a route
        // overlay is drawn.
        return false;
    }

    // .......................................................................
    @Override
    public void onBackPressed() {
        // When the route bar is open, back only closes it; a second back press leaves the
        // activity.
        if(!hideBar()){
            super.onBackPressed();
        }
    }

    /**
     * Finds the bounding box of the overlay's points in microdegrees, centres on its middle and
     * zooms to fit it; an empty or null overlay changes nothing.
     */
    private void autoZoom(AbstractItemizedOverlay<LocationInfo> overlay) {
        if (overlay == null || overlay.size() == 0) {
            return;
        }

        // Zero here means "not set yet", so the first point fills all four bounds.
        Double maxLat = 0.0;
        Double minLat = 0.0;
        Double maxLng = 0.0;
        Double minLng = 0.0;

        for (int i = 0; i < overlay.size(); i++) {
            OverlayItem item = overlay.getItem(i);

            // Search for larger and smaller lat/lon
            Double lat = new Double(item.getPoint().getLatitudeE6());
            Double lng = new Double(item.getPoint().getLongitudeE6());

            // Worked example: points at latitudes 48000000 and 48010000 and longitudes 2000000 and
            // 2020000 give max/min of those pairs.
            if (maxLat == 0 || maxLat < lat) {
                maxLat = lat;
            }
            if (minLat == 0 || minLat > lat) {
                minLat = lat;
            }

            if (maxLng == 0 || maxLng < lng) {
                maxLng = lng;
            }
            if (minLng == 0 || minLng > lng) {
                minLng = lng;
            }
        }

        // center of map
        Double centerLat = (maxLat + minLat) / 2;
        Double centerLng = (maxLng + minLng) / 2;
        // For the example above the centre is (48005000, 2010000); the double-to-int cast drops
        // any half that an odd sum leaves.
        GeoPoint centerPoint = new GeoPoint(centerLat.intValue(),
                centerLng.intValue());

        // zoom level
        MapController mc = mMapView.getController();
        mc.animateTo(centerPoint);
        // Example spans are 10000 in latitude and 20000 in longitude.
        Double latSpan = maxLat - minLat;
        Double lngSpan = maxLng - minLng;

        // A single point, or points sharing one latitude or one longitude, give a zero span; then
        // only the centring happens and the zoom is left as it was.
        if (latSpan.intValue() != 0 && lngSpan.intValue() != 0) {
            mc.zoomToSpan(latSpan.intValue(), lngSpan.intValue());
        }
    }

    /**
     * Lets search tasks hand results to mHandler; the Handler is created with the activity, so
     * handleMessage runs on the main thread.
     */
    public void sendSearchResultMsg(int msgId, Object msgObj) {
        Message msg = mHandler.obtainMessage(msgId, msgObj);
        mHandler.sendMessage(msg);
    }

    /**
     * Each message opens the wait dialog on entry, and the call at the end closes it whatever
     * branch ran.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showProgressDialog();
            switch (msg.what) {
            // First page of a local search: a non-empty list opens a new result dialog; an empty
            // or null list marks any existing dialog fully loaded and shows a toast.
            case MSG_SEARCH_LOCAL_RESULT:
                @SuppressWarnings("unchecked")
                ArrayList<LocationInfo> firstPageLocalsResultList = (ArrayList<LocationInfo>) msg.obj;
                if (firstPageLocalsResultList != null
                        && firstPageLocalsResultList.size() > 0) {
                    // Clearing the route and start overlays makes the next overlay rebuild show
                    // the new search without the old route.
                    mLocalRouteOverlay = null;
                    mSearchStartOverlay = null;
                    showLocalSearchResultDialog(firstPageLocalsResultList);
                } else {
                    if (mLocalsResultListDialog != null) {
                        mLocalsResultListDialog.setAllLoaded();
                    }
                    NotificationUtils.toastShortMsg(
                            getApplicationContext(),
                            "No result found");
                }
                dismissProcessDialog();
                break;
            // Later pages are appended only while the dialog is on screen; if it exists but was
            // closed, it is marked fully loaded instead.
            case MSG_SEARCH_LOCAL_RESULT_NEXT_PAGE:
                @SuppressWarnings("unchecked")
                ArrayList<LocationInfo> nextPageLocalsResultList = (ArrayList<LocationInfo>) msg.obj;
                if (nextPageLocalsResultList != null
                        && nextPageLocalsResultList.size() > 0) {
                    if (mLocalsResultListDialog != null) {
                        if (mLocalsResultListDialog.isShowing()) {
                            mLocalsResultListDialog
                                    .addLocationList(nextPageLocalsResultList);
                        } else {
                            mLocalsResultListDialog.setAllLoaded();
                        }
                    }
                } else {
                    if (mLocalsResultListDialog != null) {
                        mLocalsResultListDialog.setAllLoaded();
                    }
                    NotificationUtils.toastShortMsg(
                            getApplicationContext(),
                            "No more result found");
                }
                dismissProcessDialog();
                break;
            // A route result builds the route overlay first, so the key-point rebuild in
            // showRouteKeyPointOnMap includes it.
            case MSG_SEARCH_ROUTE_RESULT:
                Kml kml = (Kml) msg.obj;
                if(kml != null) {
                    mLocalRouteOverlay = new LocalRouteOverlay(
                            TourMapPOIActivity.this, kml);
                    int pointShapeId = AbstractItemizedOverlay.MT_ROUTE_CAR;
                    // Method 3 is walking, as set by RouteSearchBar's walk toggle; every other
                    // method gets car markers.
                    if(kml.mRoute.mMethod == 3){
                        pointShapeId = AbstractItemizedOverlay.MT_ROUTE_WALK;
                    }
                    showRouteKeyPointOnMap(kml.mRoute.mPlaceMarkList, pointShapeId);
                    NotificationUtils.toastShortMsg(getApplicationContext(),
                            kml.mRoute.mDistTimeDescr);
                }else {
                    NotificationUtils.toastShortMsg(getApplicationContext(),
                            "No result found");
                }
                break;
            default:
                Log.d(TAG, "cannot handle message " + msg.what);
            }
            // Closes the wait dialog for all message codes, including the route code and unknown
            // ones, whose branches do not close it themselves.
            dismissProcessDialog();
        }
    };

    /**
     * M E T H O D S ************************************************************
     * **
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The event always goes to the normal views first; the bar check then runs and the event
        // is always reported as consumed.
        super.dispatchTouchEvent(ev);
        hideBar(ev.getY());
        return true;
    }

    /**
     * Starts a task built only from this activity, which the result dialog can use to ask for
     * another page; its results come back as MSG_SEARCH_LOCAL_RESULT_NEXT_PAGE through
     * sendSearchResultMsg.
     */
    public void searchLocalNextPage() {
        new MapSearchAsyncTask(this).execute((Void[]) null);
    }

    /**
     * Called while the result dialog is open; the dialog's dismiss listener reads the stored
     * value.
     */
    public void setRouteStartLoc(LocationInfo loc){
        mRouteStartLocSelected = loc;
    }

    /**
     * Opens a fresh result dialog for the first page; closing it after a start was chosen chains
     * into a route search.
     */
    private void showLocalSearchResultDialog(
            ArrayList<LocationInfo> firstBatch) {
        // Cleared first so that a dialog closed without a choice runs no route search.
        mRouteStartLocSelected = null;
        mLocalsResultListDialog = new MapSearchResultListDialog(this, firstBatch);

        mLocalsResultListDialog
                .setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Relies on mRouteSearchBar having been built by an earlier
                        // showRouteSearchBar call.
                        if (mRouteStartLocSelected != null) {
                            mRouteSearchBar.setStart(mRouteStartLocSelected.mTitle,
                                    mRouteStartLocSelected.mPoint);
                            // The start marker is only kept in the field here; it appears on the
                            // map when the route result triggers the overlay rebuild.
                            mSearchStartOverlay = new LocalItemizedOverlay(TourMapPOIActivity.this,
                                    mMapView, AbstractItemizedOverlay.MT_ROUTE_START);
                            LocationInfo startLoc = new LocationInfo();
                            startLoc.mAddress = mRouteStartLocSelected.mTitle;
                            startLoc.mTitle = mRouteStartLocSelected.mTitle;
                            startLoc.mPoint = mRouteStartLocSelected.mPoint;
                            mSearchStartOverlay.addInfo(startLoc);
                            // setStart just copied the title into both the edit box and
                            // mStartAddress, so doSearchRoute sees them equal and keeps the chosen
                            // point and start marker.
                            mRouteSearchBar.doSearchRoute();
                            // Dropping the reference after a chosen start means later next-page
                            // messages skip this dialog.
                            mLocalsResultListDialog = null;
                        }
                    }
                });
        mLocalsResultListDialog.show();
    }

    /**
     * Wraps the results in a new overlay with the default marker type, replacing the previous
     * search markers, and hands it to the rebuild.
     */
    public void showLocalSearchResult(List<LocationInfo> result) {
        mLocalSearchResultOverlay = new LocalItemizedOverlay(
                TourMapPOIActivity.this, mMapView);

        for (LocationInfo info : result) {
            mLocalSearchResultOverlay.addInfo(info);
        }
        showLocalSearchResult(mLocalSearchResultOverlay);
    }

    /**
     * Rebuilds the overlay list from scratch in a fixed order: my location, tour POIs, then the
     * optional route, the argument overlay (zoomed to) and the route start.
     */
    public void showLocalSearchResult(LocalItemizedOverlay overlay) {
        // Zooms to the new overlay before rebuilding; an empty overlay leaves the view where it
        // was.
        autoZoom(overlay);
        List<Overlay> overlays = mMapView.getOverlays();
        // Clearing and re-adding keeps overlays from piling up across searches and fixes their
        // drawing order, with later ones on top.
        overlays.clear();
        overlays.add(mMyLocationOverlay);
        overlays.add(mPOIItemOverlay);

        if (mLocalRouteOverlay != null) {
            overlays.add(mLocalRouteOverlay);
        }
        // The argument overlay is added without a null check, so callers must pass an existing
        // overlay.
        overlays.add(overlay);
        if (mSearchStartOverlay != null) {
            overlays.add(mSearchStartOverlay);
        }
        mMapView.invalidate();
    }

    /**
     * Turns route placemarks into markers with the given shape and shows them through the overlay
     * rebuild.
     */
    public void showRouteKeyPointOnMap(List<Kml.KmlPlaceMark> markList,
            int imageShapeId) {
        // With no placemarks nothing is rebuilt, so a route overlay just built by the handler
        // stays off the map until a later rebuild.
        if (markList == null || markList.isEmpty()) {
            return;
        }
        mLocalSearchResultOverlay = new LocalItemizedOverlay(
                TourMapPOIActivity.this, mMapView, imageShapeId);
        int num = 0;
        for (Kml.KmlPlaceMark mark : markList) {
            LocationInfo info = new LocationInfo();
            info.mAddress = mark.mAddress;
            info.mTitle = mark.mName;
            info.mPoint = mark.mPoint;
            info.mLocationType = 40000;
            mLocalSearchResultOverlay.addInfo(info);
            num++;
        }
        // The rebuild already invalidates the map, so the next line redraws it a second time.
        showLocalSearchResult(mLocalSearchResultOverlay);
        mMapView.invalidate();
    }

    /**
     * Removes the bar when the touch lands below the bar's height, measured from the top of the
     * window where it is placed; touches on the bar itself keep it open.
     */
    public void hideBar(float y) {
        if (mMapView.findViewById(R.id.map_route_bar) != null) {
            // The bar is only looked up when present, so mRouteSearchBar is non-null inside this
            // check.
            if (y > mRouteSearchBar.getHeight()) {
                mMapView.removeView(mRouteSearchBar);
            }
        }
    }

    /**
     * Hides the route search bar; returns whether it was shown.
     */

    public Boolean hideBar() {
        if(hideRouteSearchBar()){
            return true;
        }
        return false;
    }

    // .......................................................................
    private void hidePopup() {

        // Closes the popup of each itemized overlay currently on the map; overlays of other types
        // are skipped.
        List<Overlay> list = mMapView.getOverlays();
        for (Overlay overlay : list) {
            if (overlay instanceof AbstractItemizedOverlay) {
                ((AbstractItemizedOverlay<?>) overlay).hidePopup();
            }
        }
    }

    /**
     * Builds or rebuilds the route bar, fills any given start and end, and attaches it to the top
     * of the map if it is not already there.
     */
    public void showRouteSearchBar(LocationInfo start, LocationInfo end){
        if (mRouteSearchBar != null) {
            // Each call builds a fresh bar and carries over only the previous start. A "my
            // location" start is blanked so doSearchRoute resolves the current position again, not
            // the stored point. The old bar leaves the map, so the new one takes its place.
            mMapView.removeView(mRouteSearchBar);
            RouteSearchBar tmpRouteBar = new RouteSearchBar(this);
            if (mRouteSearchBar.mStartAddress
                    .equals(getString(R.string.my_location))) {
                tmpRouteBar.mStartAddress = "";
            } else {
                tmpRouteBar.mStartAddress = mRouteSearchBar.mStartAddress;
            }
            // The old start point is carried over even when the "my location" address is blanked;
            // doSearchRoute replaces it with a fresh fix in that case.
            tmpRouteBar.mStartPoint = mRouteSearchBar.mStartPoint;
            tmpRouteBar.mEditTextStart.setText(tmpRouteBar.mStartAddress);
            mRouteSearchBar = tmpRouteBar;
        } else {
            mRouteSearchBar = new RouteSearchBar(this);
        }
        // Explicit start and end override anything carried from the previous bar.
        if (start != null) {
            mRouteSearchBar.setStart(start.mTitle,
                    start.mPoint);
        }
        if (end != null) {
            mRouteSearchBar.setEnd(end.mTitle, end.mPoint);
        }
        // Presence is detected by looking up R.id.map_route_bar under the map view; since a
        // rebuilt bar was removed above, this check passes in that case too.
        if (mMapView.findViewById(R.id.map_route_bar) == null) {
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            // Adding through the handler defers it until the current main-thread work, such as a
            // running handleMessage, has finished.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mMapView.addView(mRouteSearchBar, params);
                    mRouteSearchBar.mEditTextStart.setFocusable(true);
                }
            });
        }
    }
    /**
     * Returns true only when the bar was present and got removed, which onBackPressed uses to
     * decide whether to leave.
     */
    private Boolean hideRouteSearchBar(){
        Boolean returnValue = false;
        if (mMapView.findViewById(R.id.map_route_bar) != null) {
            mMapView.removeView(mRouteSearchBar);
            returnValue  = true;
        }
        return returnValue;
    }

    /**
     * Steps the zoom by one level within 1 and the map's maximum, and enables or disables the two
     * buttons to match.
     */
    class ButtonOnClickListener implements Button.OnClickListener {
        /**
         * M E T H O D S ********************************************************
         * **
         */
        @Override
        public void onClick(View v) {
            if (v == mButtonZoomUp || v == mButtonZoomDown) {
                int zoom_level = mMapView.getZoomLevel();
                if (v == mButtonZoomUp) {
                    int maxLevel = mMapView.getMaxZoomLevel();
                    zoom_level++;
                    // Example with a maximum of 21: up at 20 gives 21, clamps there, disables up
                    // and enables down.
                    if (zoom_level >= maxLevel) {
                        zoom_level = maxLevel;
                        mButtonZoomUp.setEnabled(false);
                    }
                    if (zoom_level > 1) {
                        mButtonZoomDown.setEnabled(true);
                    }
                } else {
                    zoom_level--;
                    // Down at 2 gives 1, clamps there, disables down and re-enables up since 1 is
                    // below the maximum.
                    if (zoom_level <= 1) {
                        zoom_level = 1;
                        mButtonZoomDown.setEnabled(false);
                    }
                    if (zoom_level < mMapView.getMaxZoomLevel()) {
                        mButtonZoomUp.setEnabled(true);
                    }
                }
                MapController mc = mMapView.getController();
                mc.setZoom(zoom_level);
            }
        }
    }

    /**
     * Route input bar inflated into itself; it collects start and end text, optional coordinates
     * and a travel method, then starts the route task.
     */
    public class RouteSearchBar extends RelativeLayout {
        /**
         * F I E L D S **********************************************************
         * **
         */
        private final static String TAG = "RouteSearchBar";

        /**
         * Coordinates tied to the addresses; null means only the address text is sent to the
         * search task.
         */
        private GeoPoint mStartPoint;
        private GeoPoint mEndPoint;

        /**
         * Last address the bar accepted; doSearchRoute compares the edit text with it to tell if
         * the user typed a new place.
         */
        private String mStartAddress;
        private String mEndAddress;

        private EditText mEditTextStart;
        private EditText mEditTextEnd;

        private Button mButtonSearch;
        private ToggleButton mButtonCar;
        private ToggleButton mButtonPublic;
        private ToggleButton mButtonWalk;

        /**
         * Travel method passed to the search task: 1 car, 2 public transport, 3 walking.
         */
        private int mMethod;

        /**
         * M E T H O D S ********************************************************
         * **
         */
        public RouteSearchBar(Context context) {
            super(context);
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.map_route_bar, this);

            mButtonSearch = (Button) findViewById(R.id.button_search);
            mButtonSearch.setOnClickListener(mButtonClickListner);

            mEditTextStart = (EditText) findViewById(R.id.edit_route_start);
            mEditTextEnd = (EditText) findViewById(R.id.edit_route_end);

            mStartAddress = "";
            mEndAddress = "";

            mButtonCar = (ToggleButton) findViewById(R.id.button_toggle_car);
            mButtonPublic = (ToggleButton) findViewById(R.id.button_toggle_public);
            mButtonWalk = (ToggleButton) findViewById(R.id.button_toggle_walk);

            mButtonCar.setOnClickListener(mButtonClickListner);
            mButtonPublic.setOnClickListener(mButtonClickListner);
            mButtonWalk.setOnClickListener(mButtonClickListner);

            // Car is the default method when the bar is created.
            mMethod = 1;
        }

        /**
         * Keeps the address, the point and the visible text in step, so a later search keeps this
         * point unless the text is edited.
         */
        public void setStart(String addr, GeoPoint pt) {
            mStartAddress = addr;
            mStartPoint = pt;
            mEditTextStart.setText(mStartAddress);
        }

        public void setEnd(String addr, GeoPoint pt) {
            mEndAddress = addr;
            mEndPoint = pt;
            mEditTextEnd.setText(mEndAddress);
        }

        /**
         * Checks the two inputs, fills in the user's position for an empty field, then closes the
         * bar and popups and starts the route task.
         */
        private void doSearchRoute() {
            String startAddr = mEditTextStart.getText().toString();
            // Rejects text made only of spaces; a truly empty field is allowed and means "my
            // location".
            if (!startAddr.equals("") && startAddr.trim().equals("")) {
                NotificationUtils.toastShortMsg(TourMapPOIActivity.this,
                        R.string.msg_start_address_required);
                return;
            }

            String endAddr = mEditTextEnd.getText().toString();
            if (!endAddr.equals("") && endAddr.trim().equals("")) {
                NotificationUtils.toastShortMsg(TourMapPOIActivity.this,
                        R.string.msg_end_address_required);
                return;
            }

            // Equal text stops the search, including the case where both fields are empty.
            if (startAddr.equals(endAddr)) {
                NotificationUtils.toastShortMsg(TourMapPOIActivity.this,
                        R.string.msg_same_start_and_end_address);
                return;
            }

            // An empty start uses the location overlay's fix and falls back to the application's
            // last known location; if neither exists, the search stops.
            if (startAddr.equals("")) {
                startAddr = getString(R.string.my_location);
                mStartPoint = mMyLocationOverlay.getMyLocation();
                if (mStartPoint == null) {
                    mStartPoint = LocationUtils
                            .locationToGeoPoint(((CyvelorApplication) getApplication())
                                    .getLastKnownLocation());
                }
                if (mStartPoint == null) {
                    NotificationUtils.toastShortMsg(TourMapPOIActivity.this,
                            R.string.msg_can_not_get_my_location);
                    return;
                }
                // A position-based start drops any start marker chosen earlier.
                mSearchStartOverlay = null;
            } else if (!startAddr.equals(mStartAddress)) {
                // Edited start text no longer matches the stored point, so the point is discarded.
                mStartPoint = null;
                mSearchStartOverlay = null;
            }

            // Only an empty field reaches this branch, since whitespace-only text was rejected
            // above; it uses the same location fallbacks as the start.
            if (endAddr.trim().equals("")) {
                endAddr = getString(R.string.my_location);
                mEndPoint = mMyLocationOverlay.getMyLocation();
                if (mEndPoint == null) {
                    mEndPoint = LocationUtils
                            .locationToGeoPoint(((CyvelorApplication) getApplication())
                                    .getLastKnownLocation());
                }
                if (mEndPoint == null) {
                    NotificationUtils.toastShortMsg(TourMapPOIActivity.this,
                            R.string.msg_can_not_get_my_location);
                    return;
                }
            } else if (!endAddr.equals(mEndAddress)) {
                mEndPoint = null;
            }

            // Saved so the next search can tell an unchanged address from a new one, and so
            // showRouteSearchBar can recognise the "my location" start.
            mStartAddress = startAddr;
            mEndAddress = endAddr;

            // Close the search Bar
            hideRouteSearchBar();

            // Closes marker popups so none stay open over the route that the task's result will
            // draw.
            hidePopup();

            new MapSearchAsyncTask(TourMapPOIActivity.this,
                    mEndPoint, mStartAddress, mEndAddress, mStartPoint,
                    mEndPoint, mMethod).execute((Void[]) null);
        }

        private OnClickListener mButtonClickListner = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three toggles act as one radio group: car sets method 1, public transport 2,
                // and walking 3.
                if (v == mButtonSearch) {
                    doSearchRoute();
                } else if (v == mButtonCar) {
                    mButtonCar.setChecked(true);
                    mButtonPublic.setChecked(false);
                    mButtonWalk.setChecked(false);
                    mMethod = 1;
                } else if (v == mButtonPublic) {
                    mButtonCar.setChecked(false);
                    mButtonPublic.setChecked(true);
                    mButtonWalk.setChecked(false);
                    mMethod = 2;
                } else if (v == mButtonWalk) {
                    mButtonCar.setChecked(false);
                    mButtonPublic.setChecked(false);
                    mButtonWalk.setChecked(true);
                    mMethod = 3;
                }
            }

        };

    }
}
