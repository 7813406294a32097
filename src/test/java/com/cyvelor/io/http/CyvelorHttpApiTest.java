package com.cyvelor.io.http;

import android.location.Location;

import com.cyvelor.TestServer;
import com.cyvelor.R;
import com.cyvelor.app.CyvelorApplication;
import com.cyvelor.exception.CyvelorErrorResult;
import com.cyvelor.io.type.DownloadFileInfoList;
import com.cyvelor.io.type.Kml;
import com.cyvelor.io.type.LocationInfo;
import com.cyvelor.io.type.LocationInfoList;
import com.google.android.maps.GeoPoint;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The calls of CyvelorHttpApi against the stand-in server, with the app's base URL and the proxy setting on. */
@RunWith(RobolectricTestRunner.class)
public class CyvelorHttpApiTest {

    /**
     * GeoPoint takes microdegrees, so 39905500 is 39.9055° north and 116397600 is 116.3976° east.
     */
    private static final GeoPoint TIANANMEN = new GeoPoint(39905500, 116397600);
    private static final GeoPoint BEIJING_ZOO = new GeoPoint(39938800, 116339000);

    @Rule
    public TemporaryFolder mGuides = new TemporaryFolder();

    private StandInServer mServer;
    private CyvelorHttpApi mApi;

    @Before
    public void setUp() throws Exception {
        for (String name : new String[] { "Beijing", "Shanghai", "Xian" }) {
            // Each zip holds a single name/content.xml entry, and the guide's name also names the
            // zip file the server lists.
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(mGuides.getRoot(), name + ".zip")))) {
                zip.putNextEntry(new ZipEntry(name + "/content.xml"));
                zip.write(("<guide name=\"" + name + "\"/>" + "x".repeat(3000)).getBytes("UTF-8"));
            }
        }
        mServer = TestServer.start(mGuides.getRoot());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "8080");
        mApi = CyvelorApplication.getCyvelorHttpApi();
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        mServer.stop();
    }

    @Test
    public void guideListGivesThePageAskedFor() throws Exception {
        // With three guides, the arguments 2 and 2 give one entry, the third guide, as the second
        // page of two per page would.
        DownloadFileInfoList page = mApi.downloadTourFileList(2, 2, 0);
        assertEquals(1, page.size());
        assertEquals("Xian", page.get(0).mName);
        assertEquals("http://127.0.0.1:8080/tourFile/Xian.zip", page.get(0).mDownloadUrl);
    }

    @Test
    public void voucherIsMadeForThePhoneAndCount() throws Exception {
        assertTrue(mApi.getVoucher("13812345678", 3).startsWith("5678-03-"));
    }

    @Test
    public void registerThenLogin() throws Exception {
        assertEquals(1, mApi.register("ann", "ann@example.com", "secret"));
        // Registering and then logging in with the same name and password both return 1.
        assertEquals(1, mApi.login("ann", "secret"));
        try {
            // A wrong password must throw, and the message is the app's localized password error
            // text.
            mApi.login("ann", "wrong");
            fail();
        } catch (CyvelorErrorResult e) {
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_login_error_password_not_correct), e.getMessage());
        }
    }

    @Test
    public void fixedLocationIsShiftedToGcj02() {
        Location location = new Location("gps");
        location.setLatitude(39.9055);
        location.setLongitude(116.3976);
        // The shift raises the latitude by about 0.0014° and the longitude by about 0.0062°, from
        // 39.9055 to 39.9069 and from 116.3976 to 116.4038, checked to within 0.0001.
        Location fixed = mApi.getFixedLocation(location);
        assertEquals(39.90690, fixed.getLatitude(), 1e-4);
        assertEquals(116.40384, fixed.getLongitude(), 1e-4);
    }

    @Test
    public void addressIsTheNearestPlace() {
        assertTrue(mApi.getAddressFromGoogleMapApi(39.9390, 116.3380).startsWith("Beijing Zoo,"));
    }

    @Test
    public void localSearchNearestFirstThenNextPage() throws Exception {
        // searchNextPage continues the search started here, so it is called only after
        // searchLocal.
        LocationInfoList first = mApi.searchLocal("beijing", TIANANMEN, null);
        assertEquals(8, first.size());
        assertEquals("Beijing Hotel", first.get(0).mTitle);
        LocationInfoList next = mApi.searchNextPage();
        assertEquals(5, next.size());
        for (LocationInfo place : next) {
            // No title on the second page repeats a title from the first.
            assertFalse(first.stream().anyMatch(p -> p.mTitle.equals(place.mTitle)));
        }
    }

    @Test
    public void routeHasItsStepsDistanceAndTime() throws Exception {
        Kml.KmlRoute walk = mApi.searchRoute(TIANANMEN, BEIJING_ZOO, CyvelorHttpApi.HttpGoogleMapAdapter.RT_WALK).mRoute;
        assertEquals(3, walk.mPlaceMarkList.size());
        assertEquals(3, walk.mRouteMarker.mLinePoints.size());
        // A walk of 8.7 km shows as about 1 hour 44 mins, while the same two points by car take
        // about 13 mins.
        assertEquals(8.7f, walk.mDistance, 0.01f);
        assertEquals("about 1 hour 44 mins", walk.mStrTime);
        assertEquals("about 13 mins", mApi.searchRoute(TIANANMEN, BEIJING_ZOO, CyvelorHttpApi.HttpGoogleMapAdapter.RT_CAR).mRoute.mStrTime);
    }
}
