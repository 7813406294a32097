/*
 * Drives the voucher dialog of a route detail screen against a local test server. setUp starts the
 * server on a temporary folder, builds the sample guide, opens the detail page of its first day
 * and clicks the voucher button to get the dialog. submit fills the two fields and presses OK. The
 * tests poll the main looper until the reply is handled, because the answer comes back over the
 * network.
 */
package com.cyvelor.app.dialog;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.cyvelor.TestServer;
import com.cyvelor.R;
import com.cyvelor.TestGuides;
import com.cyvelor.app.GuideScreensTest;
import com.cyvelor.app.TourRouteDetailActivity;
import com.cyvelor.tour.type.TourDataGuide;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The voucher dialog of a route's detail page, against the stand-in of the app's server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GetVoucherDialogTest {

    @Rule
    public TemporaryFolder mZips = new TemporaryFolder();

    private StandInServer mServer;
    private GetVoucherDialog mDialog;

    @Before
    public void setUp() throws Exception {
        // Started before the activity so the dialog's request has a server to reach; tearDown
        // stops it.
        mServer = TestServer.start(mZips.getRoot());
        Application app = RuntimeEnvironment.getApplication();

        TourDataGuide guide = GuideScreensTest.makeGuide();
        // The node id of the first combined item in the second item list of section 40090, handed
        // to the detail screen.
        int dayOne = guide.getSection(40090).mItemListList.get(1).mCombinedItemList.get(0).mId;
        Activity detail = Robolectric.buildActivity(TourRouteDetailActivity.class,
                new Intent(app, TourRouteDetailActivity.class).putExtra("TOUR_GUIDE_NODE_ID", dayOne)).setup().get();
        detail.findViewById(R.id.btn_voucher).performClick();
        // The click shows the dialog, so the latest dialog Robolectric recorded is the one under
        // test.
        mDialog = (GetVoucherDialog) ShadowDialog.getLatestDialog();
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
        TestGuides.clear();
    }

    private void submit(String mobile, String count) {
        ((EditText) mDialog.findViewById(R.id.edit_mobile_number)).setText(mobile);
        ((EditText) mDialog.findViewById(R.id.edit_voucher_number)).setText(count);
        mDialog.findViewById(R.id.button_ok).performClick();
    }

    @Test
    public void aCountOfZeroIsRefused() {
        submit("13812345678", "0");
        // A zero count is refused before any request: an alert with this title appears and the
        // voucher dialog stays open.
        assertEquals("无效优惠券数量", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(mDialog.isShowing());
    }

    @Test
    public void theServersVoucherIsSentBySms() throws Exception {
        submit("13812345678", "3");
        // Up to 100 rounds of queued main-thread work, each followed by a 20 ms pause, which is
        // about two seconds; the loop ends early once the dialog closes.
        for (int i = 0; i < 100 && mDialog.isShowing(); i++) {
            GuideScreensTest.idle();
            Thread.sleep(20);
        }
        assertFalse(mDialog.isShowing());
        String sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
        // The code starts with the number's last four digits and the count in two digits, so
        // 13812345678 and 3 give 5678-03-.
        assertTrue(sms, sms.contains("您的优惠码为5678-03-"));
    }

    @Test
    public void withoutANumberTheVoucherIsAnnouncedByANotification() throws Exception {
        // With an empty number, 0000 takes the place of the last four digits, so a count of 2
        // leads to 0000-02-.
        submit("", "2");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 100 && shadowOf(nm).size() == 0; i++) {
            GuideScreensTest.idle();
            Thread.sleep(20);
        }
        Notification notification = shadowOf(nm).getNotification(1);
        assertEquals("优惠消息", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("您的优惠码为0000-02-"));
    }
}
