package com.cyvelor;

import android.preference.PreferenceManager;

import com.cyvelor.app.CyvelorApplication;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

import standin.StandInServer;

/**
 * Starts the stand-in of the app's server on this machine, with the guide zips of a folder, and
 * stores its address as the app's "server address" setting, as a person does on the settings
 * screen; the app then builds its base URL from it.
 */
public class TestServer {

    /**
     * The caller owns the returned server and must stop it.
     */
    public static StandInServer start(File zips) throws Exception {
        StandInServer server = new StandInServer(zips);
        server.start();
        CyvelorApplication app = (CyvelorApplication) RuntimeEnvironment.getApplication();
        // commit is synchronous, so the onCreate call below already reads 127.0.0.1. Only a host
        // is stored, with no port.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.settings_key_server_address), "127.0.0.1").commit();
        // onCreate runs again so the application builds its base URL from the new address.
        app.onCreate();
        return server;
    }
}
