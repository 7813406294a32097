/*
 * Robolectric tests that write a guide to disk through TestGuides, open it from a plain home
 * activity through TourActivityManager, and then follow each started intent by building the
 * activity it names. setUp resets the manager's static instance, writes the Testville guide and
 * its child guide, and creates the home activity, and tearDown deletes what was written. Before
 * openGuide, a test picks the first screen by saving a section type under the guide's display name
 * in the default preferences. mLast keeps the controller of the activity started last, so a test
 * can pause it to make it save its position and then start the same intent again.
 */
package com.cyvelor.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvelor.R;
import com.cyvelor.TestGuides;
import com.cyvelor.app.dialog.GetVoucherDialog;
import com.cyvelor.io.type.LocationInfo;
import com.cyvelor.tour.TourDataManager;
import com.cyvelor.tour.type.TourDataGuide;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sight, impression and route screens of a guide, opened as the home screen opens a guide. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuideScreensTest {

    /**
     * Guide 1 has three sections. The second sight names child_guide_id 2 and has no text. The
     * third impression has no text. The route section holds two ITEM_LISTs: the first gives the
     * tabs and list rows, and the second gives, item for item, what the detail screen shows.
     */
    static final String CONTENT = "<GUIDE display_value=\"Testville\" guide_type=\"main\" guide_id=\"1\">"
            + "<SECTION display_value=\"Sights\" section_type=\"sight\" path=\"sight\"><ITEM_LIST>"
            + "<COMBINED_ITEM display_value=\"Old Tower\" subdisplay_value=\"Since 1200\">"
            + "<ITEM item_type=\"text\" category=\"key_information\">Open 9-17</ITEM>"
            + "<ITEM item_type=\"text\" category=\"information\">Tickets 5 euro</ITEM>"
            + "<ITEM item_type=\"text\" category=\"introduction\">A tall old tower</ITEM>"
            + "<ITEM item_type=\"image\" path=\"tower.png\"/>"
            + "<ITEM item_type=\"location\" address=\"Main Square\" phone=\"555 1234\" lat=\"48.1\" lon=\"11.5\"/>"
            + "</COMBINED_ITEM>"
            + "<COMBINED_ITEM display_value=\"River Park\" subdisplay_value=\"Green\" child_guide_id=\"2\">"
            + "<ITEM item_type=\"image\" path=\"park.png\"/>"
            + "<ITEM item_type=\"location\" address=\"River Road\" lat=\"48.2\" lon=\"11.6\"/>"
            + "</COMBINED_ITEM></ITEM_LIST></SECTION>"
            + "<SECTION display_value=\"Impressions\" section_type=\"impression\" path=\"impression\"><ITEM_LIST>"
            + "<COMBINED_ITEM><ITEM item_type=\"image\" path=\"red.png\"/><ITEM item_type=\"text\">Red roofs</ITEM></COMBINED_ITEM>"
            + "<COMBINED_ITEM><ITEM item_type=\"image\" path=\"blue.png\"/><ITEM item_type=\"text\">Blue river</ITEM></COMBINED_ITEM>"
            + "<COMBINED_ITEM><ITEM item_type=\"image\" path=\"green.png\"/></COMBINED_ITEM>"
            + "</ITEM_LIST></SECTION>"
            + "<SECTION display_value=\"Routes\" section_type=\"route\"><ITEM_LIST>"
            + "<COMBINED_ITEM display_value=\"Day one\" subdisplay_value=\"On foot\">"
            + "<ITEM item_type=\"text\" display_value=\"Morning\">Tower and square</ITEM></COMBINED_ITEM>"
            + "<COMBINED_ITEM display_value=\"Day two\" subdisplay_value=\"By boat\">"
            + "<ITEM item_type=\"text\" display_value=\"Noon\">River trip</ITEM></COMBINED_ITEM>"
            + "</ITEM_LIST><ITEM_LIST>"
            + "<COMBINED_ITEM display_value=\"Day one\" subdisplay_value=\"Bring water\">"
            + "<ITEM item_type=\"text\" display_value=\"9:00 Tower\">Climb the tower</ITEM>"
            + "<ITEM item_type=\"text\" display_value=\"11:00 Square\">Market</ITEM></COMBINED_ITEM>"
            + "<COMBINED_ITEM display_value=\"Day two\"><ITEM item_type=\"text\">Boat</ITEM></COMBINED_ITEM>"
            + "</ITEM_LIST></SECTION></GUIDE>";

    /**
     * The activity used as the home screen: it is the context for the preferences and the activity
     * that opens the guide.
     */
    private Activity mHome;

    /**
     * The tests tell pictures apart by reading pixel (1,1), so each picture is a single colour at
     * 40 by 30.
     */
    private static byte[] png(int color) {
        return TestGuides.png(color, 40, 30);
    }

    /** Testville with its sights, impressions and routes, and its child guide of the River Park. */
    public static TourDataGuide makeGuide() throws Exception {
        // Guide 2 names guide 1 as its parent, and its only sight has one text item and no
        // location item.
        TestGuides.folder("parkguide", Map.of("content.xml", "<GUIDE display_value=\"Park\" guide_type=\"child\""
                + " guide_id=\"2\" parent_guide_id=\"1\"><SECTION display_value=\"Park sights\" section_type=\"sight\">"
                + "<ITEM_LIST><COMBINED_ITEM display_value=\"Pond\"><ITEM item_type=\"text\">Ducks</ITEM>"
                + "</COMBINED_ITEM></ITEM_LIST></SECTION></GUIDE>"));
        // The file keys join a section's path to an item's path, so "sight" and "tower.png" give
        // "sight/tower.png". The route section has no path and no files.
        TestGuides.folder("testville", Map.of("content.xml", CONTENT, "sight/tower.png", png(Color.GRAY),
                "sight/park.png", png(Color.GREEN), "impression/red.png", png(Color.RED),
                "impression/blue.png", png(Color.BLUE), "impression/green.png", png(Color.GREEN)));
        // Looked up by guide_id, which is the same id that openGuide and the child-guide test use.
        return TourDataManager.getInstance().getTourGuideById(1);
    }

    @Before
    public void setUp() throws Exception {
        // TourActivityManager keeps the preferences of the application it was made with, and every
        // test has a new application: start from none, as the program does
        java.lang.reflect.Field manager = TourActivityManager.class.getDeclaredField("mTourActivityManager");
        // The field is private and static, so access must be opened, and it is set with a null
        // receiver.
        manager.setAccessible(true);
        manager.set(null, null);
        // The returned guide is not kept, because every test looks it up again through
        // TourDataManager.
        makeGuide();
        // setup() drives the home activity through create, start and resume so that it can start
        // other activities.
        mHome = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // Removes every guide folder written during the test, including the "walks" guide from the
        // last test.
        TestGuides.clear();
    }

    /**
     * Runs the main looper's tasks that fall due within the next 100 ms; anything delayed longer
     * stays queued.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Opens the guide through TourActivityManager, with the section type saved for the guide (0: none). */
    private Activity openGuide(int sectionType) throws Exception {
        // With 0 nothing is written, and the guide opens on the sight list. The key is the guide's
        // display_value, not its id.
        if (sectionType != 0) {
            PreferenceManager.getDefaultSharedPreferences(mHome).edit().putInt("Testville", sectionType).commit();
        }
        // The manager chooses the screen from the guide and the saved type, and the intent it
        // started is then built by start.
        TourActivityManager.getInstance().startActivity(mHome, TourDataManager.getInstance().getTourGuideById(1));
        return start(TestGuides.nextStarted());
    }

    /**
     * Set by every start call; only the impression test uses it, to pause the screen before
     * reopening it.
     */
    private ActivityController<? extends Activity> mLast;

    private Activity start(Intent intent) throws Exception {
        // The class is taken from the intent's component, so the test follows whichever screen the
        // code chose. asSubclass fails if that class is not an Activity.
        mLast = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
        idle();
        return mLast.get();
    }

    /**
     * The view found under the id must be a TextView, or the cast fails.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        // Searching the whole decor view also finds the action bar title, not only the content
        // view.
        return text(activity.getWindow().getDecorView(), id);
    }

    @Test
    public void sightListShowsTheSightsAndARowOpensItsPage() throws Exception {
        Activity list = openGuide(0);
        assertEquals("Sights", text(list, R.id.gd_action_bar_title));
        ListView listView = list.findViewById(R.id.list);
        // Rows exist only after setup and idle have laid out the list. Row 1 is River Park, and
        // its subdisplay_value fills the description.
        View row = listView.getChildAt(1);
        assertEquals("River Park", text(row, R.id.title));
        assertEquals("Green", text(row, R.id.description));

        // Locate hands both sights' locations to the map
        list.findViewById(R.id.gd_action_bar_item).performClick();
        // One LocationInfo per sight, in list order, so index 1 carries the River Park title.
        List<LocationInfo> locations = TestGuides.nextStarted().getParcelableArrayListExtra("LOCATION_LIST");
        assertEquals(2, locations.size());
        assertEquals("River Park", locations.get(1).mTitle);

        // Position 0 is Old Tower, the sight that has text, an image and a location.
        listView.performItemClick(listView.getChildAt(0), 0, 0);
        Activity page = start(TestGuides.nextStarted());
        assertEquals(TourSightDetailActivity.class, page.getClass());
        assertEquals("Old Tower", text(page, R.id.title));
        // quick_info is the key_information text, then a newline, then the location's phone.
        assertEquals("Open 9-17\n555 1234", text(page, R.id.quick_info));
        assertEquals("A tall old tower", text(page, R.id.information));
        // Old Tower has no child_guide_id, so the tour map button is hidden but still takes up its
        // space.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.btn_tour_map).getVisibility());
        // The information button replaces the introduction text with the text of category
        // "information", in the same view.
        page.findViewById(R.id.btn_information).performClick();
        assertEquals("Tickets 5 euro", text(page, R.id.information));
    }

    @Test
    public void sightPageTourMapOpensTheChildGuide() throws Exception {
        Activity list = openGuide(0);
        ListView listView = list.findViewById(R.id.list);
        // River Park, at position 1, carries child_guide_id 2.
        listView.performItemClick(listView.getChildAt(1), 1, 1);
        Activity page = start(TestGuides.nextStarted());

        page.findViewById(R.id.btn_tour_map).performClick();
        Intent child = TestGuides.nextStarted();
        assertEquals(TourSightListActivity.class.getName(), child.getComponent().getClassName());
        // The expected id comes from the manager's guide 2 rather than a literal, so the check
        // holds whatever mId the manager gives it.
        assertEquals(TourDataManager.getInstance().getTourGuideById(2).mId, child.getIntExtra("TOUR_GUIDE_NODE_ID", -1));

        // the child's sight has no location: no "null" for its phone and address
        ListView childList = start(child).findViewById(R.id.list);
        childList.performItemClick(childList.getChildAt(0), 0, 0);
        Activity pond = start(TestGuides.nextStarted());
        // With no location item, the phone and key_information are both empty, which leaves only
        // the joining newline. The address view likewise shows only its label.
        assertEquals("\n", text(pond, R.id.quick_info));
        assertEquals("Address:", text(pond, R.id.address));
    }

    @Test
    public void impressionShowsPicturesFlingsAndKeepsThePosition() throws Exception {
        // The type saved under "Testville" here makes the manager open the screen titled
        // Impressions.
        Activity impression = openGuide(40000);
        assertEquals("Impressions", text(impression, R.id.gd_action_bar_title));
        assertEquals("Red roofs", text(impression, R.id.description));
        ImageView image = impression.findViewById(R.id.image);
        // GraphicsMode NATIVE gives the bitmap real pixels, so the red pixel shows that red.png,
        // the first impression, is displayed.
        assertEquals(Color.RED, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(1, 1));
        // The gallery holds all three impressions, including the one without text.
        assertEquals(3, ((Gallery) impression.findViewById(R.id.gallery)).getCount());

        // a fling from right to left shows the next picture
        long t = SystemClock.uptimeMillis();
        // The touch moves from x 400 to x 100 in 20 ms, a quick leftward swipe across the image.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 100, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 250, 100, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 100, 0));
        // The switch to the next picture runs on the looper, so it is idled before the caption is
        // checked.
        idle();
        assertEquals("Blue river", text(impression, R.id.description));
        assertEquals(Color.BLUE, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(1, 1));

        // the position is kept for the next visit
        mLast.pause();
        // The pause in the line before made the screen store its position, and a new instance
        // built from the same intent reads it back.
        Activity again = start(impression.getIntent());
        assertEquals("Blue river", text(again, R.id.description));
    }

    @Test
    public void impressionSavedBeyondItsPicturesShowsTheFirst() throws Exception {
        // The key is the display name followed by "last_impression". 5 lies beyond the three
        // pictures, whose positions are 0 to 2.
        PreferenceManager.getDefaultSharedPreferences(mHome).edit().putInt("Testvillelast_impression", 5).commit();
        // An out-of-range saved position falls back to the first picture, whose caption is "Red
        // roofs".
        assertEquals("Red roofs", text(openGuide(40000), R.id.description));
    }

    @Test
    public void impressionWithoutTextShowsNoCaption() throws Exception {
        Activity impression = openGuide(40000);
        ((Gallery) impression.findViewById(R.id.gallery)).setSelection(2);
        // The caption follows the gallery selection only after the looper runs the selection
        // change.
        idle();
        // The third impression has no text item, so the caption is empty.
        assertEquals("", text(impression, R.id.description));
    }

    @Test
    public void routesShowTabsAndLinesAndOpenTheDetailWithItsVoucherDialog() throws Exception {
        // The type saved here opens the screen titled Routes.
        Activity routes = openGuide(40090);
        assertEquals("Routes", text(routes, R.id.gd_action_bar_title));
        LinearLayout tabs = routes.findViewById(R.id.btn_tab_panel);
        // One tab button per combined item of the first ITEM_LIST, in order, labelled with its
        // display_value.
        assertEquals("Day two", ((Button) tabs.getChildAt(1)).getText().toString());
        // With no saved tab, the first tab starts out selected.
        assertTrue(tabs.getChildAt(0).isSelected());
        ListView listView = routes.findViewById(R.id.list);
        View row = listView.getChildAt(0);
        // The row shows the item's subdisplay_value and the body of its text item.
        assertEquals("On foot", text(row, R.id.sub_title));
        assertEquals("Tower and square", text(row, R.id.line_description));

        // Row 0 opens the detail built from the first combined item of the second ITEM_LIST. Its
        // subdisplay_value becomes the footer, and each text item becomes a line with the
        // display_value as title and the body as description.
        listView.performItemClick(row, 0, 0);
        Activity detail = start(TestGuides.nextStarted());
        assertEquals(TourRouteDetailActivity.class, detail.getClass());
        assertEquals("Bring water", text(detail, R.id.footer));
        View line = ((ListView) detail.findViewById(R.id.list)).getChildAt(1);
        assertEquals("11:00 Square", text(line, R.id.line_title));
        assertEquals("Market", text(line, R.id.line_description));

        detail.findViewById(R.id.btn_voucher).performClick();
        // The voucher button opens a GetVoucherDialog that asks for a mobile number.
        assertTrue(ShadowDialog.getLatestDialog() instanceof GetVoucherDialog);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.edit_mobile_number));
    }

    @Test
    public void routesWithoutDetailsOpenOnTheFirstTabWhenTheSavedTabIsGone() throws Exception {
        // Guide 3 has one route list and no second list, so its routes have no detail items.
        TestGuides.folder("walks", Map.of("content.xml", "<GUIDE display_value=\"Walks\" guide_type=\"main\" guide_id=\"3\">"
                + "<SECTION display_value=\"Walks\" section_type=\"route\"><ITEM_LIST><COMBINED_ITEM display_value=\"Harbour\">"
                + "<ITEM item_type=\"text\">Piers</ITEM></COMBINED_ITEM></ITEM_LIST></SECTION></GUIDE>"));
        // The saved tab 2 does not exist, since only tab 0 does.
        PreferenceManager.getDefaultSharedPreferences(mHome).edit().putInt("Walks", 40090).putInt("Walkslast_route", 2).commit();
        TourActivityManager.getInstance().startActivity(mHome, TourDataManager.getInstance().getTourGuideById(3));
        Activity walks = start(TestGuides.nextStarted());
        // The missing saved tab falls back to the first tab rather than selecting nothing.
        assertTrue(((LinearLayout) walks.findViewById(R.id.btn_tab_panel)).getChildAt(0).isSelected());
    }
}
