/*
 * Exercises DownloadManager end to end against local HTTP servers: the base class's file server
 * for whole-file cases, and RangeServer where a test needs ranged GETs to fail, stall, shorten or
 * ignore the range. Each test builds a task, hands it to download, and blocks on a Recorder until
 * the listener reports success or failure. It then checks the callbacks, the bytes on disk and the
 * side files with the tmp and cfg suffixes. Managers come from manager(blockSize) or from a
 * hand-built Config when a test needs retries, threads or speed limits set differently.
 */
package com.galnotra.sdk.base.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest extends DownloaderTestBase {

    /**
     * Builds a task that writes to a file, with the Recorder as its listener so the Recorder's
     * fields reflect only this task; tests pass a null md5 where they don't check the content.
     */
    private DownloadTask fileTask(String url, File target, String md5, Recorder recorder) {
        return new DownloadTask.Builder().setURL(url).setTargetFile(target.getPath()).setMD5(md5).setListener(recorder).build();
    }

    @Test
    public void downloadsFileInBlocksToTarget() throws Exception {
        // With blocks capped at 1024 bytes, 5000 bytes need at least five blocks and the last one
        // is partial (904 bytes), so the byte comparison below only passes if that short block
        // also lands at the right offset.
        byte[] data = serve("game.pak", 5000);
        File target = new File(tmp.getRoot(), "out/game.pak");
        Recorder recorder = new Recorder();

        manager(1024).download(fileTask(server.urlOf("game.pak"), target, md5(data), recorder));

        assertTrue(recorder.awaitDone().success);
        // A fresh download starts at 0, unlike the resume test below, which starts at 0.5.
        assertEquals(0.0, recorder.startPercent, 0);
        assertFalse(recorder.progress.isEmpty());
        assertEquals(1.0, recorder.progress.get(recorder.progress.size() - 1), 1e-9);
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        // After success neither side file may remain next to the target.
        assertFalse(new File(target.getPath() + DownloadTask.POST_FIX_TMP).exists());
        assertFalse(new File(target.getPath() + DownloadTask.POST_FIX_CFG).exists());
    }

    @Test
    public void resumesFromTmpAndCfgAfterFailure() throws Exception {
        // serve is called only for its seeded random bytes; the file it writes is never fetched,
        // because flaky serves the same array itself.
        byte[] data = serve("unused", 4096);
        RangeServer flaky = new RangeServer(data);
        File target = new File(tmp.getRoot(), "resume.bin");
        DownloadManager.Config config = new DownloadManager.Config();
        config.maxBlockSize = 1024;
        config.threadCount = 1;
        // One thread and no block retries make the first run stop at the first 503, at offset
        // 2048, with the blocks at 0 and 1024 already saved.
        config.maxBlockRetryCount = 0;
        DownloadManager manager = new DownloadManager(context, config);
        try {
            // Every ranged GET starting at 2048 or later now gets a 503.
            flaky.failFrom = 2048;
            Recorder first = new Recorder();
            manager.download(fileTask(flaky.url(), target, md5(data), first));
            assertFalse(first.awaitDone().success);
            assertTrue(new File(target.getPath() + DownloadTask.POST_FIX_CFG).exists());

            // Lifting the failure point and clearing the record lets the second run show exactly
            // which ranges it requested.
            flaky.failFrom = Long.MAX_VALUE;
            flaky.rangeStarts.clear();
            Recorder second = new Recorder();
            manager.download(fileTask(flaky.url(), target, md5(data), second));

            assertTrue(second.awaitDone().success);
            // 2048 of 4096 bytes are already present, so the resumed task starts at 0.5 and asks
            // only for the two missing blocks.
            assertEquals(0.5, second.startPercent, 1e-9);
            assertEquals(Arrays.asList(2048L, 3072L), flaky.rangeStarts);
            assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        } finally {
            flaky.stop();
        }
    }

    @Test
    public void inMemoryDownloadReturnsBytes() throws Exception {
        byte[] data = serve("table.json", 3000);
        Recorder recorder = new Recorder();

        // No target file is set, so the bytes come back in the success Bundle under
        // ByteOutputWriter.EXTRA_BUFFER.
        manager(1024).download(new DownloadTask.Builder().setURL(server.urlOf("table.json")).setMD5(md5(data)).setListener(recorder).build());

        assertTrue(recorder.awaitDone().success);
        assertArrayEquals(data, recorder.extra.getByteArray(ByteOutputWriter.EXTRA_BUFFER));
    }

    @Test
    public void querySizeAnswersSizeOrError() throws Exception {
        serve("sized.bin", 1234);
        DownloadManager manager = manager(1024);
        // Slot 0 takes the size and slot 1 the error code; both start at 0, so the wait ends only
        // once each query has answered with a nonzero value (1234 and -2 here).
        long[] answers = {0, 0};
        DownloadTask.QuerySizeListener listener = new DownloadTask.QuerySizeListener() {
            @Override
            public void onQuerySuccess(long size) {
                answers[0] = size;
            }

            @Override
            public void onQueryFail(int errCode, String errMsg) {
                answers[1] = errCode;
            }
        };

        manager.querySize(new URL(server.urlOf("sized.bin")), null, listener);
        manager.querySize(new URL(server.urlOf("missing.bin")), null, listener);

        // await also idles the main looper, so callbacks posted there get delivered while the test
        // polls.
        await(() -> answers[0] != 0 && answers[1] != 0);
        assertEquals(1234, answers[0]);
        assertEquals(-2, answers[1]);
    }

    @Test
    public void failuresReportTheirCodes() throws Exception {
        serve("game.pak", 2500);
        DownloadManager manager = manager(1024);

        File target = new File(tmp.getRoot(), "bad-md5.pak");
        Recorder wrongMd5 = new Recorder();
        // A wrong checksum fails with ERR_MD5_MISMATCH and leaves neither the target nor its tmp
        // file behind.
        manager.download(fileTask(server.urlOf("game.pak"), target, "0123456789abcdef0123456789abcdef", wrongMd5));
        assertEquals(BufferWriter.ERR_MD5_MISMATCH, wrongMd5.awaitDone().errCode);
        assertFalse(target.exists());
        assertFalse(new File(target.getPath() + DownloadTask.POST_FIX_TMP).exists());

        Recorder missing = new Recorder();
        manager.download(fileTask(server.urlOf("missing.pak"), new File(tmp.getRoot(), "missing.pak"), null, missing));
        // A file the server lacks fails with -2, the same code querySize reports for a missing
        // file.
        assertEquals(-2, missing.awaitDone().errCode);

        // With the active network switched to mobile and no mobile allowance in the task, the
        // download is expected to fail with code 22.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        Recorder mobile = new Recorder();
        manager.download(fileTask(server.urlOf("game.pak"), new File(tmp.getRoot(), "mobile.pak"), null, mobile));
        assertEquals(22, mobile.awaitDone().errCode);

        Recorder allowed = new Recorder();
        // The same mobile network, but with setAllowUseMobile(true) in the task config, lets the
        // download through.
        manager.download(new DownloadTask.Builder().setURL(server.urlOf("game.pak")).setTargetFile(new File(tmp.getRoot(), "allowed.pak").getPath())
                .applyConfig(new DownloadTask.Config().setAllowUseMobile(true)).setListener(allowed).build());
        assertTrue(allowed.awaitDone().success);
    }

    @Test
    public void existingTargetCountsAsSuccess() throws Exception {
        serve("game.pak", 2500);
        // The target already exists with 3 bytes: the task reports success and leaves those bytes
        // in place, even though the server holds 2500.
        File target = tmp.newFile("present.pak");
        Files.write(target.toPath(), new byte[]{1, 2, 3});
        Recorder recorder = new Recorder();

        manager(1024).download(fileTask(server.urlOf("game.pak"), target, null, recorder));

        assertTrue(recorder.awaitDone().success);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(target.toPath()));
    }

    /**
     * Runs one download into range.bin and stops the given server in every case, even when
     * awaitDone times out.
     */
    private Recorder downloadFrom(RangeServer server, DownloadManager.Config config) throws Exception {
        try {
            Recorder recorder = new Recorder();
            new DownloadManager(context, config).download(fileTask(server.url(), new File(tmp.getRoot(), "range.bin"), null, recorder));
            return recorder.awaitDone();
        } finally {
            server.stop();
        }
    }

    @Test
    public void blockFailsPastRetryCount() throws Exception {
        // failFrom 0 makes every ranged GET a 503. 2048 bytes fit in one 4096-byte block, so the
        // three recorded requests are one first try plus two retries of the same block.
        RangeServer flaky = new RangeServer(new byte[2048]);
        flaky.failFrom = 0;
        DownloadManager.Config config = new DownloadManager.Config();
        config.maxBlockSize = 4096;
        config.maxBlockRetryCount = 2;

        assertEquals(-2, downloadFrom(flaky, config).errCode);
        assertEquals(3, flaky.rangeStarts.size());
    }

    @Test
    public void answersThatMissTheRangeFailTheBlock() throws Exception {
        DownloadManager.Config config = new DownloadManager.Config();
        config.maxBlockSize = 1024;
        RangeServer whole = new RangeServer(new byte[2048]);
        // The first server answers with the whole body and status 200; the second sends 100 bytes
        // fewer than asked with 206. Either one must fail the block.
        whole.ignoreRange = true;
        assertFalse(downloadFrom(whole, config).success);

        RangeServer cut = new RangeServer(new byte[2048]);
        cut.shortBy = 100;
        assertFalse(downloadFrom(cut, config).success);
    }

    @Test
    public void tooSlowDownloadFails() throws Exception {
        RangeServer slow = new RangeServer(new byte[2048]);
        // No bytes arrive for 8 seconds while at least 1 unit of speed is required, so the
        // download fails with -2.
        slow.delayMillis = 8000;
        DownloadManager.Config config = new DownloadManager.Config();
        config.minDownloadSpeed = 1;

        assertEquals(-2, downloadFrom(slow, config).errCode);
    }

    @Test
    public void sameTaskTwiceDownloadsOnceForTheNewListener() throws Exception {
        RangeServer server = new RangeServer(new byte[2048]);
        // The 500 ms delay keeps the first task in flight while the same URL and target are
        // submitted again.
        server.delayMillis = 500;
        File target = new File(tmp.getRoot(), "twice.bin");
        DownloadManager manager = manager(1024);
        try {
            Recorder first = new Recorder();
            Recorder second = new Recorder();
            manager.download(fileTask(server.url(), target, null, first));
            manager.download(fileTask(server.url(), target, null, second));

            assertTrue(second.awaitDone().success);
            // The first listener has not finished when the second succeeds, and two ranges for
            // 2048 bytes in 1024-byte blocks mean the file was fetched once.
            assertFalse(first.done);
            assertEquals(2, server.rangeStarts.size());
        } finally {
            server.stop();
        }
    }
}
