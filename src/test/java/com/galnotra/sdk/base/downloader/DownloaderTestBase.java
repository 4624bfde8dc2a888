/*
 * Sets up each downloader test. Before each test it takes the Robolectric application as the
 * context, marks Wi-Fi as the active connected network, and starts a FileServer on a free loopback
 * port that serves a fresh temp folder; the server is stopped after the test. Tests drop files
 * into that folder with serve, build managers with manager, and poll with await, which drains the
 * main looper on every pass so callbacks posted there run.
 */
package com.galnotra.sdk.base.downloader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import stub.server.FileServer;

/** Shared parts of the downloader tests: the stand-in server, a Wi-Fi network, waiting. */
abstract class DownloaderTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File served;
    FileServer server;
    Context context;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        served = tmp.newFolder("served");
        // Port 0 lets the system pick a free port; tests get URLs through server.urlOf.
        server = new FileServer(served, "127.0.0.1", 0);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Replaces the shadow's active network with a connected one of the given type; tests call it
     * mid-test to switch to mobile.
     */
    void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    DownloadManager manager(int maxBlockSize) {
        DownloadManager.Config config = new DownloadManager.Config();
        config.maxBlockSize = maxBlockSize;
        // One block retry and no length retries keep the failure tests short.
        config.maxBlockRetryCount = 1;
        config.lengthRetryCount = 0;
        return new DownloadManager(context, config);
    }

    byte[] serve(String name, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeding Random with the size makes the content repeatable: the same size always yields
        // the same bytes.
        new Random(size).nextBytes(data);
        Files.write(new File(served, name).toPath(), data);
        return data;
    }

    static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Two lowercase hex digits per byte give the 32-character form that tasks receive through
        // setMD5.
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Allows 20 seconds; each pass idles the main looper, then sleeps 10 ms before checking
        // again.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Records what a task reports; done after success or failure. */
    static class Recorder implements DownloadTask.Listener {
        final List<Double> progress = new ArrayList<>();
        /**
         * -1 means onDownloadStart has not been called.
         */
        double startPercent = -1;
        /**
         * done is volatile and is set last in both callbacks, so a poller that sees it true also
         * sees success, errCode and extra as they were written.
         */
        volatile boolean done;
        boolean success;
        int errCode;
        Bundle extra;

        @Override
        public void onDownloadStart(String downloadUrl, String targetPath, long totalSize, double percentProgress) {
            startPercent = percentProgress;
        }

        @Override
        public void onDownloadProgress(String downUrl, String targetPath, long totalSize, double percentProgress, double speed) {
            progress.add(percentProgress);
        }

        @Override
        public void onDownloadFail(String downUrl, String targetPath, long totalSize, double percentProgress, int errCode, String errMsg) {
            this.errCode = errCode;
            done = true;
        }

        @Override
        public void onDownloadSuccess(String downUrl, String targetPath, long totalSize, Bundle extra) {
            this.extra = extra;
            success = true;
            done = true;
        }

        /**
         * Returns this so that callers can chain the wait straight into a field check.
         */
        Recorder awaitDone() throws InterruptedException {
            await(() -> done);
            return this;
        }
    }
}
