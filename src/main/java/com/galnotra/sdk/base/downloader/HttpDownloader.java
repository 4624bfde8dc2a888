package com.galnotra.sdk.base.downloader;

import android.content.Context;
import android.os.Bundle;

import java.net.URL;

/**
 * HTTP access of the downloader: file length, ranged download into a buffer, CDN lookup.
 */
public interface HttpDownloader {
    void init(Context context);

    void uninit();

    /**
     * On success params holds "length".
     */
    Result getRemoteFileLength(URL url, int retry, DownloadTask.Config config);

    Result downloadRemoteToBuffer(URL url, long start, long end, byte[] buffer, DownloadTask.Config config, BufferDownloadCallback callback);

    /**
     * On success params holds "url" and "md5".
     */
    Result getAvailableCdn(String fileName, int maxFailCount);

    interface BufferDownloadCallback {
        /**
         * Bytes [from, to) of the buffer have been filled.
         */
        void onWritingToBuffer(int from, int to);
    }

    class Result {
        public int errCode;
        public String errMsg;
        public final Bundle params = new Bundle();

        public boolean isSuccess() {
            return errCode == 0;
        }
    }
}
