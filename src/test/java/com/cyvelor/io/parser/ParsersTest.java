/*
 * Feeds hand-written JSON, a serialized location and small KML documents to the app's parsers and
 * checks the fields they produce. Every input is built in memory through in() or a byte stream.
 * The KML cases use route() to vary the name, the distance text and the step coordinates.
 */
package com.cyvelor.io.parser;

import com.cyvelor.app.GlobalParam;
import com.cyvelor.io.type.DownloadFileInfo;
import com.cyvelor.io.type.HttpResult;
import com.cyvelor.io.type.Kml;
import com.cyvelor.io.type.SimpleLocation;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    private static ByteArrayInputStream in(String s) {
        // The inputs are plain ASCII, so the platform default charset used by getBytes() yields
        // the same bytes everywhere.
        return new ByteArrayInputStream(s.getBytes());
    }

    @Test
    public void httpResultIsReadFromTheResultObject() throws Exception {
        HttpResult result = new HttpResultParser().parse(
                in("{\"result\":{\"result_code\":2,\"result_msg\":\"done\",\"error_msg\":\"\"}}"));
        assertEquals(2, result.mResultCode);
        assertEquals("done", result.mResultMsg);
    }

    @Test(expected = JSONException.class)
    public void httpResultWithoutItsFieldsFails() throws Exception {
        // The parse fails with JSONException because result_msg and error_msg are missing from the
        // result object.
        new HttpResultParser().parse(in("{\"result\":{\"result_code\":2}}"));
    }

    @Test
    public void downloadListEntryKeepsItsOwnFields() throws Exception {
        DownloadFileInfo info = new DownloadFileInfoListParser().parse(in("{\"data_list\":[{\"name\":\"alps\","
                + "\"description\":\"\",\"image_url\":\"i/alps\",\"download_url\":\"f/alps.zip\",\"browse_url\":\"p/alps.html\","
                + "\"file_version\":\"1.2\",\"publish_status\":1,\"rating\":0}],\"current_page\":1,\"total_page\":1}")).get(0);
        // The relative browse_url comes back prefixed with GlobalParam.BASE_URL.
        assertEquals(GlobalParam.BASE_URL + "p/alps.html", info.mBrowseUrl);
        assertEquals("1.2", info.mFileVersion);
    }

    @Test
    public void simpleLocationReadsBackWhatItWrote() throws Exception {
        SimpleLocation location = new SimpleLocation();
        location.mName = "Bund";
        location.mLatitude = 31.2397;
        location.mLongitude = 121.4998;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes the location to bytes and parses them back, and the coordinates must come through
        // exactly, hence the delta of 0.
        SimpleLocationParser.serializeToStream(location, out);

        SimpleLocation back = new SimpleLocationParser().parse(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("Bund", back.mName);
        assertEquals(31.2397, back.mLatitude, 0);
        assertEquals(121.4998, back.mLongitude, 0);
    }

    /** A route KML: one step at stepAt, then the route line with its name element and description. */
    private static Kml.KmlRoute route(String name, String description, String stepAt) throws Exception {
        // name is pasted in as raw markup, so an empty string gives a route placemark with no name
        // element; the line string always has two points.
        return new KmlParser().parse(in("<kml><Document><Placemark><name>Go</name><Point><coordinates>" + stepAt
                + "</coordinates></Point></Placemark><Placemark>" + name + "<description><![CDATA[" + description
                + "]]></description><LineString><coordinates>116.4,39.9,0 116.5,39.9,0</coordinates></LineString>"
                + "</Placemark></Document></kml>")).mRoute;
    }

    @Test
    public void routeKmlWithMissingOrOddPartsStillParses() throws Exception {
        // &#160; is a no-break space between the number and its unit.
        String distance = "Distance: 2&#160;km (about 5 mins)<br/>";
        assertEquals(2, route("", distance, "116.4,39.9,0").mRouteMarker.mLinePoints.size());
        // a step whose coordinates are empty
        Kml.KmlRoute route = route("<name>Route</name>", distance, "");
        // The step with empty coordinates still counts as a placemark, and the distance of 2 km is
        // read from the description.
        assertEquals(1, route.mPlaceMarkList.size());
        assertEquals(2, route.mDistance, 0);
        // a distance that is not a plain number is unknown
        assertEquals(0, route("<name>Route</name>", "Distance: 1,200&#160;m (about 15 mins)<br/>", "116.4,39.9,0").mDistance, 0);
    }
}
