/*
 * Stand-in for un7zip's Z7Extractor (com.hzy.lib7z, hzy3774; native 7-Zip, not served): extracts a
 * .7z archive, here with Apache commons-compress (SevenZFile), from a file or from the app's
 * assets, into a folder. Returns 0 on success, else an error code (also told to the callback).
 */
package com.hzy.lib7z;

import android.content.res.AssetManager;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Z7Extractor {
    public static final int RESULT_OK = 0;
    public static final int ERROR_OPEN = 1;
    public static final int ERROR_EXTRACT = 2;

    public static int extractFile(String filePath, String outPath, IExtractCallback callback) {
        try (SevenZFile file = SevenZFile.builder().setFile(new File(filePath)).get()) {
            return extract(file, outPath, callback);
        } catch (IOException e) {
            return fail(callback, ERROR_OPEN, e);
        }
    }

    public static int extractAsset(AssetManager assetManager, String fileName, String outPath, IExtractCallback callback) {
        byte[] bytes;
        try (InputStream in = assetManager.open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            bytes = out.toByteArray();
        } catch (IOException e) {
            return fail(callback, ERROR_OPEN, e);
        }
        try (SevenZFile file = SevenZFile.builder().setSeekableByteChannel(new SeekableInMemoryByteChannel(bytes)).get()) {
            return extract(file, outPath, callback);
        } catch (IOException e) {
            return fail(callback, ERROR_OPEN, e);
        }
    }

    private static int extract(SevenZFile file, String outPath, IExtractCallback callback) {
        if (callback != null) {
            callback.onStart();
        }
        try {
            int count = 0;
            for (SevenZArchiveEntry ignored : file.getEntries()) {
                count++;
            }
            if (callback != null) {
                callback.onGetFileNum(count);
            }
            File root = new File(outPath);
            String rootPath = root.getCanonicalPath() + File.separator;
            SevenZArchiveEntry entry;
            byte[] buf = new byte[64 * 1024];
            while ((entry = file.getNextEntry()) != null) {
                File target = new File(root, entry.getName());
                if (!target.getCanonicalPath().startsWith(rootPath)) {
                    throw new IOException("entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                File parent = target.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                try (OutputStream os = new FileOutputStream(target)) {
                    int n;
                    while ((n = file.read(buf)) > 0) {
                        os.write(buf, 0, n);
                    }
                }
                if (callback != null) {
                    callback.onProgress(entry.getName(), entry.getSize());
                }
            }
        } catch (IOException e) {
            return fail(callback, ERROR_EXTRACT, e);
        }
        if (callback != null) {
            callback.onSucceed();
        }
        return RESULT_OK;
    }

    private static int fail(IExtractCallback callback, int code, Exception e) {
        if (callback != null) {
            callback.onError(code, e.getMessage());
        }
        return code;
    }
}
