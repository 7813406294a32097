/*
 * Runs HttpUtil's JSON POST against a StandInServer and again after the server has stopped. Also
 * checks that an empty HTTP entity reads as empty text, and checks the HTML that WebViewUtils
 * loads into a WebView.
 */
package com.cyvelor.utils;

import android.webkit.WebView;

import com.cyvelor.R;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** HttpUtil's JSON POST against the stand-in server, and WebViewUtils' encoded HTML. */
@RunWith(RobolectricTestRunner.class)
public class WebHelpersTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void jsonPostGivesTheReplyAndAFailedConnectionItsMessage() throws Exception {
        int port;
        // Opening a server socket on port 0 and then closing it yields a free port for the test
        // server.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/phonecode/phoneCode.html";
        UrlEncodedFormEntity form = new UrlEncodedFormEntity(List.of(
                new BasicNameValuePair("phoneinfo", "{\"telphone\":\"13812345678\",\"code_num\":3}")));
        StandInServer server = new StandInServer(mFolder.getRoot(), port, new File(StandInServer.DEFAULT_GAZETTEER));
        server.start();
        try {
            JSONObject reply = HttpUtil.getRequestByJSON(RuntimeEnvironment.getApplication(), url, form);
            assertTrue(reply.getString("result").startsWith("5678-03-"));
        } finally {
            server.stop();
        }

        // With the server stopped, nothing listens on the port, so the call fails with a
        // JSONException carrying the app's network-timeout text.
        try {
            HttpUtil.getRequestByJSON(RuntimeEnvironment.getApplication(), url, form);
            fail();
        } catch (JSONException e) {
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_network_timeout), e.getMessage());
        }
    }

    @Test
    public void emptyReplyReadsAsEmptyText() throws Exception {
        assertEquals("", HttpUtil.retrieveInputStream(new StringEntity("")));
    }

    @Test
    public void blankSpaceHtmlTurnsEncodedSpacesBack() {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        WebViewUtils.localHtmlBlankSpace(webView, "<p>Old town</p>");
        // <, > and / are percent-encoded as %3C, %3E and %2F, while the space in "Old town" stays
        // a plain space.
        assertEquals("%3Cp%3EOld town%3C%2Fp%3E", shadowOf(webView).getLastLoadData().data);
    }
}
