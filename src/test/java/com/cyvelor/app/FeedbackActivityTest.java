/*
 * Drives the feedback screen's Export item three ways: to a local SMTP server that records the
 * mail, to a port where nothing listens, and with no active network. setUp reserves a free port
 * and points the mail.smtp host and port properties at it. tearDown clears them so they do not
 * carry over into later tests in the same JVM. exportText reaches the screen through the home menu
 * and clicks Export; lastMessageAfterSending waits for the progress dialog to close and returns
 * the result dialog's text.
 */
package com.cyvelor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.cyvelor.R;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.SmtpStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The feedback screen's Export item mails the typed text through GMailSender to the SMTP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private int mPort;

    @Before
    public void setUp() throws Exception {
        // Port 0 asks the system for a free port. The socket is closed at once, so the SMTP server
        // can take that port, or, in the failure test, nothing listens on it.
        try (ServerSocket free = new ServerSocket(0)) {
            mPort = free.getLocalPort();
        }
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", Integer.toString(mPort));
    }

    @After
    public void tearDown() {
        System.clearProperty("mail.smtp.host");
        System.clearProperty("mail.smtp.port");
    }

    /** Opens Feedback from the home screen's menu, types the text and clicks Export. */
    private Activity exportText(String text) {
        TourMainActivity home = Robolectric.buildActivity(TourMainActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.menu_feedback);
        // Reuses the intent that the home screen's menu started, so the feedback screen gets
        // whatever extras home puts in it.
        Intent intent = shadowOf(home).getNextStartedActivity();
        Activity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        ((EditText) feedback.findViewById(R.id.edit_body)).setText(text);
        feedback.findViewById(R.id.gd_action_bar_item).performClick();
        return feedback;
    }

    private String lastMessageAfterSending() throws InterruptedException {
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Waits at most 200 rounds of 50 ms, about 10 s, idling the main looper each round so
        // main-thread work that closes the dialog can run.
        for (int i = 0; i < 200 && progress.isShowing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(progress.isShowing());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void exportMailsTheTextWithTheDeviceFooter() throws Exception {
        SmtpStandIn smtp = new SmtpStandIn(mFolder.getRoot(), mPort);
        smtp.start();
        try {
            exportText("The map is great");
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.feedback_thanks), lastMessageAfterSending());
            assertEquals(1, smtp.getMails().size());
            String body = smtp.getMails().get(0).body;
            // The body is the typed text, three newlines, then a footer starting with =====;
            // Robolectric reports the device model as robolectric.
            assertTrue(body, body.startsWith("The map is great\n\n\n====="));
            assertTrue(body, body.contains("\nModel: robolectric\n") && body.contains("\nTUTU Version: 1"));
        } finally {
            smtp.stop();
        }
    }

    @Test
    public void failureShowsItsReason() throws Exception {
        exportText("Hello"); // nothing listens on the mail port
        String message = lastMessageAfterSending();
        // The message is the feedback_failed string followed by a parenthesised reason that names
        // the mail host.
        assertTrue(message, message.startsWith(RuntimeEnvironment.getApplication().getString(R.string.feedback_failed) + "(") && message.contains("127.0.0.1"));
    }

    @Test
    public void noNetworkShowsItsErrorAndSendsNothing() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the screen show its network error without starting to send,
        // so the latest dialog must not be a progress dialog.
        shadowOf(cm).setActiveNetworkInfo(null);
        exportText("Hello");
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.http_api_err_network_unable), shadowOf(error).getMessage().toString());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }
}
