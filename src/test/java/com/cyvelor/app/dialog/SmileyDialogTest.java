/*
 * Shows SmileyDialog over a bare activity and checks that its grid holds six smileys and that
 * clicking the third one reports its text through the listener set on the dialog.
 */
package com.cyvelor.app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.cyvelor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SmileyDialogTest {

    @Test
    public void showsTheSmileyGridAndHandsOnTheClickedSmileysText() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-slot array lets the anonymous listener hand the chosen text back to the test.
        final String[] chosen = new String[1];
        AlertDialog dialog = new SmileyDialog(activity)
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        chosen[0] = (String) parent.getItemAtPosition(pos);
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                }).show();
        // Runs the pending layout so the grid has child views to click.
        ShadowLooper.idleMainLooper();

        GridView grid = (GridView) dialog.findViewById(R.id.grid);
        assertEquals(6, grid.getAdapter().getCount());
        assertTrue(grid.getChildCount() > 0);

        // Clicks the child at position 2 with id 2, and the listener reads the item at that
        // position from the adapter.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        assertEquals(";)", chosen[0]);
    }
}
