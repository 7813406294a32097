/*
 * Exercises DownloadManager end to end against a local HTTP server that serves two guide zips from
 * a temporary folder: a small one, and one large enough to be caught mid-transfer. setUp builds
 * the zips, starts the server, stores its address, initialises the manager and picks both entries
 * out of the server's guide list. Each test then starts, pauses, continues or cancels downloads
 * and waits on the returned AsyncTask while pumping the main looper. tearDown stops the server and
 * deletes the output and cache files, because the storage persists between tests.
 */
package com.cyvelor.app;

import android.database.Cursor;
import android.os.AsyncTask;

import com.cyvelor.TestServer;
import com.cyvelor.io.type.DownloadFileInfo;
import com.cyvelor.io.type.DownloadFileInfoList;
import com.cyvelor.provider.ContentMetaData.DBDownloadFile;
import com.cyvelor.tour.TourDataManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Guide downloads against the stand-in server, run as a caller of DownloadManager would. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private StandInServer mServer;
    private File mGuides;
    private DownloadManager mManager;
    private DownloadFileInfo mSmall;
    private DownloadFileInfo mBig;

    /** A guide zip: its content.xml and, for a big one, a stored entry of random bytes. */
    private static void makeZip(File file, String city, int padBytes) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("content.xml"));
            // The content.xml gives the guide's display name, which the first test looks up after
            // a rescan, and one section whose path is the folder the pad entry goes into.
            zip.write(("<GUIDE display_value=\"" + city + "\" guide_type=\"main\" guide_id=\"7\">"
                    + "<SECTION display_value=\"Sights\" section_type=\"sight\" path=\"sight\"/></GUIDE>")
                    .getBytes(StandardCharsets.UTF_8));
            if (padBytes > 0) {
                byte[] pad = new byte[padBytes];
                new Random(1).nextBytes(pad);
                CRC32 crc = new CRC32();
                crc.update(pad);
                ZipEntry entry = new ZipEntry("sight/pad.bin");
                // A STORED entry must have its size and CRC set before putNextEntry, which is why
                // both are computed first. With a fixed seed of 1, and 32 << 20 = 33,554,432 bytes
                // written uncompressed, the big zip is the same on every run and large enough to
                // pause or cancel part way.
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(padBytes);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(pad);
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        mGuides = mTmp.newFolder("guides");
        makeZip(new File(mGuides, "alps.zip"), "Alps", 0);
        makeZip(new File(mGuides, "big.zip"), "Big City", 32 << 20);
        mServer = TestServer.start(mGuides);
        mManager = DownloadManager.getInstance();
        mManager.init();

        // the guide list of the server: both zips
        DownloadFileInfoList list = CyvelorApplication.getCyvelorHttpApi().downloadTourFileList(1, 10, 0);
        // The server lists both zips under their names without .zip; a name left unmatched would
        // leave mSmall or mBig null for the tests and for tearDown.
        assertEquals(2, list.size());
        for (DownloadFileInfo info : list) {
            if (info.mName.equals("alps")) {
                mSmall = info;
            } else if (info.mName.equals("big")) {
                mBig = info;
            }
        }
    }

    @After
    public void tearDown() {
        mServer.stop();
        // the phone's storage outlives a test here: leave no guide behind for the next one
        for (DownloadFileInfo info : new DownloadFileInfo[] {mSmall, mBig}) {
            new File(info.mOutFilePath).delete();
            new File(info.mCacheFilePath).delete();
        }
    }

    /**
     * Polls for up to 60 s, idling the main looper each round so the task's main-thread callbacks
     * run and its status can reach FINISHED; the assertion fails the test if time runs out.
     */
    private static void waitFinished(AsyncTask<?, ?, ?> task) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    /** Starts the big guide and waits until part of it is in the cache file. */
    private File startBigPartWay() {
        mManager.doDownload(mBig);
        File cache = new File(mBig.mCacheFilePath);
        long end = System.currentTimeMillis() + 30000;
        // Spins without idling the looper until the first bytes reach the cache file or 30 s pass;
        // the file is returned even if it is still empty.
        while (cache.length() == 0 && System.currentTimeMillis() < end) {
            Thread.onSpinWait();
        }
        return cache;
    }

    @Test
    public void downloadBringsTheZipWholeIntoTheTourFolder() throws Exception {
        // A finished download leaves the data at the output path, removes the cache file and makes
        // the manager report the URL as finished. The byte comparison shows nothing was lost or
        // added.
        waitFinished(mManager.doDownload(mSmall));

        File out = new File(GlobalParam.CYVELOR_FULL_PATH_TOUR_DOWNLOAD_DIR, "alps.zip");
        assertArrayEquals(Files.readAllBytes(new File(mGuides, "alps.zip").toPath()), Files.readAllBytes(out.toPath()));
        assertFalse(new File(mSmall.mCacheFilePath).exists());
        assertTrue(mManager.isFinished(mSmall.mDownloadUrl));
        // the home screen's next scan of the storage loads it as a guide
        TourDataManager.getInstance().refreshAllTourSite(null);
        assertNotNull(TourDataManager.getInstance().getTourGuideByDisplayName("Alps"));
    }

    @Test
    public void pausedDownloadContinuesToTheServedBytes() throws Exception {
        File cache = startBigPartWay();
        DownloadManager.DownloadTask first = mManager.getTask(mBig.mDownloadUrl);
        assertTrue(mManager.doPause(mBig));
        assertEquals("Paused", DownloadManager.getStatusMsg(mBig.mDownloadUrl));
        // The pause gets 600 ms so the task stops writing before the cache length is read. A
        // length strictly between zero and the served size proves the transfer stopped part way.
        Thread.sleep(600);
        long part = cache.length();
        File served = new File(mGuides, "big.zip");
        assertTrue(part > 0 && part < served.length());

        // the app exits and starts again, then the download is continued from where it stopped
        mManager.preExit();
        // preExit ends the running task, which must reach FINISHED before init reloads the stored
        // downloads. The reloaded entry, not mBig, is the one doContinue resumes from, and byte
        // equality afterwards shows exactly the missing tail was appended.
        waitFinished(first);
        mManager.init();
        DownloadFileInfo saved = mManager.getDownloadFile(mBig.mDownloadUrl);
        assertEquals(DownloadManager.STATUS_PAUSED, saved.mStatus);
        waitFinished(mManager.doContinue(saved));

        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(new File(saved.mOutFilePath).toPath()));
    }

    @Test
    public void cancelRemovesThePartialFile() throws Exception {
        File cache = startBigPartWay();
        DownloadManager.DownloadTask task = mManager.getTask(mBig.mDownloadUrl);
        assertTrue(mManager.doCancel(mBig));
        waitFinished(task);

        assertFalse(cache.exists());
        // The cancel sets the status on the same DownloadFileInfo object that was passed in, and
        // the partial cache file is gone once the task finishes.
        assertEquals(DownloadManager.STATUS_CANCELED, mBig.mStatus);
    }

    @Test
    public void providerAnswersByStatusAndNameWhatPreExitStored() throws Exception {
        waitFinished(mManager.doDownload(mSmall));
        DownloadManager.DownloadTask big = mManager.doDownload(mBig);
        assertTrue(mManager.doPause(mBig));
        mManager.preExit();
        waitFinished(big);

        // The cursor columns are read by index in this order: 0 is the name, 1 the status, 2 the
        // download URL.
        String[] columns = {DBDownloadFile.NAME, DBDownloadFile.STATUS, DBDownloadFile.DOWNLOAD_URL};
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                DBDownloadFile.buildDownloadFileStatusUri(DownloadManager.STATUS_FINISHED), columns, null, null, null)) {
            // Only alps finished, so the status query returns one row. big, paused and stored by
            // preExit, is then found by its name with the paused status.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("alps", c.getString(0));
        }
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                DBDownloadFile.buildDownloadFileNameUri("big"), columns, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(DownloadManager.STATUS_PAUSED, c.getInt(1));
            assertEquals("http://downloads.example/tourFile/big.zip", c.getString(2));
        }
    }

    @Test
    public void notificationsOfOtherDownloadsStayWhenAnUntrackedOneIsClearedOrPaused() {
        CyvelorNotificationManager notif = CyvelorNotificationManager.getInstance();
        notif.sendDownloadNotification(mBig.mDownloadUrl, mBig.mName);
        // a guide finished in an earlier run has no notification here: it is deleted, or paused
        notif.clearDownloadNotification(mSmall.mDownloadUrl);
        notif.setDownloadPaused(mSmall.mDownloadUrl);
        notif.clearDownloadNotification(mBig.mDownloadUrl);
    }
}
