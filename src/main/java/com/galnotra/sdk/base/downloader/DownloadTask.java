/*
 * Splits one URL download into fixed-size numbered blocks, hands them out to download workers,
 * records which blocks have been written and reports progress, speed and the final result to
 * listeners on a Looper. A Builder creates the task and picks its BufferWriter, which does the
 * file or memory work. Callers apply the manager limits first, then call setInitInfo, which
 * computes the block count and runs onDownloadStart. Workers then loop through getNextValidBlock,
 * finishDownloadBlock and updateBlockFlag until a terminal state is reached. mBlockLock guards the
 * block queue and the state changes, and workingIndexSetLock is taken inside it for the set of
 * outstanding indices.
 */
package com.galnotra.sdk.base.downloader;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 表示一个下载任务
 */
public class DownloadTask {
    static final String POST_FIX_TMP = ".tmp";
    static final String POST_FIX_CFG = ".cfg";

    private static final String TAG="DownloadTask";
    /**
     * Guards blockQueue, state changes and progress fields. Being reentrant, it lets
     * onDownloadFail and onDownloadSuccess take it again when updateBlockFlag or onDownloadStart
     * call them while already holding it.
     */
    private final Lock mBlockLock = new ReentrantLock();

    //
    // 以下是任务的参数和配置属性
    //
    /**
     * 任务的URL
     */
    private URL url;

    /**
     * 任务唯一标识
     */
    private String identifier;

    /**
     * 回调监听器
     */
    private volatile Listener listener;
    /**
     * Same events as listener, with the task passed in as well. Both are volatile because posted
     * runnables read them on the callback looper's thread and clear them there.
     */
    private volatile Listener2 listener2;

    /**
     * 回调执行器
     */
    private Looper callbackLooper;

    /**
     * 写入器
     */
    private BufferWriter writer;

    /**
     * 这个任务执行的一些限制条件，会从DownloadManager.Config来
     */
    private int maxBlockSize;
    /**
     * A block whose attempts exceed this fails the whole task; with 3, the fourth failed attempt
     * of one block ends the download.
     */
    private int maxDownloadRetryCount;
    /**
     * When positive, onDownloadStart starts a SpeedInspector that compares per-second samples
     * against this value.
     */
    private double minDownloadSpeed;

    //
    // 下面这些字段是任务的状态数据
    //
    private Queue<Block> blockQueue = new LinkedBlockingQueue<>();
    /**
     * Indices handed out but not yet written, including failed blocks waiting for a retry; the
     * size estimates subtract these as missing.
     */
    private Set<Long> workingIndexSet= new HashSet<>();
    private final Lock workingIndexSetLock = new ReentrantLock();
    private long totalLength=0;

    /**
     * Highest index written so far, -1 when none; lower indices can still be missing while they
     * sit in workingIndexSet.
     */
    private long maxDownloadedIndex=-1;
    private long totalBlockCount=0;

    private long writeConfigInterval = 0;  // 写配置的次数，下载完后顺便知道写过多少次配置文件
    private double lastNotifiedPercent=0;
    private long lastNotifiedDownloadSize=0;
    /**
     * Baseline for the speed reported with each progress callback.
     */
    private long lastNotifiedTimeStamp = System.currentTimeMillis();

    Config config = new Config();

    /**
     * 任务状态
     */
    static final int STATE_NEW=0;
    static final int STATE_DOWNLOADING=1;
    static final int STATE_DOWNLOAD_SUCCESS =2;
    static final int STATE_DOWNLOAD_FAIL =3;

    /**
     * Volatile so the quick checks can read it without the lock; changes happen under mBlockLock,
     * from NEW to DOWNLOADING and then to success or failure, or from NEW straight to a terminal
     * state.
     */
    volatile int state = STATE_NEW;

    private SpeedInspector speedInspector;


    //constructor
    private DownloadTask(){}

    /**
     * Builder always sets a looper, so the main-looper fallback only matters if the field is null.
     */
    private Looper getCallbackLooper(){
        if (callbackLooper != null) {
            return callbackLooper;
        } else {
            return Looper.getMainLooper();
        }
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * Must run before setInitInfo, which divides by maxBlockSize; a null config leaves all three
     * limits at zero.
     */
    void applyManagerConfig(DownloadManager.Config managerConfig) {
        if (managerConfig != null) {
            this.maxBlockSize = managerConfig.maxBlockSize;
            this.maxDownloadRetryCount = managerConfig.maxBlockRetryCount;
            this.minDownloadSpeed = managerConfig.minDownloadSpeed;
        }
    }


    //
    //以下代码为了构建下载任务而可用的一些方法
    //

    boolean setInitInfo(long totalLength){
        // Example: length 2500 with maxBlockSize 1000 gives ceil(2.5) = 3 blocks.
        if (totalLength > 0) {
            this.totalLength = totalLength;
            this.totalBlockCount = (long) Math.ceil(totalLength * 1.0 / maxBlockSize);
        }

        // If totalLength is not positive, totalLength and totalBlockCount stay 0, so
        // getNextValidBlock never creates a block.
        return onDownloadStart();
    }
    void setState(int state){
        mBlockLock.lock();
        try {
            this.state = state;
        } finally {
            mBlockLock.unlock();
        }
    }

    /**
     * Tasks match when the URLs are equal and the writer reports the same target.
     */
    boolean isSameTask(DownloadTask oTask) {
        if (oTask != null && oTask.url != null && oTask.writer != null) {
            return oTask.url.equals(url) && oTask.writer.isSameWriter(writer);
        }

        return false;
    }

    /**
     * 获取下一个待下载的分段，没有排队的分段时新生成一个
     */
    Block getNextValidBlock() {
        mBlockLock.lock();
        try {
            // Returning null once the task has ended tells workers there is nothing more to fetch.
            if (state != STATE_DOWNLOADING) return null;

            // 检查排队的分段
            Block targetBlock = null;
            long maxQueuedIndex = -1;
            // The queue holds resumed blocks and failed blocks that finishDownload reset to NEW;
            // the first NEW one is reused, and the scan also finds the highest queued index.
            for (Block block : blockQueue) {
                if (block == null) continue;

                if (maxQueuedIndex<block.index)
                    maxQueuedIndex = block.index;

                if (block.state == Block.STATE_NEW) {
                    targetBlock = block;
                    break;
                }
            }

            if (targetBlock == null) {
                // No requeued block is waiting, so a new block is created at the next index after
                // the highest queued or written one. With maxQueuedIndex 4 and maxDownloadedIndex
                // 6, index 7 is created, as long as 7 < totalBlockCount.
                long curIndex = Math.max(maxQueuedIndex, maxDownloadedIndex);
                if (curIndex < totalBlockCount - 1) {
                    targetBlock = new Block(this, curIndex + 1);
                    blockQueue.offer(targetBlock);
                }
            }

            if (targetBlock != null) {
                // startDownload counts the attempt; adding to the set is a no-op for a retried
                // block, which is still listed there.
                targetBlock.startDownload();

                workingIndexSetLock.lock();
                try {
                    workingIndexSet.add(targetBlock.index);
                } finally {
                    workingIndexSetLock.unlock();
                }
            }

            return targetBlock;
        } finally {
            mBlockLock.unlock();
        }
    }

    boolean finishDownloadBlock(Block block, HttpDownloader.Result result) {
        // State is read without the lock here, so a task that ends concurrently can still reach
        // the retry check.
        if (state != STATE_DOWNLOADING || block == null) return false;

        boolean blockSuccess = false;
        if (result != null) {
            blockSuccess = result.isSuccess();
        }
        // A failure puts the block back to NEW, leaving it in blockQueue and workingIndexSet so
        // getNextValidBlock hands it out again.
        boolean blockFinished = block.finishDownload(blockSuccess);

        // 重试次数达到最大值，则下载失败
        if (!blockSuccess && block.downloadTryCount > maxDownloadRetryCount) {
            // The failure carries the downloader's code and message, or -2 with a fixed message
            // when there was no result.
            Error err = new Error();
            err.errCode = result == null? -2 : result.errCode;
            err.errMsg = result == null? "download over retry" : result.errMsg;
            onDownloadFail(err);
        }
        return blockFinished;
    }

    void updateBlockFlag(Block block, boolean writeSuccess) {
        // Unlocked early exit; the check is repeated under the lock because another thread may end
        // the task in between.
        if (state != STATE_DOWNLOADING) return;

        mBlockLock.lock();
        try {
            // Also ignores blocks whose index falls outside the current block range.
            if (state != STATE_DOWNLOADING || block == null)
                return;

            //如果不是本次Dowloading
            if (block.index >= totalBlockCount || block.index < 0)
                return;

            if (writeSuccess) {
                if (maxDownloadedIndex < block.index) {
                    maxDownloadedIndex = block.index;
                }

                workingIndexSetLock.lock();
                try {
                    workingIndexSet.remove(block.index);
                }finally {
                    workingIndexSetLock.unlock();
                }
                // Removing the block from both the set and the queue marks it done for the
                // completion check below.
                blockQueue.remove(block);

                double percent = 0;
                // Block-granular estimate; partial bytes of in-flight blocks are not counted here.
                long downloadSize=getDownloadedSize();
                if(totalLength>0){
                    percent=downloadSize*100.0/totalLength;
                }
                if(totalLength>0) {
                    LOGD("downloaded progress: %.1f percents...",percent);
                }
                // 进度有增长时回调一下进度
                if (percent>lastNotifiedPercent) {
                    // The snapshot gives the writer a fixed copy, so later changes to
                    // workingIndexSet do not reach it.
                    Set<Long> workingIndexSetCopy;
                    workingIndexSetCopy=new HashSet<Long>();
                    workingIndexSetLock.lock();
                    try{
                        workingIndexSetCopy.addAll(workingIndexSet);
                    }finally {
                        workingIndexSetLock.unlock();
                    }

                    // Gives the writer the data it needs to record resume state: highest written
                    // index plus the outstanding indices.
                    writer.onDownloadUpdate(totalLength, maxDownloadedIndex, totalBlockCount, workingIndexSetCopy);

                    // 回调
                    long curTimeStamp = System.currentTimeMillis();
                    // Speed over the time since the last progress callback, e.g. 2,000,000 more
                    // units over 1000 ms gives 2,000,000 per second.
                    double speed = (downloadSize - lastNotifiedDownloadSize) * 1000.0 / (curTimeStamp - lastNotifiedTimeStamp);
                    lastNotifiedPercent = percent;
                    lastNotifiedDownloadSize = downloadSize;
                    lastNotifiedTimeStamp = curTimeStamp;
                    // Listeners get a fraction from 0 to 1, not a percentage.
                    notifyDownloadProgress(percent / 100, speed);

                }

                // Done only when no block is queued or outstanding and the last block has been
                // written.
                if (blockQueue.isEmpty()
                        && workingIndexSet.isEmpty()
                        && maxDownloadedIndex == totalBlockCount - 1) {
                    onDownloadSuccess();
                    return;
                }
            } else {
                // A write failure ends the task at once with code 20; unlike a download failure,
                // there is no retry.
                Error err = new Error();
                err.errCode = 20;
                err.errMsg = "writer buffer to local error, block index = "+block.index;
                onDownloadFail(err);
            }
        } finally {
            mBlockLock.unlock();
        }
    }

    /**
     * Estimates size in whole blocks. Once the last block is written, each outstanding block is a
     * full block (only the last can be short), so they are subtracted from totalLength.
     */
    private long getDownloadedSize(){
        if(maxDownloadedIndex == totalBlockCount -1){
            int minusCount = 0;
            workingIndexSetLock.lock();
            try {
                minusCount = workingIndexSet.size();
            } finally {
                workingIndexSetLock.unlock();
            }
            // Example: length 2500, block size 1000, last index 2 written, index 0 outstanding
            // gives 2500 - 1000 = 1500.
            return totalLength - minusCount*maxBlockSize;
        }else{
            return getDownloadedBlockCount()*maxBlockSize;
        }

    }

    /**
     * Adds the partial lengths of blocks still downloading, giving the SpeedInspector a finer
     * figure.
     */
    private long getAccurateDownloadedSize(){
        long size = getDownloadedSize();
        mBlockLock.lock();
        try {
            for (Block block : blockQueue) {
                if (null == block) continue;
                if (block.state == Block.STATE_DOWNLOADING) {
                    size+=block.downloadedLength;
                }
            }
        } finally {
            mBlockLock.unlock();
        }
        return size;
    }


    private long getDownloadedBlockCount() {
        Set<Long> skipSet = new HashSet<>();
        workingIndexSetLock.lock();
        try {
            skipSet.addAll(workingIndexSet);
        } finally {
            workingIndexSetLock.unlock();
        }

        int skipCount = 0;
        for (Long skipIndex : skipSet) {
            if (skipIndex < maxDownloadedIndex) {
                ++skipCount;
            }
        }

        // Example: maxDownloadedIndex 5 and outstanding {2, 6} gives 5 + 1 - 1 = 5 blocks; 6 is
        // above the maximum, so it is not among the 0..5 being counted.
        return maxDownloadedIndex + 1 - skipCount;
    }

    boolean onDownloadStart() {
        mBlockLock.lock();
        try {
            // Runs only once, from NEW; any later call returns false.
            if (state != STATE_NEW) return false;

            if (url == null) {
                Error err = new Error();
                // A missing URL (for example a malformed one given to the Builder) fails the task
                // with code 3.
                err.errCode = 3;
                err.errMsg = "url can't be null";
                onDownloadFail(err);
                return false;
            }

            // The writer prepares its target and reports through the listener what a previous run
            // already wrote, so the download can resume.
            Error result = writer.onDownloadStart(totalLength, totalBlockCount, maxBlockSize, new BufferWriter.WriterInitListener() {
                @Override
                public void onWriterInit(long maxWriteDoneIndex, Set<Long> failIndexSet) {
                    maxDownloadedIndex = maxWriteDoneIndex;

                    if (failIndexSet != null && !failIndexSet.isEmpty()) {
                        for (Long skipIndex : failIndexSet) {
                            // Failed indices below the restored maximum become outstanding and are
                            // queued as NEW blocks; indices at or above it are produced later by
                            // getNextValidBlock anyway.
                            if (skipIndex >= 0 && skipIndex < maxDownloadedIndex) {
                                boolean isValidBlock = false;
                                workingIndexSetLock.lock();
                                try {
                                    // Set.add returns false for a duplicate index, so each failed
                                    // index is queued only once.
                                    isValidBlock = workingIndexSet.add(skipIndex);
                                } finally {
                                    workingIndexSetLock.unlock();
                                }
                                if (isValidBlock) {
                                    blockQueue.add(new Block(DownloadTask.this, skipIndex));
                                }
                            }
                        }
                    }
                }
            });

            // A null writer result is treated as failure code -1.
            if(result == null){
                result = new Error();
                result.errCode = -1;
                result.errMsg = "download start result null";
            }

            if (!result.isSuccess()) {
                // 23: 本地文件已存在，直接按下载成功处理
                if(result.errCode == 23) {
                    return onDownloadSuccess();
                }else{
                    onDownloadFail(result);
                    return false;
                }
            }

            // Progress already present from a resumed download is reported in the start callback.
            long size=getDownloadedSize();
            double percent=0;
            if(totalLength>0){
                percent= size * 100.0 / totalLength;
            }
            if(totalLength>0){
                LOGD("onDownloadStart, progress: %.1f percents...",percent);
            }

            // The state must be DOWNLOADING before the inspector starts, because its loop exits as
            // soon as the state is anything else.
            state = STATE_DOWNLOADING;
            notifyDownloadStart(percent / 100);

            if (minDownloadSpeed > 0) {
                // The current size is the inspector's baseline, so resumed data does not count as
                // speed.
                speedInspector = new SpeedInspector(size);
                speedInspector.start();
            }
        } finally {
            mBlockLock.unlock();
        }

        return true;
    }

    boolean onDownloadSuccess() {
        mBlockLock.lock();
        try {
            // NEW is accepted for the code-23 path in onDownloadStart. Once a terminal state is
            // set, later calls return false, so only the first outcome is reported.
            if (state != STATE_DOWNLOADING && state != STATE_NEW) return false;

            // The writer can still reject the finished download; its error then turns success into
            // failure.
            Error err = writer.onDownloadSuccess();
            if(err == null){
                err = new Error();
                err.errCode = -1;
                err.errMsg = "writer success result null";
            }
            if (!err.isSuccess()){
                onDownloadFail(err);
                return false;
            }

            state = STATE_DOWNLOAD_SUCCESS;
            // Any extra bundle from the writer is passed to the success callbacks.
            notifyDownloadSuccess(err.extra);

            LOGD("onDownloadSuccess, total write config interval is %d...", writeConfigInterval);
        } finally {
            mBlockLock.unlock();
        }

        return true;
    }

    boolean onDownloadFail(Error errResult) {
        mBlockLock.lock();
        try {
            if (state != STATE_DOWNLOADING && state != STATE_NEW) return false;

            // Setting the state first makes workers, getNextValidBlock and the inspector stop on
            // their next check.
            state = STATE_DOWNLOAD_FAIL;

            double percent = 0;
            long size=getDownloadedSize();
            if(totalLength>0){
                percent= size * 100.0 / totalLength;
            }

            // The writer may replace the error. A null reply is reported as code -1 with a null
            // message.
            Error newErrorResult = writer.onDownloadFail(errResult);

            // These record the last progress reported, the percent the fail callback carries.
            lastNotifiedPercent = percent;
            lastNotifiedDownloadSize = size;
            lastNotifiedTimeStamp = System.currentTimeMillis();

            notifyDownloadFail(percent / 100, newErrorResult == null ? -1 : newErrorResult.errCode,  newErrorResult == null?null:newErrorResult.errMsg);

            LOGRE("onDownloadFail, errCode = %d, percent = %.1f...", newErrorResult != null ? newErrorResult.errCode : -1, percent);
        } finally {
            mBlockLock.unlock();
        }

        return true;
    }


    //
    //以下代码为了任务状态通知用的
    //

    private void notifyDownloadStart(final double percent) {
        // Each event is posted to the callback looper; listeners are read when the runnable runs,
        // not when it is posted.
        new Handler(getCallbackLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener2 != null) {
                    listener2.onDownloadStart(DownloadTask.this,url!=null? url.toString():null, writer.getTargetPath(), totalLength, percent);
                }
                if (listener != null) {
                    listener.onDownloadStart(url!=null? url.toString():null, writer.getTargetPath(), totalLength, percent);
                }
            }
        });
    }

    private void notifyDownloadProgress(final double percent, final double speed) {
        new Handler(getCallbackLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener2 != null) {
                    listener2.onDownloadProgress(DownloadTask.this,url!=null? url.toString():null, writer.getTargetPath(), totalLength, percent, speed);
                }
                if (listener != null) {
                    listener.onDownloadProgress(url!=null? url.toString():null, writer.getTargetPath(), totalLength, percent, speed);
                }
            }
        });
    }

    private void notifyDownloadSuccess(final Bundle extra) {
        new Handler(getCallbackLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener2 != null) {
                    listener2.onDownloadSuccess(DownloadTask.this,url!=null? url.toString():null, writer.getTargetPath(), totalLength, extra);
                    // Clearing both listeners after the final callback drops the references, so
                    // they get no more calls from this task unless they are set again.
                    setListener2(null);
                }
                if (listener != null) {
                    listener.onDownloadSuccess(url!=null? url.toString():null, writer.getTargetPath(), totalLength, extra);
                    setListener(null);
                }
            }
        });
    }

    private void notifyDownloadFail(final double percent, final int errCode, final String errMsg) {
        new Handler(getCallbackLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener2 != null) {
                    listener2.onDownloadFail(DownloadTask.this,url!=null? url.toString():null, writer.getTargetPath(), totalLength, percent, errCode, errMsg);
                    setListener2(null);
                }
                if (listener != null) {
                    listener.onDownloadFail(url!=null? url.toString():null, writer.getTargetPath(), totalLength, percent, errCode, errMsg);
                    setListener(null);
                }
            }
        });
    }

    //
    // 以下代码是几个get/set方法
    //

    public DownloadTask setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public DownloadTask setListener2(Listener2 listener) {
        this.listener2 = listener;
        return this;
    }

    Listener getListener(){
        return this.listener;
    }

    Listener2 getListener2(){
        return this.listener2;
    }

    public URL getUrl() {
        return url;
    }

    BufferWriter getWriter() {
        return writer;
    }



    //
    //以下是错误结果
    //


    static final class Error{
        int errCode;
        String errMsg;
        Bundle extra;

        /**
         * Code 0 is the only success value; every other code is a failure.
         */
        static Error newSuccessResult(){
            Error result = new Error();
            result.errCode = 0;
            return result;
        }

        boolean isSuccess(){
            return errCode == 0;
        }
    }

    //以下是Block的描述
    static class Block {
        /**
         * A block moves from NEW to DOWNLOADING on each attempt and then to DOWNLOADED, or back to
         * NEW after a failed attempt.
         */
        static final int STATE_NEW=0;
        static final int STATE_DOWNLOADING=1;
        static final int STATE_DOWNLOADED=2;

        int state = STATE_NEW;
        DownloadTask task;

        /**
         * Incremented by every startDownload and never reset, so it counts all attempts of this
         * block.
         */
        int downloadTryCount;
        long index;
        /**
         * Volatile because getAccurateDownloadedSize reads it from the SpeedInspector thread.
         */
        volatile int downloadedLength;

        Block(DownloadTask task,long index) {
            this.task = task;
            this.index = index;
            this.downloadTryCount = 0;
            downloadedLength = 0;
        }

        /**
         * Only a NEW block can start; this is called under mBlockLock in getNextValidBlock.
         */
        boolean startDownload() {
            if (state != STATE_NEW) return false;

            state = STATE_DOWNLOADING;
            downloadTryCount++;

            return true;
        }

        /**
         * Returns false if the block was not downloading, which finishDownloadBlock passes on to
         * its caller.
         */
        boolean finishDownload(boolean result) {
            if (state != STATE_DOWNLOADING) return false;

            if (result) {
                state = STATE_DOWNLOADED;
            } else {
                state = STATE_NEW;
            }

            return true;
        }

        /**
         * Inclusive byte range: with length 2500 and block size 1000, index 2 spans 2000 to 2499.
         * Out-of-range indices give 0.
         */
        long getRangeStart() {
            if(task == null) return 0;
            if (index < 0 || index >= task.totalBlockCount) {
                return 0;
            }

            return task.maxBlockSize * index;
        }

        long getRangeEnd() {
            if(task == null) return 0;
            if (index < 0 || index >= task.totalBlockCount) {
                return 0;
            }

            // The last block ends at totalLength, so it can be shorter than maxBlockSize.
            long rangeEnd = index < task.totalBlockCount - 1 ? task.maxBlockSize * (index + 1) : task.totalLength;
            return rangeEnd - 1;
        }
    }

    //
    // 一些接口
    //
    public interface QuerySizeListener{
        void onQuerySuccess(long size);
        void onQueryFail(int errCode,String errMsg);
    }

    public interface Listener {
        void onDownloadStart(String downloadUrl, String targetPath, long totalSize, double percentProgress);

        void onDownloadProgress(String downUrl, String targetPath, long totalSize, double percentProgress, double speed);

        void onDownloadFail(String downUrl, String targetPath, long totalSize, double percentProgress,int errCode, String errMsg);

        void onDownloadSuccess(String downUrl, String targetPath, long totalSize, Bundle extra);
    }

    public interface Listener2 {
        void onDownloadStart(DownloadTask task,String downUrl, String targetPath, long totalSize, double percentProgress);
        void onDownloadProgress(DownloadTask task,String downUrl, String targetPath, long totalSize, double percentProgress, double speedPerSecond);
        void onDownloadFail(DownloadTask task,String downUrl, String targetPath, long totalSize, double percentProgress,int errCode, String errMsg);
        void onDownloadSuccess(DownloadTask task,String downUrl, String targetPath, long totalSize,Bundle extra);
    }
    //
    //以下是工具方法（日志输出）
    //
    private static void LOGD(String format,Object...args){
        String log=String.format(format,args);
        Logger.d(TAG,log);
    }
    private static void LOGRE(String format,Object...args){
        String log=String.format(format,args);
        Logger.re(TAG,log);
    }

    /**
     * Samples the download speed every 500 ms and fails the task when it stays below
     * minDownloadSpeed.
     */
    private class SpeedInspector extends Thread {
        private static final long CALC_TIME_INTERVAL = 500;
        private static final int SPEED_QUEUE_SIZE = 10;

        private long lastDownloadedSize;
        private Queue<Double> speedQueue;


        private SpeedInspector(long lastDownloadedSize) {
            this.lastDownloadedSize = lastDownloadedSize;
            this.speedQueue = new LinkedBlockingQueue<>(SPEED_QUEUE_SIZE);
        }

        @Override
        public void run() {
            while(!this.isInterrupted()) {
                // The state is checked before and after the wait, so the thread stops within one
                // interval after the task ends.
                if (state != STATE_DOWNLOADING) break;

                try {
                    synchronized (this) {
                        wait(CALC_TIME_INTERVAL);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (state != STATE_DOWNLOADING) break;

                long currentDownloadedSize = getAccurateDownloadedSize();
                // Dividing the change by 0.5 s gives a per-second speed, e.g. 300 more units in
                // 500 ms gives 600 per second.
                double speed = (currentDownloadedSize - lastDownloadedSize) / (CALC_TIME_INTERVAL / 1000f);

                // The queue is bounded at 10, so the oldest sample is dropped first to make room
                // for the new one.
                while (speedQueue.size() >= SPEED_QUEUE_SIZE) {
                    speedQueue.poll();
                }
                speedQueue.offer(speed);

                // 最后SPEED_QUEUE_SIZE个下载速度都小于minDownloadSpeed，就认为下载太慢， 下载失败
                if (speedQueue.size() == SPEED_QUEUE_SIZE) {
                    // Ten samples of 500 ms cover about five seconds; a single sample at or above
                    // the minimum keeps the task alive.
                    boolean tooSlow = true;
                    for (double sampleSpeed : speedQueue) {
                        if (sampleSpeed >= minDownloadSpeed) {
                            tooSlow = false;
                            break;
                        }
                    }
                    if (tooSlow) {
                        Error err = new Error();
                        err.errCode = -2;
                        err.errMsg = "download speed too low";
                        onDownloadFail(err);
                    }
                }

                // The baseline moves forward each round, so each sample covers only the last
                // interval.
                lastDownloadedSize = currentDownloadedSize;
            }
        }
    }

    /**
     * Per-task options, currently only whether mobile data may be used; it is copied into the task
     * by build.
     */
    public static final class Config implements Serializable {
        private boolean allowUseMobile = false;

        public Config setAllowUseMobile(boolean allowUseMobile) {
            this.allowUseMobile = allowUseMobile;
            return this;
        }

        public boolean isAllowUseMobile() {
            return this.allowUseMobile;
        }

        public void apply(Config config) {
            if (config != null) {
                allowUseMobile = config.allowUseMobile;
            }
        }

        /**
         * Always true, so Builder.checkValid depends only on the URL.
         */
        public boolean checkValid() {
            return true;
        }
    }

    public static final class Builder implements AbstractBuilder<DownloadTask>, Serializable {
        private String identifier;
        private URL url = null;
        private File target = null;
        private String md5 = null;
        private Config config = new Config();
        private Listener listener = null;
        private Listener2 listener2;
        private Looper callbackLooper;


        /**
         * A malformed string is logged and leaves url at its earlier value, null if none was set,
         * so checkValid then reports false.
         */
        public Builder setURL(String urlString) {
            try {
                url = new URL(urlString);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            return this;
        }

        public Builder setTargetFile(String targetFilePath) {
            target = new File(targetFilePath);
            return this;
        }

        /**
         * A null file name leaves the target unchanged.
         */
        public Builder setTargetFile(String targetFileRoot, String targetFileName) {
            if (targetFileName != null) {
                target = new File(targetFileRoot, targetFileName);
            }

            return this;
        }

        public Builder setMD5(String md5code) {
            md5 = md5code;
            return this;
        }

        public Builder setIdentifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder setListener(Listener downloadListener) {
            listener = downloadListener;
            return this;
        }
        public Builder setListener2(Listener2 downloadListener2){
            listener2 = downloadListener2;
            return this;
        }

        public Builder setCallbackLooper(Looper callbackLooper){
            this.callbackLooper = callbackLooper;
            return this;
        }

        public Builder applyConfig(Config config2) {
            if (config2 != null) {
                config.apply(config2);
            }

            return this;
        }

        public boolean checkValid() {
            return url != null && config.checkValid();
        }

        @Override
        public DownloadTask build() {
            // build does not call checkValid; a null URL only fails later in onDownloadStart with
            // code 3.
            DownloadTask newTask = new DownloadTask();
            newTask.url = url;
            newTask.identifier = identifier;
            newTask.listener = listener;
            newTask.listener2 = listener2;

            // With a target file the data goes through RandomAccessFileWriter, otherwise through
            // ByteOutputWriter; both receive the expected MD5.
            if (target != null) {
                newTask.writer = new RandomAccessFileWriter(target, md5);
            } else {
                newTask.writer = new ByteOutputWriter(md5);
            }

            if(callbackLooper != null){
                newTask.callbackLooper = callbackLooper;
            }else{
                // Without an explicit looper, callbacks run on the main looper.
                newTask.callbackLooper =Looper.getMainLooper();
            }
            newTask.config.apply(config);

            return newTask;
        }
    }
}
