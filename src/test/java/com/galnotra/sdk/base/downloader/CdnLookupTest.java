/*
 * Checks CDN lookup against a local file server. Each test starts the server on a given loopback
 * address and port, then asks the manager for a CDN with at most two failures. The tests cover a
 * direct answer, a check host reached through the HTTP DNS address, and a missing file.
 */
package com.galnotra.sdk.base.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stub.server.FileServer;

/**
 * The build points the CDN check at 127.0.0.1:18086 and the HTTP DNS at 127.0.0.2:18086.
 */
@RunWith(RobolectricTestRunner.class)
public class CdnLookupTest extends DownloaderTestBase {
    /**
     * Read from a system property set by the build.
     */
    private static final int CDN_PORT = Integer.getInteger("downloader.cdn.port");

    private FileServer cdn;

    @After
    public void stopCdn() {
        // Every test calls lookUp, so the server exists by the time this runs.
        cdn.stop();
    }

    private HttpDownloader.Result lookUp(String address, String name) throws Exception {
        cdn = new FileServer(served, address, CDN_PORT);
        cdn.start();
        // maxFailCount 2 is passed straight to getAvailableCdn.
        return manager(1024).getAvailableCdn(name, 2);
    }

    @Test
    public void answersUrlAndMd5ThatDownload() throws Exception {
        byte[] data = serve("patch.zip", 2000);

        HttpDownloader.Result result = lookUp("127.0.0.1", "patch.zip");

        assertTrue(result.isSuccess());
        assertEquals(md5(data), result.params.getString("md5"));
        String url = result.params.getString("url");
        assertEquals("https://127.0.0.1:" + CDN_PORT + "/files/patch.zip", url);

        // Downloading the returned url with the returned md5 proves the lookup result can be used
        // end to end.
        Recorder recorder = new Recorder();
        manager(1024).download(new DownloadTask.Builder().setURL(url).setMD5(result.params.getString("md5"))
                .setTargetFile(new File(tmp.getRoot(), "patch.zip").getPath()).setListener(recorder).build());
        assertTrue(recorder.awaitDone().success);
    }

    @Test
    public void unreachableCheckHostGoesThroughHttpDns() throws Exception {
        byte[] data = serve("patch.zip", 2000);

        HttpDownloader.Result result = lookUp("127.0.0.2", "patch.zip");

        assertTrue(result.isSuccess());
        // The returned url keeps the HTTP DNS address 127.0.0.2.
        assertEquals("https://127.0.0.2:" + CDN_PORT + "/files/patch.zip", result.params.getString("url"));
        assertEquals(md5(data), result.params.getString("md5"));
    }

    @Test
    public void errorObjectComesBackWithCodeAndMessage() throws Exception {
        HttpDownloader.Result result = lookUp("127.0.0.1", "nothing.zip");

        // The server's error code and message are passed through unchanged.
        assertEquals(404, result.errCode);
        assertEquals("no such file: nothing.zip", result.errMsg);
    }
}
