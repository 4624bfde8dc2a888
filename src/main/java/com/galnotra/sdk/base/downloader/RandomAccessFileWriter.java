/*
 * Saves a download to disk so it can be resumed. Blocks are written at their offsets into a .tmp
 * file beside the target. Each update rewrites a .cfg file with the length, block size, highest
 * written index and in-flight indices. On the next start a matching .cfg is read back and passed
 * to the listener, and a mismatch starts from scratch. Success checks the md5 of the .tmp file,
 * then renames it to the target and removes the .cfg.
 */
package com.galnotra.sdk.base.downloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Writes blocks at their offsets into {@code <target>.tmp} and keeps the progress in
 * {@code <target>.cfg}, so that the same download can go on later from the blocks already written.
 */
class RandomAccessFileWriter implements BufferWriter {
    private static final String TAG = "RandomAccessFileWriter";

    private static final String KEY_TOTAL_LENGTH = "totalLength";
    private static final String KEY_BLOCK_SIZE = "maxBlockSize";
    private static final String KEY_MAX_INDEX = "maxDownloadedIndex";
    private static final String KEY_WORKING = "workingIndices";

    private final File target;
    private final File tmpFile;
    private final File cfgFile;
    private final String md5;
    /**
     * Set in onDownloadStart and saved in every .cfg, so a later start with another block size
     * does not reuse it.
     */
    private int maxBlockSize;

    RandomAccessFileWriter(File target, String md5) {
        this.target = target;
        this.md5 = md5;
        this.tmpFile = new File(target.getPath() + DownloadTask.POST_FIX_TMP);
        this.cfgFile = new File(target.getPath() + DownloadTask.POST_FIX_CFG);
    }

    @Override
    public DownloadTask.Error onDownloadStart(long totalLength, long blockCount, int maxBlockSize, WriterInitListener listener) {
        // An existing target is reported as error 23 instead of being overwritten.
        if (target.exists()) {
            return BufferWriter.error(ERR_TARGET_EXISTS, "target file already exists");
        }
        this.maxBlockSize = maxBlockSize;

        // Resumes only from a .cfg written for the same length and block size.
        Properties cfg = readConfig();
        if (tmpFile.exists() && cfg != null
                && String.valueOf(totalLength).equals(cfg.getProperty(KEY_TOTAL_LENGTH))
                && String.valueOf(maxBlockSize).equals(cfg.getProperty(KEY_BLOCK_SIZE))) {
            // Blocks that were in flight at the last update may be incomplete, so they are
            // reported as not written.
            Set<Long> failIndexSet = new HashSet<>();
            for (String index : cfg.getProperty(KEY_WORKING, "").split(",")) {
                if (!index.isEmpty()) {
                    failIndexSet.add(Long.parseLong(index));
                }
            }
            // A .cfg without the index key resumes with -1, so no block counts as written.
            listener.onWriterInit(Long.parseLong(cfg.getProperty(KEY_MAX_INDEX, "-1")), failIndexSet);
        } else {
            // No usable progress: stale .tmp and .cfg files are removed and the target's folder is
            // created.
            tmpFile.delete();
            cfgFile.delete();
            File parent = target.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
        }
        return DownloadTask.Error.newSuccessResult();
    }

    @Override
    public boolean write(long offset, byte[] buffer, int length) {
        // Each call opens its own handle, so concurrent workers never share a file position;
        // seeking past the end grows the file.
        try (RandomAccessFile file = new RandomAccessFile(tmpFile, "rw")) {
            file.seek(offset);
            file.write(buffer, 0, length);
            return true;
        } catch (IOException e) {
            Logger.re(TAG, "write " + tmpFile + " failed: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void onDownloadUpdate(long totalLength, long maxDownloadedIndex, long blockCount, Set<Long> workingIndexSet) {
        // Working indices {3, 5} are stored as "3,5", which onDownloadStart splits back apart.
        StringBuilder working = new StringBuilder();
        for (Long index : workingIndexSet) {
            working.append(working.length() > 0 ? "," : "").append(index);
        }
        Properties cfg = new Properties();
        cfg.setProperty(KEY_TOTAL_LENGTH, String.valueOf(totalLength));
        cfg.setProperty(KEY_BLOCK_SIZE, String.valueOf(maxBlockSize));
        cfg.setProperty(KEY_MAX_INDEX, String.valueOf(maxDownloadedIndex));
        cfg.setProperty(KEY_WORKING, working.toString());
        // The whole .cfg is rewritten on each update, so it always holds only the latest progress.
        try (OutputStream out = new FileOutputStream(cfgFile)) {
            cfg.store(out, null);
        } catch (IOException e) {
            Logger.re(TAG, "write " + cfgFile + " failed: " + e.getMessage());
        }
    }

    @Override
    public DownloadTask.Error onDownloadSuccess() {
        // The target was already there when the download started (23).
        if (!tmpFile.exists() && target.exists()) {
            return DownloadTask.Error.newSuccessResult();
        }
        try (InputStream in = new FileInputStream(tmpFile)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                digest.update(buffer, 0, count);
            }
            if (!BufferWriter.md5Matches(md5, digest.digest())) {
                // Both files are removed, so the next start downloads from scratch instead of
                // resuming bad data.
                tmpFile.delete();
                cfgFile.delete();
                return BufferWriter.error(ERR_MD5_MISMATCH, "md5 of " + target + " does not match " + md5);
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            return BufferWriter.error(ERR_WRITE, "read " + tmpFile + " failed: " + e.getMessage());
        }
        // The .cfg is removed only after the rename succeeds, so a failed rename leaves the
        // progress in place.
        if (!tmpFile.renameTo(target)) {
            return BufferWriter.error(ERR_WRITE, "rename " + tmpFile + " failed");
        }
        cfgFile.delete();
        return DownloadTask.Error.newSuccessResult();
    }

    @Override
    public DownloadTask.Error onDownloadFail(DownloadTask.Error error) {
        return error;
    }

    @Override
    public String getTargetPath() {
        return target.getPath();
    }

    @Override
    public boolean isSameWriter(BufferWriter writer) {
        // Paths are compared after making them absolute, so a relative and an absolute path to the
        // same file match.
        return writer instanceof RandomAccessFileWriter
                && ((RandomAccessFileWriter) writer).target.getAbsoluteFile().equals(target.getAbsoluteFile());
    }

    private Properties readConfig() {
        // A missing or unreadable .cfg returns null, which onDownloadStart treats as nothing to
        // resume.
        if (!cfgFile.exists()) {
            return null;
        }
        Properties cfg = new Properties();
        try (InputStream in = new FileInputStream(cfgFile)) {
            cfg.load(in);
            return cfg;
        } catch (IOException e) {
            return null;
        }
    }
}
