/*
 * Starts the app's HttpServer on port 8080 and fetches a 200000-byte MP3 stored inside a zip
 * guide, then asks for an entry that does not exist. The request loop waits until the server
 * listens. The finally block asks the server to stop and connects once more so its thread can end.
 */
package com.cyvelor.utils;

import com.cyvelor.TestGuides;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HttpServerTest {

    @After
    public void tearDown() throws Exception {
        TestGuides.clear();
    }

    @Test
    public void servesTheAudioOfAZipGuideAndNotFoundForAMissingOne() throws Exception {
        byte[] audio = new byte[200000];
        for (int i = 0; i < audio.length; i++) {
            // The bytes cycle through all 256 values, so a dropped or shifted chunk breaks the
            // comparison.
            audio[i] = (byte) i;
        }
        TestGuides.zip("park", Map.of("content.xml", "<GUIDE display_value=\"Park\" guide_type=\"main\" guide_id=\"1\"/>",
                "map/kiosk.mp3", audio));

        HttpServer server = new HttpServer();
        try {
            HttpURLConnection get = null;
            // the server binds port 8080 on its own thread
            for (long end = System.currentTimeMillis() + 5000; get == null; Thread.sleep(50)) {
                try {
                    // The URL names the zip file first and then the entry path inside it.
                    get = (HttpURLConnection) new URL("http://127.0.0.1:8080/park.zip/map/kiosk.mp3").openConnection();
                    // Forces the connection, which throws IOException until the server is
                    // listening; after five seconds the error is rethrown.
                    get.getResponseCode();
                } catch (IOException e) {
                    get = null;
                    if (System.currentTimeMillis() > end) throw e;
                }
            }
            assertEquals(200, get.getResponseCode());
            assertEquals("audio/mpeg", get.getContentType().trim());
            try (InputStream in = get.getInputStream()) {
                assertArrayEquals(audio, in.readAllBytes());
            }
            get = (HttpURLConnection) new URL("http://127.0.0.1:8080/park.zip/map/none.mp3").openConnection();
            assertEquals(404, get.getResponseCode());
        } finally {
            // the server stops at its next connection
            server.requestStop();
            new Socket("127.0.0.1", 8080).close();
            // Waits at most five seconds for the server thread to finish.
            server.join(5000);
        }
    }
}
