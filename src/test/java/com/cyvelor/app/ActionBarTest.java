/*
 * Checks the action bar of two screens built directly by Robolectric. On the about screen it
 * checks the title and version text, and that the home item finishes the activity. On the feedback
 * screen it checks that the Export item, with an empty body, shows an alert instead of sending.
 */
package com.cyvelor.app;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.cyvelor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ActionBarTest {

    @Test
    public void aboutUsShowsItsBarAndVersionAndHomeFinishesIt() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AboutUsActivity.class);
        Activity about = Robolectric.buildActivity(AboutUsActivity.class, intent).setup().get();

        assertEquals("About us", ((TextView) about.findViewById(R.id.gd_action_bar_title)).getText().toString());
        assertEquals("Version: v1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());

        about.findViewById(R.id.gd_action_bar_home_item).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void feedbackExportWithEmptyBodyShowsItsError() {
        // Built with Robolectric's default intent, unlike the about screen, so the feedback screen
        // must come up without any extras.
        Activity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        assertEquals("Feedback", ((TextView) feedback.findViewById(R.id.gd_action_bar_title)).getText().toString());

        // the bar's only item is Export
        feedback.findViewById(R.id.gd_action_bar_item).performClick();
        // Reads only the latest alert dialog, so nothing else may open a dialog after the click.
        assertEquals("Please type your feedback.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
