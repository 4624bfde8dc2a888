package com.galnotra.sdk.base.downloader;

import java.util.Set;

/**
 * Where a task's blocks go. The task calls onDownloadStart, onDownloadUpdate after progress, and
 * one of onDownloadSuccess or onDownloadFail; DownloadManager writes each downloaded block.
 */
interface BufferWriter {
    int ERR_WRITE = 20;
    int ERR_MD5_MISMATCH = 21;
    int ERR_TARGET_EXISTS = 23;

    interface WriterInitListener {
        /**
         * Called when earlier progress is resumed: the highest written index and the indices below
         * it that are not written yet.
         */
        void onWriterInit(long maxWriteDoneIndex, Set<Long> failIndexSet);
    }

    DownloadTask.Error onDownloadStart(long totalLength, long blockCount, int maxBlockSize, WriterInitListener listener);

    boolean write(long offset, byte[] buffer, int length);

    void onDownloadUpdate(long totalLength, long maxDownloadedIndex, long blockCount, Set<Long> workingIndexSet);

    DownloadTask.Error onDownloadSuccess();

    DownloadTask.Error onDownloadFail(DownloadTask.Error error);

    String getTargetPath();

    boolean isSameWriter(BufferWriter writer);

    static DownloadTask.Error error(int errCode, String errMsg) {
        DownloadTask.Error error = new DownloadTask.Error();
        error.errCode = errCode;
        error.errMsg = errMsg;
        return error;
    }

    /**
     * No expected md5 always matches; otherwise the hex digest is compared ignoring case.
     */
    static boolean md5Matches(String md5, byte[] digest) {
        if (md5 == null || md5.isEmpty()) {
            return true;
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString().equalsIgnoreCase(md5);
    }
}
