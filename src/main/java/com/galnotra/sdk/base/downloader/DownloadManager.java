/*
 * Runs download tasks on a cached thread pool and keeps a running list so a repeated task joins
 * the running one instead of starting again. For each task, runTask queries the remote length,
 * lets the task split itself into blocks, and then starts threadCount workers. Each worker keeps
 * taking the next block from the task until none is left, fetches it by byte range and passes it
 * to the task's writer. A batch runs its items one at a time on a single pool thread, routing each
 * item's callbacks through BatchItemListener.
 */
package com.galnotra.sdk.base.downloader;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs download tasks: queries the file length, then several worker threads fetch the task's
 * blocks by range and hand them to its writer. Batches run their items one after another.
 */
public class DownloadManager {
    private static final String TAG = "DownloadManager";

    public static final class Config {
        /**
         * 1024 * 1024, that is 1 MiB, given to the task through applyManagerConfig.
         */
        public int maxBlockSize = 1024 * 1024;
        public int maxBlockRetryCount = 3;
        /**
         * Bytes per second; 0 turns the speed check off.
         */
        public double minDownloadSpeed = 0;
        /**
         * Number of workers started per task; they share one task and take blocks from it
         * concurrently.
         */
        public int threadCount = 3;
        public int connectTimeout = 15000;
        public int readTimeout = 15000;
        /**
         * Passed as the retry count of every length query, for tasks and for querySize alike.
         */
        public int lengthRetryCount = 2;
    }

    private final Config mConfig;
    private final HttpDownloader mDownloader;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    /**
     * Guarded by its own monitor; a task is removed in runTask's finally, whether it ended in
     * success, failure or an exception.
     */
    private final List<DownloadTask> mRunningTasks = new ArrayList<>();
    /**
     * Starts at 0, so the first batch gets tag 1.
     */
    private final AtomicInteger mBatchTag = new AtomicInteger();

    public DownloadManager(Context context, Config config) {
        mConfig = config;
        mDownloader = new HttpDownloaderImpl(config.connectTimeout, config.readTimeout);
        mDownloader.init(context);
    }

    /**
     * A task that is the same as a running one starts no second download: the running task takes
     * its listeners.
     */
    public void download(final DownloadTask task) {
        // The check and the add happen under one lock, so two concurrent calls for the same task
        // cannot both start it.
        synchronized (mRunningTasks) {
            for (DownloadTask running : mRunningTasks) {
                if (running.isSameTask(task)) {
                    // The duplicate task is never run itself; only its listeners move onto the
                    // running task and replace the ones it had.
                    running.setListener(task.getListener());
                    running.setListener2(task.getListener2());
                    return;
                }
            }
            // Added before the task is handed to the executor, so a duplicate that arrives while
            // it is queued is caught too.
            mRunningTasks.add(task);
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                runTask(task);
            }
        });
    }

    /**
     * Starts the batch's items one after another and returns the tag its listeners receive.
     */
    public int download(final DownloadBatch batch) {
        final int tag = mBatchTag.incrementAndGet();
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // bFinished is read before each item, so the loop stops as soon as it becomes
                // true.
                for (int i = 0; i < batch.getItemCount() && !batch.bFinished; i++) {
                    DownloadTask task = batch.getItemAt(i);
                    // Replaces any listener2 the item had, so the batch sees every item's start,
                    // progress and result.
                    task.setListener2(new BatchItemListener(batch, tag, i));
                    runTask(task);
                    // runTask returns only after all its workers have finished, so the state read
                    // here is the item's outcome.
                    if (task.state == DownloadTask.STATE_DOWNLOAD_FAIL && batch.shouldItemAbortAfterFailAt(i)) {
                        batch.cancelFromIndex(i + 1);
                    }
                }
                // Also set when every item ran, which tells callers the batch has ended.
                batch.bFinished = true;
            }
        });
        return tag;
    }

    /**
     * Answers on the main looper.
     */
    public void querySize(final URL url, final DownloadTask.Config config, final DownloadTask.QuerySizeListener listener) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final HttpDownloader.Result result = mDownloader.getRemoteFileLength(url, mConfig.lengthRetryCount, config);
                // The network call runs on the pool, while the listener is always called on the
                // main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (result.isSuccess()) {
                            listener.onQuerySuccess(result.params.getLong("length"));
                        } else {
                            listener.onQueryFail(result.errCode, result.errMsg);
                        }
                    }
                });
            }
        });
    }

    /**
     * Blocks the caller; on success params holds "url" and "md5".
     */
    public HttpDownloader.Result getAvailableCdn(String fileName, int maxFailCount) {
        return mDownloader.getAvailableCdn(fileName, maxFailCount);
    }

    private void runTask(final DownloadTask task) {
        try {
            // Uses the task's own config for the request, but the manager's retry count.
            HttpDownloader.Result result = mDownloader.getRemoteFileLength(task.getUrl(), mConfig.lengthRetryCount, task.config);
            if (!result.isSuccess()) {
                task.onDownloadFail(BufferWriter.error(result.errCode, result.errMsg));
                return;
            }
            // Applied before setInitInfo, so the task splits itself using the manager's block size
            // and retry settings.
            task.applyManagerConfig(mConfig);
            // false ends the task here; the finally still takes it off the running list.
            if (!task.setInitInfo(result.params.getLong("length"))) {
                return;
            }

            List<Future<?>> workers = new ArrayList<>();
            // Workers go to the same cached pool that runs runTask; a cached pool adds threads as
            // needed, so this thread blocking on them cannot starve them.
            for (int i = 0; i < mConfig.threadCount; i++) {
                workers.add(mExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        downloadBlocks(task);
                    }
                }));
            }
            // Waits for every worker; an ExecutionException from one skips waiting on the rest.
            for (Future<?> worker : workers) {
                worker.get();
            }
        } catch (InterruptedException | ExecutionException e) {
            // Only logged; the finally below still removes the task, so the same task can be
            // downloaded again later.
            Logger.re(TAG, "download of " + task.getUrl() + " stopped: " + e);
        } finally {
            synchronized (mRunningTasks) {
                mRunningTasks.remove(task);
            }
        }
    }

    private void downloadBlocks(DownloadTask task) {
        DownloadTask.Block block;
        while ((block = task.getNextValidBlock()) != null) {
            final DownloadTask.Block current = block;
            long start = block.getRangeStart();
            // Range ends are inclusive, so start 0 and end 1023 give 1024 bytes.
            int length = (int) (block.getRangeEnd() - start + 1);
            byte[] buffer = new byte[length];
            // Reset because a block can be handed out again after a failed attempt.
            current.downloadedLength = 0;
            HttpDownloader.Result result = mDownloader.downloadRemoteToBuffer(task.getUrl(), start, block.getRangeEnd(), buffer, task.config,
                    new HttpDownloader.BufferDownloadCallback() {
                        @Override
                        public void onWritingToBuffer(int from, int to) {
                            // to counts the bytes filled so far, since filling starts at index 0
                            // of this block's buffer.
                            current.downloadedLength = to;
                        }
                    });
            // The block's bytes are written only when the task accepts the attempt and the request
            // succeeded; updateBlockFlag then learns whether the write held.
            if (task.finishDownloadBlock(block, result) && result.isSuccess()) {
                task.updateBlockFlag(block, task.getWriter().write(start, buffer, length));
            }
        }
    }

    static String formatSpeed(double bytesPerSecond) {
        if (!Double.isFinite(bytesPerSecond) || bytesPerSecond < 0) {
            return "--";
        } else if (bytesPerSecond >= 1024 * 1024) {
            return String.format(Locale.US, "%.1fMB/s", bytesPerSecond / (1024 * 1024));
        } else if (bytesPerSecond >= 1024) {
            return String.format(Locale.US, "%.1fKB/s", bytesPerSecond / 1024);
        }
        return String.format(Locale.US, "%.0fB/s", bytesPerSecond);
    }

    static String formatEta(long remainingBytes, double bytesPerSecond) {
        if (!Double.isFinite(bytesPerSecond) || bytesPerSecond <= 0) {
            return "--:--";
        }
        // Rounded up, so 3000 bytes left at 1000 B/s give "00:03" and 150 s gives "02:30"; minutes
        // are not split into hours, so 3600 s gives "60:00".
        long seconds = (long) Math.ceil(remainingBytes / bytesPerSecond);
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Turns one item's task callbacks into the batch's callbacks.
     */
    private static final class BatchItemListener implements DownloadTask.Listener2 {
        private final DownloadBatch batch;
        private final int tag;
        private final int index;

        BatchItemListener(DownloadBatch batch, int tag, int index) {
            this.batch = batch;
            this.tag = tag;
            this.index = index;
        }

        @Override
        public void onDownloadStart(DownloadTask task, String downUrl, String targetPath, long totalSize, double percentProgress) {
            if (batch.mListener != null) {
                batch.mListener.onDownloadStart(tag, index, totalSize);
            }
            if (batch.mListener2 != null) {
                batch.mListener2.onDownloadStart(batch, tag, index, totalSize);
            }
        }

        @Override
        public void onDownloadProgress(DownloadTask task, String downUrl, String targetPath, long totalSize, double percentProgress, double speedPerSecond) {
            // percentProgress is a fraction: 0.25 of 4000 gives 1000 bytes done, and the ETA is
            // based on the 3000 left.
            long currentBytes = (long) (percentProgress * totalSize);
            String speed = formatSpeed(speedPerSecond);
            String eta = formatEta(totalSize - currentBytes, speedPerSecond);
            if (batch.mListener != null) {
                batch.mListener.onDownloadProgress(tag, index, totalSize, currentBytes, percentProgress, speed, eta);
            }
            if (batch.mListener2 != null) {
                batch.mListener2.onDownloadProgress(batch, tag, index, totalSize, currentBytes, percentProgress, speed, eta);
            }
        }

        @Override
        public void onDownloadFail(DownloadTask task, String downUrl, String targetPath, long totalSize, double percentProgress, int errCode, String errMsg) {
            // Adds the failed item's partial bytes to the batch total before both listeners are
            // called.
            batch.mDownloadedLength += (long) (percentProgress * totalSize);
            if (batch.mListener != null) {
                batch.mListener.onDownloadFail(tag, index, totalSize, errCode, errMsg);
            }
            if (batch.mListener2 != null) {
                // Listener2 gets the running batch total, while Listener gets only this item's
                // size.
                batch.mListener2.onDownloadFail(batch, tag, index, batch.mDownloadedLength, errCode, errMsg);
            }
        }

        @Override
        public void onDownloadSuccess(DownloadTask task, String downUrl, String targetPath, long totalSize, Bundle extra) {
            batch.mDownloadedLength += totalSize;
            // File items carry no extra, so only in-memory items leave a buffer in mBufferMap
            // under their index.
            if (extra != null) {
                batch.mBufferMap.put(index, extra.getByteArray(ByteOutputWriter.EXTRA_BUFFER));
            }
            if (batch.mListener != null) {
                batch.mListener.onDownloadSuccess(tag, index, totalSize);
            }
            if (batch.mListener2 != null) {
                batch.mListener2.onDownloadSuccess(batch, tag, index, totalSize);
            }
        }
    }
}
