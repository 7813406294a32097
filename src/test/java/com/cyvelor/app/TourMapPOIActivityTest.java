/*
 * Tests TourMapPOIActivity, the Google map of places opened by a sight list, together with the
 * route search and address helpers of LocationUtils. openMap writes a Beijing guide with three
 * located sights and collects their locations as the sight list does. It then lets
 * LocationUtils.showLocaionOnMap start the map from a plain activity and builds TourMapPOIActivity
 * from that captured intent. Tests that need answers over HTTP call startServer, which runs a
 * StandInServer and points the JVM's HTTP proxy at it. tearDown clears both proxy properties and
 * stops the server, so a later test sends nothing to the closed port. Background searches post
 * their results, so the tests idle the main looper or poll with waitFor.
 */
package com.cyvelor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvelor.R;
import com.cyvelor.TestGuides;
import com.cyvelor.app.dialog.MapSearchResultListDialog;
import com.cyvelor.io.type.LocationInfoList;
import com.cyvelor.location.AbstractItemizedOverlay;
import com.cyvelor.location.LocalItemizedOverlay;
import com.cyvelor.location.LocalRouteOverlay;
import com.cyvelor.location.TourPOIItemizedOverlay;
import com.cyvelor.tour.TourDataManager;
import com.cyvelor.tour.type.BaseTourData;
import com.cyvelor.tour.type.TourDataCombinedItem;
import com.cyvelor.utils.LocationUtils;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map of places, opened as a sight list's Locate opens it; searches against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TourMapPOIActivityTest {

    /**
     * One main guide with one sight section, one item list and three combined items, each with a
     * single location; the order matters because tests pick the Zoo at index 2 and the Temple of
     * Heaven at index 0.
     */
    private static final String GUIDE = "<GUIDE display_value=\"Beijing\" guide_type=\"main\" guide_id=\"1\">"
            + "<SECTION display_value=\"Sights\" section_type=\"sight\" path=\"sight\"><ITEM_LIST display_value=\"All\">"
            + sight("Temple of Heaven", "39.8822", "116.4066") + sight("Palace Museum", "39.9163", "116.3972")
            + sight("Beijing Zoo", "39.9388", "116.3390") + "</ITEM_LIST></SECTION></GUIDE>";

    /**
     * lat and lon are decimal-degree strings written unchanged into the ITEM attributes.
     */
    private static String sight(String name, String lat, String lon) {
        return "<COMBINED_ITEM display_value=\"" + name + "\"><ITEM item_type=\"location\" lat=\"" + lat
                + "\" lon=\"" + lon + "\"/></COMBINED_ITEM>";
    }

    /**
     * A fresh directory for each test, used as the StandInServer's root.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private StandInServer mServer;
    private TourMapPOIActivity mMap;
    private MapView mMapView;

    @After
    public void tearDown() throws Exception {
        // Only tests that called startServer set mServer, so only they set the proxy properties
        // that need clearing.
        if (mServer != null) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            mServer.stop();
        }
        // Removes the Beijing guide folder so other test classes do not scan it.
        TestGuides.clear();
    }

    /** The guide's sight locations, collected as TourSightListActivity's Locate does, shown on the map. */
    private void openMap() throws Exception {
        TestGuides.folder("beijing", Map.of("content.xml", GUIDE));
        LocationInfoList locations = new LocationInfoList();
        // Walks from the guide found by display name to its sight section, then its first item
        // list and its combined items; each item adds its own location list.
        for (TourDataCombinedItem item : TourDataManager.getInstance().getTourGuideByDisplayName("Beijing")
                .getSection(BaseTourData.ST_SIGHT).mItemListList.get(0).mCombinedItemList) {
            locations.addAll(item.getLocationInfoList());
        }
        // A bare activity acts as the caller; the intent it is asked to start is read back through
        // its shadow and used to build the map.
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        LocationUtils.showLocaionOnMap(list, locations, AbstractItemizedOverlay.MT_SIGHT);
        mMap = Robolectric.buildActivity(TourMapPOIActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        mMapView = mMap.findViewById(R.id.map_view);
        // Lets the map's posted setup run before tests read its overlays.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Gives the first overlay of the type in drawing order, or null, so it serves both to fetch an
     * overlay and to check that none exists.
     */
    private <T extends Overlay> T overlay(Class<T> type) {
        for (Overlay o : mMapView.getOverlays()) {
            if (type.isInstance(o)) {
                return type.cast(o);
            }
        }
        return null;
    }

    /** A finger tap at pixel (x, y) of the map, as the phone hands it to the activity. */
    private void tap(int x, int y) {
        // The map's offset in the window is added because the events go to the activity, which
        // takes window coordinates, while x and y are relative to the map.
        int[] at = new int[2];
        mMapView.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        mMap.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
        // The UP comes 50 ms after the DOWN at the same pixel, so the map sees a tap and not a
        // drag.
        mMap.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The title shown by the popup on the map, null when none is shown. */
    private String popupTitle() {
        // The popup is added as a child view of the MapView; the first child that has a title view
        // is taken.
        for (int i = 0; i < mMapView.getChildCount(); i++) {
            TextView title = mMapView.getChildAt(i).findViewById(R.id.title);
            if (title != null) {
                return title.getText().toString();
            }
        }
        return null;
    }

    /**
     * Polls every 10 ms for up to ten seconds, then checks the condition once more, so a result
     * that lands just after the deadline still passes.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void locateShowsOneMarkerPerSightAndItsPopupStartsARoute() throws Exception {
        openMap();
        TourPOIItemizedOverlay sights = overlay(TourPOIItemizedOverlay.class);
        // One marker per sight: three.
        assertEquals(3, sights.size());
        OverlayItem zoo = sights.getItem(2);
        assertEquals(28, zoo.getMarker(0).getIntrinsicWidth()); // map_marker_sight
        // toPixels projects the Zoo to map pixels; the check below makes sure a tap there falls on
        // the map.
        android.graphics.Point pt = mMapView.getProjection().toPixels(zoo.getPoint(), null);
        assertTrue(pt.x > 0 && pt.x < mMapView.getWidth() && pt.y > 0 && pt.y < mMapView.getHeight());
        int zoom = mMapView.getZoomLevel();
        // Zooming up and then back down returns to the starting level, so pt, computed at that
        // level, still marks the Zoo.
        mMap.findViewById(R.id.image_button_zoom_up).performClick();
        assertEquals(zoom + 1, mMapView.getZoomLevel());
        mMap.findViewById(R.id.image_button_zoom_down).performClick();
        ShadowLooper.idleMainLooper();

        // Aims 10 px above the point, inside the marker drawn over it.
        tap(pt.x, pt.y - 10);
        assertEquals("Beijing Zoo", popupTitle());
        // The popup's route button opens the route bar and fills the Zoo in as the end.
        mMapView.findViewById(R.id.btn_route).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Beijing Zoo", ((EditText) mMap.findViewById(R.id.edit_route_end)).getText().toString());

        // a route asked for again keeps one bar, which Back closes
        mMap.showRouteSearchBar(null, sights.getInfo(0));
        ShadowLooper.idleMainLooper();
        mMap.onBackPressed();
        assertNull(mMap.findViewById(R.id.map_route_bar));
        // cleared, the overlay has no marker left to tap
        sights.clear();
        tap(pt.x, pt.y - 10);
        assertNull(popupTitle());
        // then Back leaves the map
        mMap.onBackPressed();
        // With no route bar open, the second Back finishes the activity.
        assertTrue(mMap.isFinishing());
    }

    @Test
    public void aMapStartedWithoutPlacesCloses() {
        // a phone then destroys it without resuming it
        assertTrue(Robolectric.buildActivity(TourMapPOIActivity.class).create().get().isFinishing());
    }

    @Test
    public void aFixOfThePhoneShowsAsMyLocation() throws Exception {
        openMap();
        // The fix is 39.91, 116.40 and is stamped with the current time.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.91);
        fix.setLongitude(116.40);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // simulateLocation delivers the fix to listeners registered with the shadowed
        // LocationManager.
        shadowOf(lm).simulateLocation(fix);
        ShadowLooper.idleMainLooper();

        // GeoPoint takes microdegrees: 39.91 × 1,000,000 = 39910000 and 116.40 × 1,000,000 =
        // 116400000, the fix's own point.
        android.graphics.Point pt = mMapView.getProjection().toPixels(new GeoPoint(39910000, 116400000), null);
        tap(pt.x, pt.y);
        assertEquals(mMap.getString(R.string.my_location), popupTitle());
    }

    /** The stand-in for the outside services, reached through the JVM's proxy setting. */
    private void startServer() throws Exception {
        // The server answers from the per-test temporary folder.
        StandInServer server = new StandInServer(mTmp.getRoot());
        server.start();
        mServer = server;
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "8080");
    }

    /** The route bar opened from the Zoo's popup, with start and end typed in. */
    private void searchRoute(String start, String end, int travel) throws Exception {
        startServer();
        // Index 2 is the Zoo; the start and end texts are overwritten right after.
        mMap.showRouteSearchBar(null, overlay(TourPOIItemizedOverlay.class).getInfo(2));
        ShadowLooper.idleMainLooper();
        ((EditText) mMap.findViewById(R.id.edit_route_start)).setText(start);
        ((EditText) mMap.findViewById(R.id.edit_route_end)).setText(end);
        // travel is the view id of a travel-mode toggle, e.g. R.id.button_toggle_public.
        mMap.findViewById(travel).performClick();
        mMap.findViewById(R.id.button_search).performClick();
    }

    /** Waits for the message that the search shows in an alert when it is done. */
    private static String searchMessage() throws InterruptedException {
        // ProgressDialog is itself an AlertDialog, so the second check keeps the wait going while
        // only the progress dialog is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void routeBetweenTwoAddressesIsDrawnWithDistanceAndTime() throws Exception {
        openMap();
        searchRoute("Palace Museum", "Temple of Heaven", R.id.button_toggle_public);
        // The route overlay appears only once the search has finished.
        waitFor(() -> overlay(LocalRouteOverlay.class) != null);
        // 4.6 km at the stand-in's 20 km/h of public transport
        assertEquals("4.6公里(about 14 mins)", ShadowToast.getTextOfLatestToast());
        LocalItemizedOverlay steps = overlay(LocalItemizedOverlay.class);
        assertEquals(3, steps.size());
        // Step markers come after the route line in the overlay list, so they are drawn over it.
        assertTrue(mMapView.getOverlays().indexOf(steps) > mMapView.getOverlays().indexOf(overlay(LocalRouteOverlay.class)));
    }

    @Test
    public void anAddressOfSeveralPlacesOffersTheListWhoseEndLoadsTheNextPage() throws Exception {
        openMap();
        searchRoute("beijing", "Temple of Heaven", R.id.button_toggle_car);
        // the list comes with a word to choose from it, on top
        assertEquals(mMap.getString(R.string.msg_chooose_start_address, "beijing"), searchMessage());
        // The alert asking the user to choose is the newest dialog, so the result list is found
        // among all dialogs shown.
        ListView list = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof MapSearchResultListDialog)
                .findFirst().get().findViewById(R.id.list);
        // Footer rows, such as the loading row, are left out, so the count covers results only.
        assertEquals(8, list.getAdapter().getCount() - list.getFooterViewsCount());

        // scrolled to its end: the loading row shows, the scroll comes to rest
        list.setSelection(list.getAdapter().getCount() - 2);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The list grows to 13 rows once the next page has arrived.
        waitFor(() -> list.getAdapter().getCount() == 13);

        int zoo = 0;
        // Finds the Zoo's index among the loaded results.
        while (!"Beijing Zoo".equals(((com.cyvelor.io.type.LocationInfo) list.getItemAtPosition(zoo)).mTitle)) {
            zoo++;
        }
        list.performItemClick(null, zoo, zoo);
        waitFor(() -> overlay(LocalRouteOverlay.class) != null);
        // the picked place is the route's start, with its own marker on top
        java.util.List<Overlay> overlays = mMapView.getOverlays();
        // The start marker is the last overlay, drawn over everything else.
        assertEquals("Beijing Zoo", ((LocalItemizedOverlay) overlays.get(overlays.size() - 1)).getInfo(0).mTitle);
    }

    @Test
    public void aStartAddressThatMatchesNothingIsSaid() throws Exception {
        openMap();
        searchRoute("Xanadu", "Temple of Heaven", R.id.button_toggle_car);
        assertEquals(mMap.getString(R.string.msg_search_result_empty, "Xanadu"), searchMessage());
    }

    @Test
    public void anAddressLookedUpOnceIsFoundAgainWithoutTheServer() throws Exception {
        startServer();
        // Microdegrees of the Zoo: 39.9388 and 116.3390.
        String address = LocationUtils.getAddress(new GeoPoint(39938800, 116339000), null);
        assertTrue(address, address.contains("Xizhimen"));
        // Once the server is down, an equal answer for the same point shows that the first lookup
        // was kept and reused.
        mServer.stop();
        assertEquals(address, LocationUtils.getAddress(new GeoPoint(39938800, 116339000), null));
    }

    @Test
    public void blankEqualOrMissingAddressesAreRefused() throws Exception {
        openMap();
        // Opens the bar with neither a start nor an end place.
        mMap.showRouteSearchBar(null, null);
        ShadowLooper.idleMainLooper();
        EditText start = mMap.findViewById(R.id.edit_route_start);
        View search = mMap.findViewById(R.id.button_search);
        // A start of only spaces counts as missing.
        start.setText("  ");
        search.performClick();
        assertEquals(mMap.getString(R.string.msg_start_address_required), ShadowToast.getTextOfLatestToast());
        // With both fields empty, the search reports equal addresses rather than a missing one.
        start.setText("");
        search.performClick();
        assertEquals(mMap.getString(R.string.msg_same_start_and_end_address), ShadowToast.getTextOfLatestToast());
        ((EditText) mMap.findViewById(R.id.edit_route_end)).setText("Drum Tower");
        search.performClick();
        assertEquals(mMap.getString(R.string.msg_can_not_get_my_location), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fixedLocationTakesTheOffsetOfItsWholeDegreeCell() {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(39.9055);
        l.setLongitude(116.3976);
        // getFixedLocation changes l in place.
        LocationUtils.getFixedLocation(l);
        // the stand-in's offset service gives 39.90690, 116.40384 for this point
        assertEquals(39.90666, l.getLatitude(), 1e-5);
        assertEquals(116.40356, l.getLongitude(), 1e-5);
    }
}
