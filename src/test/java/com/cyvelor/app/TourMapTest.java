/*
 * Tests the guide's tiled map, TourMapActivity with its MapZoomView, and the audio player that its
 * points lead to. Native graphics mode makes drawing real, so tests read pixel colours to tell
 * which tile level or icon was drawn. mapGuide builds a park guide in memory: solid-colour tiles
 * for each zoom level, three typed points in map.xml, two audio files and one map page. Tests
 * change that map before writing it with TestGuides.folder or zip. Each test reaches the map as a
 * user does, by tapping the home grid, and next() builds whatever activity the app starts after
 * that. Every MediaPlayer the app creates is recorded in order, so tests can follow which track
 * plays and whether a player was replaced.
 */
package com.cyvelor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyvelor.R;
import com.cyvelor.TestGuides;
import com.cyvelor.tour.TourDataManager;
import com.cyvelor.tour.type.TourDataMap;
import com.cyvelor.utils.AudioPlayerUtils;
import com.cyvelor.view.MapZoomView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * NATIVE graphics mode draws Canvas operations for real, so Bitmap.getPixel returns the colours
 * the view drew.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TourMapTest {
    /**
     * The two tile colours tell zoom level 0 from level 1 in a pixel read.
     */
    private static final int LEVEL0 = Color.rgb(200, 230, 200);
    private static final int LEVEL1 = Color.rgb(200, 200, 240);
    private static final int SIGHT = 0xFFE53935;   // poi_attract.png
    private static final int COFFEE = 0xFF6D4C41;  // poi_coffee.png
    private static final int UNKNOWN = 0xFF757575; // poi_unknown.png
    /**
     * Both tracks get the same bytes; tests tell tracks apart by DataSource, not by content.
     */
    private static final byte[] AUDIO = {9, 8, 7, 6, 5};

    /**
     * Filled by the create listener in the order players are made, so the last entry is the newest
     * player.
     */
    private final List<MediaPlayer> mPlayers = new ArrayList<>();
    /**
     * Set by playsTheAudioPoint so later steps can check that Next moved on to the Tower.
     */
    private DataSource mTower;

    /**
     * Each tile is a 320×480 PNG of one colour.
     */
    private static byte[] tile(int color) {
        return TestGuides.png(color, 320, 480);
    }

    /** A guide whose first section is a map: one tile at level 0, 2x2 at level 1, two points. */
    private static Map<String, Object> mapGuide() {
        Map<String, Object> files = new HashMap<>();
        files.put("content.xml", "<GUIDE display_value=\"Park\" guide_type=\"main\" guide_id=\"1\">"
                + "<SECTION display_value=\"Park map\" section_type=\"map\" path=\"map\"><ITEM_LIST display_value=\"Pages\">"
                + "<COMBINED_ITEM display_value=\"Opening hours\" popup_menu_type=\"introduction\">"
                + "<ITEM item_type=\"html\" path=\"hours.html\"/></COMBINED_ITEM></ITEM_LIST></SECTION></GUIDE>");
        // File names follow map_level_row_col: level 0 has one tile, and level 1 has rows 0–1 and
        // columns 0–1.
        files.put("map/map_0_0_0.png", tile(LEVEL0));
        for (String rc : new String[] {"0_0", "0_1", "1_0", "1_1"}) {
            files.put("map/map_1_" + rc + ".png", tile(LEVEL1));
        }
        // Tower has both a description and audio, Kiosk has audio only, and Fountain has neither
        // and a type with no icon of its own.
        files.put("map/map.xml", "<MAP>"
                + "<POINT x=\"200\" y=\"300\"><NAME>Tower</NAME><TYPE>attract</TYPE><LEVEL>1</LEVEL>"
                + "<DESCR_URL>tower.html</DESCR_URL><AUDIO_URL>tower.mp3</AUDIO_URL></POINT>"
                + "<POINT x=\"440\" y=\"600\"><NAME>Kiosk</NAME><TYPE>coffee</TYPE><LEVEL>1</LEVEL>"
                + "<AUDIO_URL>kiosk.mp3</AUDIO_URL></POINT>"
                + "<POINT x=\"600\" y=\"800\"><NAME>Fountain</NAME><TYPE>fountain</TYPE><LEVEL>1</LEVEL></POINT></MAP>");
        files.put("map/tower.html", "<p>The old tower</p>");
        files.put("map/kiosk.mp3", AUDIO);
        files.put("map/tower.mp3", AUDIO);
        return files;
    }

    @Before
    public void setUp() {
        // Records each MediaPlayer as Robolectric creates it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
    }

    @After
    public void tearDown() throws Exception {
        TestGuides.clear();
    }

    /**
     * The controller of the activity next() built last, so a test can drive its lifecycle.
     */
    private ActivityController<? extends Activity> mLast;

    /** Waits for the activity that the app starts next and brings it up. */
    private <T extends Activity> T next(Class<T> type) throws InterruptedException {
        Intent intent = TestGuides.nextStarted();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs the activity through create, start and resume, with the started intent as its
        // own.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        mLast = controller;
        return controller.get();
    }

    /** Taps the one guide of the home screen's grid. */
    private static void tapGuide() throws Exception {
        // Builds a fresh home screen, waits up to five seconds for its scan to fill the grid, then
        // taps position 0, the only guide.
        GridView grid = (GridView) Robolectric.buildActivity(TourMainActivity.class).setup().get()
                .findViewById(R.id.tour_site_grid);
        for (long end = System.currentTimeMillis() + 5000; grid.getCount() == 0 && System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
        }
        grid.performItemClick(null, 0, 0);
    }

    /** Opens the guide's map from the home screen. */
    private TourMapActivity openMap() throws Exception {
        tapGuide();
        return next(TourMapActivity.class);
    }

    private static MapZoomView mapView(Activity map) {
        return (MapZoomView) map.findViewById(R.id.tour_map_view);
    }

    private static Bitmap draw(MapZoomView view) {
        // Draws the whole view into an off-screen ARGB bitmap of the view's size.
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        return screen;
    }

    private static TourDataMap.POI point(MapZoomView view, String name) {
        // Looks the point up in the map node named by the activity's intent extra; its mDisplayX
        // and mDisplayY are where it was last drawn.
        for (TourDataMap.POI poi : ((TourDataMap) TourDataManager.getInstance().getTourDataNode(
                ((TourMapActivity) view.getContext()).getIntent().getIntExtra("TOUR_GUIDE_NODE_ID", 0))).mPOIList) {
            if (poi.mName.equals(name)) return poi;
        }
        return null;
    }

    /** The colour drawn 10 pixels above the point, inside its icon. */
    private static int iconColor(MapZoomView view, String name) {
        TourDataMap.POI poi = point(view, name);
        return draw(view).getPixel(poi.mDisplayX, poi.mDisplayY - 10);
    }

    private static void tap(MapZoomView view, String name) {
        // Drawing first brings the point's display coordinates up to date with the current zoom
        // and scroll.
        draw(view);
        TourDataMap.POI poi = point(view, name);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, poi.mDisplayX, poi.mDisplayY - 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, poi.mDisplayX, poi.mDisplayY - 10, 0));
    }

    @Test
    public void mapShowsTilesAndPointsZoomsAndHidesALayer() throws Exception {
        TestGuides.folder("park", mapGuide());
        TourMapActivity map = openMap();
        MapZoomView view = mapView(map);

        // Pixel (5, 5) falls on the level-0 tile.
        assertEquals(LEVEL0, draw(view).getPixel(5, 5));
        assertEquals(SIGHT, iconColor(view, "Tower"));
        assertEquals(COFFEE, iconColor(view, "Kiosk"));
        assertEquals(UNKNOWN, iconColor(view, "Fountain"));

        // Zooming from 0 to 1 reaches the top level of this map, so zoom-up turns off and
        // zoom-down turns on.
        map.findViewById(R.id.image_button_zoom_up).performClick();
        assertEquals(1, view.getZoomLevel());
        assertEquals(LEVEL1, draw(view).getPixel(5, 5));
        assertFalse(map.findViewById(R.id.image_button_zoom_up).isEnabled());
        assertTrue(map.findViewById(R.id.image_button_zoom_down).isEnabled());

        // the POI-layer option: untick Coffee
        shadowOf(map).clickMenuItem(R.id.menu_poi_layer);
        AlertDialog layers = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ShadowLooper.idleMainLooper();
        // The dialog's item index equals the type constant, so POI_TYPE_COFFEE unticks Coffee.
        shadowOf(layers).clickOnItem(TourDataMap.POI_TYPE_COFFEE);
        layers.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(SIGHT, iconColor(view, "Tower"));
        // With Coffee hidden, the pixel above the Kiosk shows the tile behind it.
        assertEquals(LEVEL1, iconColor(view, "Kiosk"));
    }

    @Test
    public void mapWithAGapInItsTileRowsSaysSo() throws Exception {
        Map<String, Object> files = mapGuide();
        // Moving row 1 of level 1 to row 2 leaves rows 0 and 2, with a gap between them.
        files.put("map/map_1_2_0.png", files.remove("map/map_1_1_0.png"));
        files.put("map/map_1_2_1.png", files.remove("map/map_1_1_1.png"));
        TestGuides.folder("park", files);
        tapGuide();
        // Waits while the loading progress dialog is the latest, up to five seconds, for the error
        // alert that replaces it.
        for (long end = System.currentTimeMillis() + 5000; ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog
                && System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Rows on zoom level 1 are not consecutive",
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage());
    }

    @Test
    public void mapNarrowerThanTheScreenCoversItAtLevel0() throws Exception {
        Map<String, Object> files = mapGuide();
        // A level-0 tile half the screen's width; both corners must still show the tile colour.
        files.put("map/map_0_0_0.png", TestGuides.png(LEVEL0, 160, 480));
        TestGuides.folder("park", files);
        Bitmap screen = draw(mapView(openMap()));
        assertEquals(LEVEL0, screen.getPixel(5, 5));
        assertEquals(LEVEL0, screen.getPixel(screen.getWidth() - 5, screen.getHeight() - 5));
    }

    /** A two-finger event, the fingers d to the left and right of (x, y). */
    private static MotionEvent fingers(int action, int x, int y, int d) {
        // The second finger gets pointer id 1; the first keeps id 0.
        MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        p[1].id = 1;
        MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        c[0].x = x - d;
        c[1].x = x + d;
        c[0].y = c[1].y = y;
        // The two fingers are mirrored around (x, y) on the same row.
        return MotionEvent.obtain(0, 0, action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchOverTwoLevelsCentersThePinchedPoint() throws Exception {
        Map<String, Object> files = mapGuide();
        // Adds a level 2 of 640×960 tiles so a pinch has two levels to climb.
        for (String rc : new String[] {"0_0", "0_1", "1_0", "1_1"}) {
            files.put("map/map_2_" + rc + ".png", TestGuides.png(LEVEL1, 640, 960));
        }
        TestGuides.folder("park", files);
        MapZoomView view = mapView(openMap());
        draw(view);
        TourDataMap.POI tower = point(view, "Tower");
        int x = tower.mDisplayX, y = tower.mDisplayY;
        // The first finger goes down alone at x−10, where fingers() also puts it; the second joins
        // with the fingers 20 px apart and lifts with them 60 px apart, a threefold spread that
        // takes the map from level 0 to 2.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x - 10, y, 0));
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_2_DOWN, x, y, 10));
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_2_UP, x, y, 30));
        assertEquals(2, view.getZoomLevel());
        draw(view);
        // After a redraw, the Tower sits at the centre of the view.
        assertEquals(view.getWidth() / 2, tower.mDisplayX);
        assertEquals(view.getHeight() / 2, tower.mDisplayY);
    }

    @Test
    public void menuButtonOffersTheMapsPages() throws Exception {
        TestGuides.folder("park", mapGuide());
        TourMapActivity map = openMap();

        // The menu button opens a dialog with a button for each map page; this guide has one.
        map.findViewById(R.id.image_button_menu).performClick();
        Button page = (Button) ShadowDialog.getLatestDialog().findViewById(R.id.menu_btn);
        assertEquals("Opening hours", page.getText().toString());
        page.performClick();
        Intent html = shadowOf(map).getNextStartedActivity();
        assertEquals(TourHtmlActivity.class.getName(), html.getComponent().getClassName());
        assertEquals("Opening hours", TourDataManager.getInstance().getTourDataNode(
                html.getIntExtra("TOUR_GUIDE_NODE_ID", 0)).mDisplayValue);
    }

    @Test
    public void tapOnADescribedPointOpensItsText() throws Exception {
        TestGuides.folder("park", mapGuide());
        MapZoomView view = mapView(openMap());

        tap(view, "Tower");
        AlertDialog actions = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Tower has a description, so Introduction is its first action.
        assertEquals("Introduction", actions.getListView().getItemAtPosition(0));
        shadowOf(actions).clickOnItem(0);
        Activity text = next(MapQuickActionIntroductionActivity.class);
        assertEquals("The old tower", ((TextView) text.findViewById(R.id.webintroduction)).getText().toString().trim());

        // a point with nothing to open, of a type the map doesn't know
        tap(view, "Fountain");
        // Fountain has no text or audio, so the tap only shows a toast with its name.
        assertEquals("This is :Fountain", ShadowToast.getTextOfLatestToast());
    }

    /** The data source of the point's audio, made known to the player with its length. */
    private static DataSource audio(MapZoomView view, String name, int millis) {
        // addMediaInfo registers the track's length for this data source, which the shadow player
        // needs before it can prepare and play it.
        DataSource source = DataSource.toDataSource(TourDataManager.getInstance().getAudioFilePath(point(view, name).mAudioUrl));
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(millis, 0));
        return source;
    }

    /** Plays the Kiosk, the last of the two audio points (Tower, Kiosk); gives the player. */
    private Activity playsTheAudioPoint() throws Exception {
        MapZoomView view = mapView(openMap());
        // The first action of the audio-only Kiosk plays its track.
        tap(view, "Kiosk");
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        // a zip guide's audio is copied to one cache file: the track to play comes last
        mTower = audio(view, "Tower", 30000);
        DataSource kiosk = audio(view, "Kiosk", 65000);

        Activity player = next(MapQuickActionAudioPlayActivity.class);
        // The newest player is the one started for the Kiosk.
        MediaPlayer mp = mPlayers.get(mPlayers.size() - 1);
        assertEquals(kiosk, shadowOf(mp).getDataSource());
        assertTrue(mp.isPlaying());
        // 65000 ms is 65 s, shown as 1:05.
        assertEquals("1:05", ((TextView) player.findViewById(R.id.total_time)).getText().toString());
        return player;
    }

    private static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void audioPointPlaysFromAFolderGuideAndItsNotificationLeadsBackToThePlayer() throws Exception {
        TestGuides.folder("park", mapGuide());
        playsTheAudioPoint();

        Notification notification = notification();
        // Only the ONGOING bit is checked, which keeps the notification from being swiped away.
        assertEquals(Notification.FLAG_ONGOING_EVENT, notification.flags & Notification.FLAG_ONGOING_EVENT);
        // Sending the notification's PendingIntent acts as a tap on it.
        notification.contentIntent.send();
        // the home screen's receiver opens the player, which goes on with the playing track,
        // shows its total time and counts Next from it: past the last track, the first
        Activity player = next(MapQuickActionAudioPlayActivity.class);
        // Still one player: reopening the screen reuses the one already playing.
        assertEquals(1, mPlayers.size());
        assertTrue(mPlayers.get(0).isPlaying());
        assertEquals("1:05", ((TextView) player.findViewById(R.id.total_time)).getText().toString());
        player.findViewById(R.id.next_button).performClick();
        // Next after the Kiosk wraps to the Tower and creates a second player.
        assertEquals(mTower, shadowOf(mPlayers.get(1)).getDataSource());
    }

    @Test
    public void notificationTappedAfterThePlayerMovedOnLeadsToTheTrackNowPlaying() throws Exception {
        TestGuides.folder("park", mapGuide());
        // Next first moves play from the Kiosk to the Tower.
        playsTheAudioPoint().findViewById(R.id.next_button).performClick();
        assertEquals(mTower, shadowOf(mPlayers.get(1)).getDataSource());

        notification().contentIntent.send();
        next(MapQuickActionAudioPlayActivity.class);
        // the Tower goes on; no player restarts the Kiosk
        assertEquals(2, mPlayers.size());
        assertTrue(mPlayers.get(1).isPlaying());
    }

    @Test
    public void aClosedPlayerNoLongerUpdatesItsTime() throws Exception {
        TestGuides.folder("park", mapGuide());
        SeekBar seek = playsTheAudioPoint().findViewById(R.id.seek_bar);
        // Takes the player activity through pause, stop and destroy.
        mLast.pause().stop().destroy();
        int at = seek.getProgress();
        // Five simulated seconds pass; a timer still running would have moved the seek bar.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(at, seek.getProgress());
    }

    @Test
    public void tapOnTheAudioPointPlaysItFromAZipGuide() throws Exception {
        // The same flow for a guide stored as a zip.
        TestGuides.zip("park", mapGuide());
        playsTheAudioPoint();
    }

    @Test
    public void playListStoredWithoutItsPositionReportsNoTrack() {
        Context app = RuntimeEnvironment.getApplication();
        // First stores a two-track list, so the second call replaces a list that already exists.
        AudioPlayerUtils.playAudioList(app, List.of("park/map/tower.mp3", "park/map/kiosk.mp3"), List.of("Tower", "Kiosk"), 1, 1, null);
        // the player of a map with one track, opened for a track it doesn't list
        AudioPlayerUtils.playAudioList(app, List.of("zoo/map/lion.mp3"), List.of("Lion"), -1, 2, null);
        // An empty string is reported when no listed track is current.
        assertEquals("", AudioPlayerUtils.getCurrentPlayUrl());
    }
}
