/*
 * Groups DownloadTask items into a batch that holds two optional callback interfaces, byte buffers
 * keyed by item index, a downloaded-length counter and a volatile finished flag. Items are added
 * with a per-item abort-on-fail flag that is handed to the base Batch. cancelFromIndex marks the
 * batch finished and sets tasks from a given index onward to the failed state.
 */
package com.galnotra.sdk.base.downloader;

import java.util.HashMap;
import java.util.Map;

public class DownloadBatch extends Batch<DownloadTask> {
    private String identifier;
    Listener mListener;
    Listener2 mListener2;
    /**
     * Volatile makes a write from cancelFromIndex visible to other threads reading this flag
     * without locking.
     */
    volatile boolean bFinished;
    /**
     * getBufferAt returns null for an index with no entry.
     */
    final Map<Integer, byte[]> mBufferMap = new HashMap<>();
    long mDownloadedLength;

    public interface Listener {
        void onDownloadStart(int taskTag, int index, long totalSize);
        void onDownloadProgress(int taskTag, int index, long totalSize, long currentBytes, double percent, String speed, String eta);
        void onDownloadSuccess(int taskTag, int index, long totalSize);
        void onDownloadFail(int taskTag, int index, long totalSize, int errorCode, String errorMsg);
    }

    public interface Listener2 {
        void onDownloadStart(DownloadBatch batch, int taskTag, int index, long totalSize);
        void onDownloadProgress(DownloadBatch batch, int taskTag, int index, long totalSize, long currentBytes, double percent, String speed, String eta);
        void onDownloadSuccess(DownloadBatch batch, int taskTag, int index, long totalSize);
        void onDownloadFail(DownloadBatch batch, int taskTag, int index, long totalDownloadedLength, int errorCode, String errorMsg);
    }

    /**
     * Defaults to aborting after a failure.
     */
    public void appendItem(DownloadTask task) {
        appendItem(task, true);
    }

    public void appendItem(DownloadTask task, boolean abortAfterFail) {
        super.appendItem(task, abortAfterFail);
    }

    public void setListener(Listener l) {
        mListener = l;
    }

    public void setListener2(Listener2 l) {
        mListener2 = l;
    }

    /**
     * Returns true when the stored args are null or empty or the first is not a Boolean, so an
     * item without the flag counts as aborting.
     */
    public boolean shouldItemAbortAfterFailAt(int index) {
        Object[] args = getArgsAt(index);
        if(args != null && args.length > 0 && args[0] instanceof Boolean) {
            return (boolean) args[0];
        } else {
            return true;
        }
    }

    public byte[] getBufferAt(int index) {
        return mBufferMap.get(index);
    }

    /**
     * The finished flag is set even when the index is out of range; with 3 items,
     * cancelFromIndex(1) fails items 1 and 2, while cancelFromIndex(5) only sets the flag.
     */
    public void cancelFromIndex(int index) {
        bFinished = true;
        int size = getItemCount();
        if(index >= size || index < 0) {
            return;
        }
        for(int i = index; i < size; ++i) {
            DownloadTask task = getItemAt(i);
            // Null entries are skipped.
            if(task != null) {
                // A cancelled task takes the failed state, so it hands out no more blocks
                task.setState(DownloadTask.STATE_DOWNLOAD_FAIL);
            }
        }
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }
}
