/*
 * Collects a download in one in-memory array sized at the start from the total length. Each block
 * is copied in at its offset. On success the whole array is checked against the expected md5 and
 * then returned in the result's extra bundle. A failed download drops the array.
 */
package com.galnotra.sdk.base.downloader;

import android.os.Bundle;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;

/**
 * Keeps the downloaded bytes in memory and hands them out in the success extra under
 * {@link #EXTRA_BUFFER}.
 */
class ByteOutputWriter implements BufferWriter {
    /**
     * DownloadManager's batch listener reads the bytes back under this key.
     */
    static final String EXTRA_BUFFER = "buffer";

    private final String md5;
    /**
     * Allocated in onDownloadStart, so write must not be called before it.
     */
    private byte[] buffer;

    ByteOutputWriter(String md5) {
        this.md5 = md5;
    }

    @Override
    public DownloadTask.Error onDownloadStart(long totalLength, long blockCount, int maxBlockSize, WriterInitListener listener) {
        buffer = new byte[(int) totalLength];
        return DownloadTask.Error.newSuccessResult();
    }

    @Override
    public boolean write(long offset, byte[] data, int length) {
        // A block covering bytes 1024..2047 is copied to buffer positions 1024..2047; the offset
        // is the block's range start.
        System.arraycopy(data, 0, buffer, (int) offset, length);
        return true;
    }

    @Override
    public void onDownloadUpdate(long totalLength, long maxDownloadedIndex, long blockCount, Set<Long> workingIndexSet) {
    }

    @Override
    public DownloadTask.Error onDownloadSuccess() {
        try {
            // The digest covers the whole array, so every block must have been written by now.
            if (!BufferWriter.md5Matches(md5, MessageDigest.getInstance("MD5").digest(buffer))) {
                return BufferWriter.error(ERR_MD5_MISMATCH, "md5 of the downloaded bytes does not match " + md5);
            }
        } catch (NoSuchAlgorithmException e) {
            return BufferWriter.error(ERR_WRITE, e.getMessage());
        }
        DownloadTask.Error result = DownloadTask.Error.newSuccessResult();
        // Only this writer sets an extra, which is how a batch tells in-memory items from file
        // items.
        result.extra = new Bundle();
        result.extra.putByteArray(EXTRA_BUFFER, buffer);
        return result;
    }

    @Override
    public DownloadTask.Error onDownloadFail(DownloadTask.Error error) {
        // Releases the partly filled array.
        buffer = null;
        return error;
    }

    @Override
    public String getTargetPath() {
        return null;
    }

    @Override
    public boolean isSameWriter(BufferWriter writer) {
        // Any two in-memory writers count as the same, whatever they download.
        return writer instanceof ByteOutputWriter;
    }
}
