/*
 * Robolectric tests for the screens of a guide whose information section holds sub-sections for
 * restaurants, hotels, entertainment, traffic, travel and more. Before each test the guide's files
 * are written as the folder "infocity" from mFiles, and afterwards they are cleared. Most tests
 * start a screen directly, giving it a sub-section's id under TOUR_GUIDE_NODE_ID; section finds
 * that sub-section by type, and follow builds the activity the screen started next. One test opens
 * the guide through TourActivityManager and checks the tab screen, including each tab's content
 * intent and the restored tab.
 */
package com.cyvelor.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.cyvelor.R;
import com.cyvelor.TestGuides;
import com.cyvelor.app.dialog.PopupMenuDialog;
import com.cyvelor.tour.TourDataManager;
import com.cyvelor.tour.type.TourDataGuide;
import com.cyvelor.tour.type.TourDataSection;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTabHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A guide's information screens, opened as the home screen opens a guide. */
@RunWith(RobolectricTestRunner.class)
public class InformationScreensTest {

    /**
     * Every sub-section path sits under "info", so its files live at keys such as
     * "info/travel/a.png". The traffic section holds no bus item.
     */
    private static final String CONTENT = "<GUIDE display_value=\"Info City\" guide_type=\"main\" guide_id=\"7\">"
            + "<SECTION display_value=\"Information\" section_type=\"information\" path=\"info\">"
            + overview("Restaurants", "restaurant", "Anna (Harbour)", "<ITEM item_type=\"text\" category=\"menu\">Soup 5</ITEM>"
                    + "<ITEM item_type=\"location\" address=\"1 Harbour Street\" phone=\"555 1234\" lat=\"40.1\" lon=\"20.2\"/>")
            + overview("Hotels", "hotel", "Harbour Inn", "")
            + overview("Fun", "entertainment", "Old Theatre", "")
            + "<SECTION display_value=\"Getting around\" section_type=\"traffic\" path=\"traffic\"><ITEM_LIST>"
            + "<ITEM item_type=\"html\" category=\"metro\">Two metro lines</ITEM>"
            + "<ITEM item_type=\"text\" category=\"airport\">Bus 7 to the airport</ITEM></ITEM_LIST></SECTION>"
            + "<SECTION display_value=\"Trips\" section_type=\"travel\" path=\"travel\"><ITEM_LIST>"
            + "<ITEM item_type=\"image\" path=\"a.png\"/><ITEM item_type=\"image\" path=\"b.png\"/></ITEM_LIST></SECTION>"
            + "<SECTION display_value=\"Good to know\" section_type=\"more\" path=\"more\"><ITEM_LIST>"
            + "<COMBINED_ITEM display_value=\"Visa rules\"><ITEM item_type=\"html\" path=\"visa.html\"/></COMBINED_ITEM>"
            + "</ITEM_LIST></SECTION></SECTION></GUIDE>";

    /** An overview sub-section: a front page, and a page_1 list with one item. */
    private static String overview(String name, String type, String item, String more) {
        // Builds one sub-section. The front_page list gives the title "<name> of Info City" and
        // the text "All about <type>". The page_1 list holds one combined item named item, with an
        // escaped HTML introduction that the screen shows as plain text, and more appended inside
        // it. For example, "Hotels" with type "hotel" has its files under the path "hotel".
        return "<SECTION display_value=\"" + name + "\" section_type=\"" + type + "\" path=\"" + type + "\">"
                + "<ITEM_LIST display_value=\"" + name + " of Info City\" category=\"front_page\"><COMBINED_ITEM>"
                + "<ITEM item_type=\"text\">All about " + type + "</ITEM></COMBINED_ITEM></ITEM_LIST>"
                + "<ITEM_LIST display_value=\"Best " + type + "\" category=\"page_1\"><COMBINED_ITEM display_value=\""
                + item + "\"><ITEM item_type=\"text\" category=\"key_information\">Open 9 to 17</ITEM>"
                + "<ITEM item_type=\"html\" category=\"introduction\">&lt;b&gt;Known for " + type + "&lt;/b&gt;</ITEM>"
                + more + "</COMBINED_ITEM></ITEM_LIST></SECTION>";
    }

    /**
     * Written as the traffic section's metro map file, and compared only through its base64 text.
     */
    private static final byte[] METRO_MAP = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

    /**
     * Kept as a field so that the metro map test can write the same files again as a zip.
     */
    private Map<String, Object> mFiles = new HashMap<>();
    private TourDataGuide mGuide;

    @Before
    public void makeGuide() throws Exception {
        // The values mix strings and byte arrays, which TestGuides writes as files.
        mFiles.put("content.xml", CONTENT);
        mFiles.put("info/traffic/metro_map.jpg", METRO_MAP);
        mFiles.put("info/travel/a.png", png(Color.RED));
        mFiles.put("info/travel/b.png", png(Color.BLUE));
        mFiles.put("info/more/visa.html", "<p>Visa on <b>arrival</b></p>");
        TestGuides.folder("infocity", mFiles);
        // Looked up by folder name rather than by guide_id.
        mGuide = TourDataManager.getInstance().getTourGuide("infocity");
    }

    @After
    public void clear() throws Exception {
        TestGuides.clear();
    }

    private static byte[] png(int color) {
        return TestGuides.png(color, 8, 8);
    }

    private TourDataSection section(TourDataGuide guide, int type) {
        // The information section is found by its type, and its sub-sections are then matched on
        // mSectionType; the method returns null when no type matches.
        for (TourDataSection section : guide.getSection(430010).mSectionList) {
            if (section.mSectionType == type) {
                return section;
            }
        }
        return null;
    }

    private static <T extends Activity> T start(Class<T> clazz, int nodeId) {
        // The intent carries only the section or guide id, as the screens read it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), clazz).putExtra("TOUR_GUIDE_NODE_ID", nodeId);
        return Robolectric.buildActivity(clazz, intent).setup().get();
    }

    /** The intent the activity started last, built as the host would. */
    private static <T extends Activity> T follow(Activity from, Class<T> clazz) {
        // getNextStartedActivity takes the intent off the shadow's queue. The class is checked
        // before building, so a wrong screen fails with both class names.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(clazz.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(clazz, next).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void guideOpensOnTheTabScreenAndItsLastTabIsRestored() throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // The manager returns true when it opens the guide.
        assertTrue(TourActivityManager.getInstance().startActivity(home, mGuide));
        Intent next = TestGuides.nextStarted();
        assertEquals(TourInformationTabActivity.class.getName(), next.getComponent().getClassName());

        // The controller is kept so that the tab screen can be paused later and save its tab.
        ActivityController<TourInformationTabActivity> tabs = Robolectric.buildActivity(TourInformationTabActivity.class, next).setup();
        TabHost host = tabs.get().getTabHost();
        // tag, label, and the title of the guide's section that the tab's screen shows
        String[][] expected = {{"tab_restaurant", "Restaurants", "Restaurants"}, {"tab_hotel", "Hotels", "Hotels"},
                {"tab_entertain", "Entertainment", "Fun"}, {"tab_traffic", "Traffic", "Getting around"},
                {"tab_travel", "Travel", "Trips"}, {"tab_more", "More", "Good to know"}};
        for (String[] tab : expected) {
            // Each tab is found by tag. Its label can differ from the section title it shows, for
            // example "Entertainment" for the section "Fun".
            ShadowTabHost.ShadowTabSpec spec = shadowOf(shadowOf(host).getSpecByTag(tab[0]));
            assertEquals(tab[1], ((TextView) spec.getIndicatorAsView().findViewById(R.id.tab_label)).getText().toString());
            Intent content = spec.getContentAsIntent();
            // Building the tab's own content intent shows which section each tab opens.
            Activity screen = Robolectric.buildActivity(Class.forName(content.getComponent().getClassName())
                    .asSubclass(Activity.class), content).setup().get();
            assertEquals(tab[2], text(screen, R.id.gd_action_bar_title));
        }
        // Tab 3 is traffic; pausing the tab screen stores the choice.
        host.setCurrentTab(3);
        tabs.pause();

        // A new tab screen built from the same intent restores tab 3.
        host = Robolectric.buildActivity(TourInformationTabActivity.class, next).setup().get().getTabHost();
        assertEquals(3, host.getCurrentTab());
    }

    @Test
    public void restaurantListRowOpensItsDetailAndLocateHandsItToTheMap() {
        // The sub-section id is passed, and the screen shows the front page of the restaurant
        // sub-section.
        TourOverviewSubpageActivity overview = start(TourOverviewSubpageActivity.class, section(mGuide, 40020).mId);
        assertEquals("Restaurants of Info City", text(overview, R.id.title));
        assertEquals("All about restaurant", text(overview, R.id.description));

        // btn_1 switches the screen to the page_1 list.
        overview.findViewById(R.id.btn_1).performClick();
        ListView list = (ListView) overview.findViewById(R.id.list);
        // The shadow lays out the rows so that getChildAt returns one.
        shadowOf(list).populateItems();
        assertEquals("Anna (Harbour)", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        shadowOf(list).performItemClick(0);

        TourRestaurantDetailActivity detail = follow(overview, TourRestaurantDetailActivity.class);
        // A newline is put before the parenthesis: "Anna (Harbour)" becomes "Anna \n(Harbour)".
        assertEquals("Anna \n(Harbour)", text(detail, R.id.title));
        // The key_information text, a newline, then the location's phone.
        assertEquals("Open 9 to 17\n555 1234", text(detail, R.id.quick_info));
        // The introduction is rendered as HTML, so the bold tags do not appear in the text.
        assertEquals("Known for restaurant", text(detail, R.id.information));
        // The address follows the "Address:" label with no space between.
        assertEquals("Address:1 Harbour Street", text(detail, R.id.address));
        assertEquals("Soup 5", text(detail, R.id.menu));

        // The action bar item starts the map screen with the restaurant's location in
        // LOCATION_LIST.
        detail.findViewById(R.id.gd_action_bar_item).performClick();
        Intent map = shadowOf(detail).getNextStartedActivity();
        assertEquals(TourMapPOIActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("1 Harbour Street", ((com.cyvelor.io.type.LocationInfo) map.getParcelableArrayListExtra("LOCATION_LIST").get(0)).mAddress);
    }

    @Test
    public void hotelAndEntertainmentWithoutLocationShowNoNull() {
        // Screens and types are paired by index.
        Class<?>[] screens = {TourHotelDetailActivity.class, TourEntertainmentDetailActivity.class};
        int[] types = {40030, 40060};
        for (int i = 0; i < screens.length; i++) {
            TourOverviewSubpageActivity overview = start(TourOverviewSubpageActivity.class, section(mGuide, types[i]).mId);
            overview.findViewById(R.id.btn_1).performClick();
            shadowOf((ListView) overview.findViewById(R.id.list)).performItemClick(0);
            Activity detail = follow(overview, screens[i].asSubclass(Activity.class));
            // These items have no location item, so only the key_information text and the joining
            // newline remain.
            assertEquals("Open 9 to 17\n", text(detail, R.id.quick_info));
            assertEquals("Address:", text(detail, R.id.address));
        }
    }

    @Test
    public void metroMapOfFolderAndZipGuidesShows() throws Exception {
        // The same files packed as "infozip.zip". The loop looks up the folder by its name and the
        // zip by its file name, and checks the same screen for both.
        TestGuides.zip("infozip", mFiles);
        for (String name : new String[] {"infocity", "infozip.zip"}) {
            TourDataGuide guide = TourDataManager.getInstance().getTourGuide(name);
            TourTrafficActivity traffic = start(TourTrafficActivity.class, section(guide, 40040).mId);
            assertEquals("Two metro lines", text(traffic, R.id.description_metro));
            assertEquals("Bus 7 to the airport", text(traffic, R.id.description_airplane));
            // The guide has no bus item, so the bus panel is removed from the layout.
            assertEquals(View.GONE, traffic.findViewById(R.id.bus_panel).getVisibility());

            traffic.findViewById(R.id.btn_metro_map).performClick();
            ZoomImageWebViewActivity zoom = follow(traffic, ZoomImageWebViewActivity.class);
            String page = shadowOf((WebView) zoom.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
            // The page must embed the map as a base64 data URL without line breaks; the page text
            // is the message shown on failure.
            assertTrue(page, page.contains("data:image/jpeg;base64," + Base64.encodeToString(METRO_MAP, Base64.NO_WRAP)));
        }
    }

    @Test
    public void travelStepsByButtonAndKeepsItsPosition() {
        int id = section(mGuide, 40050).mId;
        // The controller is kept so that the screen can be paused and store its position.
        ActivityController<TourTravelActivity> controller = Robolectric.buildActivity(TourTravelActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TourTravelActivity.class).putExtra("TOUR_GUIDE_NODE_ID", id)).setup();
        TourTravelActivity travel = controller.get();
        // On the first picture there is no left arrow.
        assertEquals(View.INVISIBLE, travel.findViewById(R.id.btn_slide_left).getVisibility());
        travel.findViewById(R.id.btn_slide_right).performClick();
        // The step to the next picture runs on the looper.
        shadowOf(Looper.getMainLooper()).idle();
        // The second of two pictures is the last one, so the right arrow is hidden.
        assertEquals(View.INVISIBLE, travel.findViewById(R.id.btn_slide_right).getVisibility());
        controller.pause();

        // A new screen for the same section reopens at the stored position 1, so only the left
        // arrow shows.
        travel = start(TourTravelActivity.class, id);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, travel.findViewById(R.id.btn_slide_left).getVisibility());
        assertEquals(View.INVISIBLE, travel.findViewById(R.id.btn_slide_right).getVisibility());
    }

    @Test
    public void travelWithOnePictureShowsItAndNeitherArrowWhateverPositionWasSaved() throws Exception {
        // The key is the display name plus "last_travel". Position 1 is stored even though the
        // guide will have only position 0.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("One Triplast_travel", 1).commit();
        TestGuides.folder("onetrip", Map.of("content.xml", "<GUIDE display_value=\"One Trip\" guide_type=\"main\" guide_id=\"8\">"
                + "<SECTION display_value=\"Trip\" section_type=\"travel\" path=\"travel\"><ITEM_LIST>"
                + "<ITEM item_type=\"image\" path=\"a.png\"/></ITEM_LIST></SECTION></GUIDE>", "travel/a.png", png(Color.RED)));
        TourTravelActivity travel = start(TourTravelActivity.class,
                TourDataManager.getInstance().getTourGuide("onetrip").getSection(40050).mId);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(((ImageView) travel.findViewById(R.id.image)).getDrawable());
        assertEquals(View.INVISIBLE, travel.findViewById(R.id.btn_slide_left).getVisibility());
        // With a single picture neither arrow shows, and the out-of-range saved position still
        // leaves a picture displayed.
        assertEquals(View.INVISIBLE, travel.findViewById(R.id.btn_slide_right).getVisibility());
    }

    @Test
    public void moreInfoPageShowsItsHtml() {
        // Row 0 is "Visa rules", whose html item names the file visa.html.
        TourMoreInfoListActivity more = start(TourMoreInfoListActivity.class, section(mGuide, 40070).mId);
        shadowOf((ListView) more.findViewById(R.id.list)).performItemClick(0);
        TourHtmlActivity html = follow(more, TourHtmlActivity.class);
        assertEquals("Visa rules", text(html, R.id.gd_action_bar_title));
        // The file's HTML is rendered without its tags, and trim removes whitespace around it.
        assertEquals("Visa on arrival", text(html, R.id.html).trim());
    }

    @Test
    public void floatPanelSwitchesToTheSightScreen() {
        // The tab screen takes the guide's id here, not a section's.
        TourInformationTabActivity tabs = start(TourInformationTabActivity.class, mGuide.mId);
        tabs.findViewById(R.id.btn_sight).performClick();
        Intent next = shadowOf(tabs).getNextStartedActivity();
        assertEquals(TourSightListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(mGuide.mId, next.getIntExtra("TOUR_GUIDE_NODE_ID", -1));
        // Switching to the sight list also finishes the tab screen.
        assertTrue(tabs.isFinishing());
    }

    @Test
    public void popupMenuListsTheKnownMenuTypesAndCloses() {
        Activity map = Robolectric.buildActivity(Activity.class).setup().get();
        PopupMenuDialog dialog = new PopupMenuDialog(map);
        // An array, so that the lambda can set the flag.
        boolean[] clicked = {false};
        dialog.addItemListener(60010, "Hotels", v -> clicked[0] = true);
        // An unknown type gives no row, as the child count of 1 shows; its null listener is never
        // called.
        dialog.addItemListener(12345, "Unknown", null);
        dialog.show();

        LinearLayout panel = (LinearLayout) dialog.findViewById(R.id.popup_menu_dialog);
        assertEquals(1, panel.getChildCount());
        Button row = (Button) panel.getChildAt(0).findViewById(R.id.menu_btn);
        assertEquals("Hotels", row.getText().toString());
        row.performClick();
        assertTrue(clicked[0]);
        dialog.findViewById(R.id.popup_menu_close).performClick();
        assertFalse(dialog.isShowing());
    }
}
