/*
 * Tests the home screen of TourMainActivity under Robolectric: the grid of installed guides, the
 * city filter, taps on guides, the options menu and the exit question on Back. Each test writes
 * guides to disk with TestGuides, either before start() or before a manual refresh, and clear()
 * wipes them around every test. The activity scans guides off the main thread and posts the result
 * back, so every check that depends on the scan goes through waitFor. waitFor pumps the main
 * looper until its condition holds or five seconds pass.
 */
package com.cyvelor.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.cyvelor.R;
import com.cyvelor.TestGuides;
import com.cyvelor.tour.TourDataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TourMainActivityTest {

    private TourMainActivity mActivity;

    /**
     * Builds one GUIDE element for content.xml; a child guide points at its main guide through
     * parent, e.g. Versailles with parent 1 belongs to Paris with id 1, and sections is pasted in
     * unchanged, so "" gives a guide with no sections.
     */
    private static String guide(String name, String type, int id, int parent, String sections) {
        return "<GUIDE display_value=\"" + name + "\" guide_type=\"" + type + "\" guide_id=\"" + id
                + "\" parent_guide_id=\"" + parent + "\">" + sections + "</GUIDE>";
    }

    /**
     * Running before and after each test means guides written by another test never show up in
     * this test's scan.
     */
    @Before
    @After
    public void clear() throws Exception {
        TestGuides.clear();
    }

    /** Starts the home screen by its intent and waits for its refresh to fill the grid. */
    private void start(int guides) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TourMainActivity.class);
        mActivity = Robolectric.buildActivity(TourMainActivity.class, intent).setup().get();
        // With guides 0 the grid count is already 0 before the scan ends, so the wait also
        // requires the please-download message to be visible before it returns.
        waitFor(() -> grid().getCount() == guides && (guides > 0 || message() == View.VISIBLE));
    }

    /** The refresh runs on a thread and posts its result to the main looper. */
    private static void waitFor(BooleanSupplier done) {
        // The condition is checked before any pump, so a condition that is already true returns at
        // once.
        long end = System.currentTimeMillis() + 5000;
        boolean ok;
        // The result is kept in ok so the assertion reports the last value polled and does not
        // evaluate the condition a second time.
        while (!(ok = done.getAsBoolean()) && System.currentTimeMillis() < end) {
            // idle runs the tasks posted to the main looper, where the scan result arrives; the
            // sleep gives the background thread time between pumps.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Rethrown unchecked so waitFor and its lambdas need no throws clause.
                throw new RuntimeException(e);
            }
        }
        assertTrue(ok);
    }

    private GridView grid() {
        return (GridView) mActivity.findViewById(R.id.tour_site_grid);
    }

    private int message() {
        return mActivity.findViewById(R.id.msg_please_download).getVisibility();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = grid().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each cell is built through the adapter instead of read from the grid's children, so
            // names come in adapter order even if the grid has laid out no children.
            names.add(adapter.getView(i, null, grid()).<TextView>findViewById(R.id.title).getText().toString());
        }
        return names;
    }

    private void chooseCity(String city) {
        mActivity.findViewById(R.id.btn_choose_city).performClick();
        // The click opens the city picker, and it is the newest dialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListAdapter cities = dialog.getListView().getAdapter();
        for (int i = 0; i < cities.getCount(); i++) {
            // Matching is by item value; a city that is not listed clicks nothing, and the
            // positive button then confirms without a new choice.
            if (cities.getItem(i).equals(city)) {
                shadowOf(dialog).clickOnItem(i);
            }
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void gridShowsGuidesByNameOrTheMessageWhenThereAreNone() throws Exception {
        start(0);
        assertEquals(View.VISIBLE, message());

        // One guide is stored as a folder and one as a zip, so the scan must find both forms.
        TestGuides.folder("paris", Map.of("content.xml", guide("Paris", "main", 1, 0, "")));
        TestGuides.zip("versailles", Map.of("content.xml", guide("Versailles", "child", 2, 1, "")));
        // Refresh rescans with its spinner on until the grid is rebuilt
        mActivity.findViewById(R.id.gd_action_bar_item).performClick();
        // Only one queued task runs, so the spinner can be checked before the rescan's result is
        // posted.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.gd_action_bar_item_progress_bar).getVisibility());
        waitFor(() -> grid().getCount() == 2);
        // Order follows guide_id, 1 then 2.
        assertEquals(List.of("Paris", "Versailles"), names());
        assertEquals(View.GONE, message());
        // The spinner may go off in a later posted task than the one that fills the grid, so it is
        // waited for rather than asserted.
        waitFor(() -> mActivity.findViewById(R.id.gd_action_bar_item_progress_bar).getVisibility() == View.GONE);
    }

    @Test
    public void cityKeepsItsMainGuideAndChildrenAndAllShowsAll() throws Exception {
        TestGuides.folder("paris", Map.of("content.xml", guide("Paris", "main", 1, 0, "")));
        TestGuides.zip("versailles", Map.of("content.xml", guide("Versailles", "child", 2, 1, "")));
        TestGuides.folder("rome", Map.of("content.xml", guide("Rome", "main", 3, 0, "")));
        start(3);

        // Picking Paris keeps the guide with id 1 and Versailles, whose parent is 1; Rome drops
        // out, so the count goes from 3 to 2.
        chooseCity("Paris");
        waitFor(() -> grid().getCount() == 2);
        assertEquals(List.of("Paris", "Versailles"), names());
        assertEquals("Paris", ((Button) mActivity.findViewById(R.id.btn_choose_city)).getText().toString());

        // "All" brings back all three guides and puts the button back to its prompt.
        chooseCity("All");
        waitFor(() -> grid().getCount() == 3);
        assertEquals("Choose a city", ((Button) mActivity.findViewById(R.id.btn_choose_city)).getText().toString());
    }

    @Test
    public void tapOpensTheFirstSectionsScreenOrToastsForAnEmptyGuide() throws Exception {
        TestGuides.folder("paris", Map.of("content.xml", guide("Paris", "main", 1, 0,
                "<SECTION display_value=\"Sights\" section_type=\"sight\" path=\"sight\"/>")));
        TestGuides.folder("rome", Map.of("content.xml", guide("Rome", "main", 3, 0, "")));
        start(2);

        // guides sort by guide_id: Paris first
        grid().performItemClick(null, 0, 0);
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the lambda stores it in a
        // one-slot array on the poll that finds it; a lambda cannot assign a local.
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(TourSightListActivity.class.getName(), started[0].getComponent().getClassName());
        // The extra carries the node id that TourDataManager holds for the tapped guide.
        assertEquals(TourDataManager.getInstance().getTourGuideByDisplayName("Paris").mId,
                started[0].getIntExtra("TOUR_GUIDE_NODE_ID", -1));

        // Rome has no sections, so the tap starts no screen and shows a toast instead.
        grid().performItemClick(null, 1, 1);
        assertEquals("This guide is empty or damaged.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuOpensAboutUsAndBackAsksBeforeExit() {
        start(0);
        // clickMenuItem calls the activity's options-item handler directly, without opening a
        // menu.
        shadowOf(mActivity).clickMenuItem(R.id.menu_about_us);
        assertEquals(AboutUsActivity.class.getName(),
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());

        // Back does not finish at once; it leaves a confirmation alert as the latest dialog.
        mActivity.onBackPressed();
        assertEquals("Exit the app?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
