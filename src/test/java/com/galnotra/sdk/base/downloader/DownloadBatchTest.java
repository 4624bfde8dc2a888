/*
 * Runs batches against a local range server and checks what the batch listeners see. The tests
 * cover item order and mixed file and in-memory targets, abort-on-fail flags given as append
 * arguments, and cancelling later items while the first is still running. Waits poll until a
 * condition holds, because batches run on pool threads.
 */
package com.galnotra.sdk.base.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DownloadBatchTest extends DownloaderTestBase {

    /** Records the batch's callbacks as short strings: "start 0", "ok 0", "fail 1 -2". */
    private static class BatchRecorder implements DownloadBatch.Listener {
        /**
         * Copy-on-write lists, because callbacks arrive on download threads while the test thread
         * reads them.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        final List<String> speeds = new CopyOnWriteArrayList<>();
        /**
         * Holds the tag from the latest start callback; the test compares it with the tag download
         * returned.
         */
        int tag;

        @Override
        public void onDownloadStart(int taskTag, int index, long totalSize) {
            tag = taskTag;
            events.add("start " + index);
        }

        @Override
        public void onDownloadProgress(int taskTag, int index, long totalSize, long currentBytes, double percent, String speed, String eta) {
            speeds.add(speed + " " + eta);
        }

        @Override
        public void onDownloadSuccess(int taskTag, int index, long totalSize) {
            events.add("ok " + index);
        }

        @Override
        public void onDownloadFail(int taskTag, int index, long totalSize, int errorCode, String errorMsg) {
            events.add("fail " + index + " " + errorCode);
        }
    }

    private DownloadTask task(String name, boolean toFile) {
        DownloadTask.Builder builder = new DownloadTask.Builder().setURL(server.urlOf(name));
        // Without a target file the item stays in memory, and its bytes come back through
        // getBufferAt.
        if (toFile) {
            builder.setTargetFile(new File(tmp.getRoot(), name).getPath());
        }
        return builder.build();
    }

    @Test
    public void runsItemsInOrder() throws Exception {
        byte[] first = serve("a.pak", 3000);
        byte[] second = serve("b.json", 2000);
        DownloadBatch batch = new DownloadBatch();
        batch.appendItem(task("a.pak", true));
        batch.appendItem(task("b.json", false));
        BatchRecorder recorder = new BatchRecorder();
        batch.setListener(recorder);

        int tag = manager(1024).download(batch);

        // Four events, a start and an ok for each of the two items.
        await(() -> recorder.events.size() == 4);
        assertEquals(Arrays.asList("start 0", "ok 0", "start 1", "ok 1"), recorder.events);
        assertEquals(tag, recorder.tag);
        // Matches the output of formatSpeed and formatEta, for example "1.5KB/s 00:02".
        assertTrue(recorder.speeds.toString(), recorder.speeds.stream().anyMatch(s -> s.matches("\\d+(\\.\\d)?(B|KB|MB)/s \\d\\d:\\d\\d")));
        assertArrayEquals(first, Files.readAllBytes(new File(tmp.getRoot(), "a.pak").toPath()));
        // Item 1 had no target file, so its bytes come from the batch's buffer map.
        assertArrayEquals(second, batch.getBufferAt(1));
    }

    @Test
    public void failedItemAbortsOnlyWhenAsked() throws Exception {
        serve("ok.pak", 1500);
        DownloadBatch batch = new DownloadBatch();
        // The boolean after each item is its abort-on-fail flag; item 0 fails with false, so item
        // 1 still runs.
        batch.appendItem(task("missing1", true), false);
        batch.appendItem(task("ok.pak", true));
        // Item 2 fails with true, so item 3 never starts.
        batch.appendItem(task("missing2", true), true);
        batch.appendItem(task("ok.pak", false));
        BatchRecorder recorder = new BatchRecorder();
        batch.setListener(recorder);
        long[] downloadedAtFail = {-1};
        batch.setListener2(new DownloadBatch.Listener2() {
            @Override
            public void onDownloadStart(DownloadBatch batch, int taskTag, int index, long totalSize) {
            }

            @Override
            public void onDownloadProgress(DownloadBatch batch, int taskTag, int index, long totalSize, long currentBytes, double percent, String speed, String eta) {
            }

            @Override
            public void onDownloadSuccess(DownloadBatch batch, int taskTag, int index, long totalSize) {
            }

            @Override
            public void onDownloadFail(DownloadBatch batch, int taskTag, int index, long totalDownloadedLength, int errorCode, String errorMsg) {
                downloadedAtFail[0] = totalDownloadedLength;
            }
        });

        manager(1024).download(batch);

        // bFinished shows the loop has ended, so no later event can still arrive.
        await(() -> batch.bFinished && recorder.events.size() == 4);
        assertEquals(Arrays.asList("fail 0 -2", "start 1", "ok 1", "fail 2 -2"), recorder.events);
        // The total at item 2's failure is 0 from item 0, plus 1500 from item 1, plus 0 from item
        // 2.
        assertEquals(1500, downloadedAtFail[0]);
        // Item 3 is marked failed without any start event.
        assertEquals(DownloadTask.STATE_DOWNLOAD_FAIL, batch.getItemAt(3).state);
    }

    @Test
    public void cancelFromIndexStopsLaterItems() throws Exception {
        RangeServer slow = new RangeServer(new byte[1024]);
        // Keeps item 0 running long enough to cancel while it is in progress.
        slow.delayMillis = 300;
        DownloadBatch batch = new DownloadBatch();
        for (int i = 0; i < 3; i++) {
            batch.appendItem(new DownloadTask.Builder().setURL(slow.url()).build());
        }
        BatchRecorder recorder = new BatchRecorder();
        batch.setListener(recorder);
        try {
            manager(1024).download(batch);
            await(() -> recorder.events.contains("start 0"));
            // Cancels items 1 and 2 while item 0 is still downloading.
            batch.cancelFromIndex(1);

            await(() -> recorder.events.contains("ok 0"));
            // Leaves time for a later item to start, if the cancel had not stopped it.
            Thread.sleep(500);
            await(() -> true);
            assertEquals(Arrays.asList("start 0", "ok 0"), recorder.events);
            // A single range request means no item after item 0 reached the server.
            assertEquals(1, slow.rangeStarts.size());
        } finally {
            slow.stop();
        }
    }
}
