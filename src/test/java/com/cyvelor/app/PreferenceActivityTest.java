/*
 * Robolectric tests of the settings screen. click finds the list row whose item is the preference
 * for a key string and clicks it, which toggles a checkbox or opens an edit dialog.
 * typeServerAddress fills that dialog and confirms it. The tests check that turning auto login on
 * turns auto offline browsing off, and that a typed server address becomes
 * CyvelorHttpApi.mApiBaseUrl, while an empty address restores GlobalParam.DEFAULT_URL.
 */
package com.cyvelor.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.widget.ListView;

import com.cyvelor.R;
import com.cyvelor.io.http.CyvelorHttpApi;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The settings screen, started by its intent, clicked as a person would. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceActivityTest {

    /**
     * Gives the test server a root folder that JUnit deletes after each test.
     */
    @Rule
    public TemporaryFolder mGuides = new TemporaryFolder();

    private PreferenceActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferenceActivity.class);
        return Robolectric.buildActivity(PreferenceActivity.class, intent).setup().get();
    }

    private static void click(PreferenceActivity settings, int key) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are matched by identity with the preference object. Every matching row is
            // clicked, and a null row view is passed.
            if (list.getItemAtPosition(i) == settings.findPreference(settings.getString(key))) {
                list.performItemClick(null, i, i);
            }
        }
    }

    private static void typeServerAddress(PreferenceActivity settings, String address) {
        // Clicking the address row opens its edit dialog, which must be showing before its button
        // is pressed.
        click(settings, R.string.settings_key_server_address);
        ((EditTextPreference) settings.findPreference(settings.getString(R.string.settings_key_server_address)))
                .getEditText().setText(address);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(); // the dialog's dismissal hands the text on
    }

    @Test
    public void autoLoginTurnsAutoOfflineOff() {
        PreferenceActivity settings = start();
        CheckBoxPreference offline = (CheckBoxPreference) settings.findPreference(settings.getString(R.string.settings_key_auto_offline_browse_preference));
        click(settings, R.string.settings_key_auto_offline_browse_preference);
        assertTrue(offline.isChecked());

        click(settings, R.string.settings_key_auto_login);
        assertTrue(((CheckBoxPreference) settings.findPreference(settings.getString(R.string.settings_key_auto_login))).isChecked());
        assertFalse(offline.isChecked());
    }

    @Test
    public void typedServerAddressIsTheBaseUrlOfTheNextCallAndEmptyGoesBackToTheDefault() throws Exception {
        PreferenceActivity settings = start();
        StandInServer server = new StandInServer(mGuides.getRoot());
        server.start();
        try {
            typeServerAddress(settings, "127.0.0.1");
            // A bare host becomes a full base URL with the http scheme, port 8080 and a trailing
            // slash.
            assertEquals("http://127.0.0.1:8080/", CyvelorHttpApi.mApiBaseUrl); // never the fixed default address
            // The server started above answers this call, so a voucher coming back shows that the
            // typed address was used.
            assertTrue(CyvelorApplication.getCyvelorHttpApi().getVoucher("13812345678", 3).startsWith("5678-03-"));
        } finally {
            server.stop();
        }

        // Empty text is entered after the server has stopped; it only resets the base URL and
        // makes no call.
        typeServerAddress(settings, "");
        assertEquals(GlobalParam.DEFAULT_URL, CyvelorHttpApi.mApiBaseUrl);
    }
}
