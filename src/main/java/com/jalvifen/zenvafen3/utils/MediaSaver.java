/*
 * Writes a media stream into shared storage, and can turn a storage path into a document-tree URI.
 * saveFile opens a file and passes its stream to saveToMediaStore. Above M, saveToMediaStore
 * inserts a MediaStore row and copies the bytes into the URI the resolver returns. On older levels
 * it copies into a public Pictures, Movies or Music directory and then asks the media scanner to
 * index the new file. In both branches the type code 0, 1 or 2 selects image, video or audio, any
 * other code writes nothing, and the caller's stream is closed whenever the method returns
 * normally.
 */
package com.jalvifen.zenvafen3.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class MediaSaver {

    /**
     * Trying to convert a classic path to uri.
     *
     * @param path file path
     */
    public static Uri toDocumentUri(String path) {

        String storagePath = "";
        String storageId = "";

        if (path.startsWith("/sdcard/")) {
            storagePath = "/sdcard/";
            storageId = "primary";
        }

        // Only the fallback lookup is guarded; if the Environment call throws, the exception is
        // logged, storageId stays empty and the method returns null.
        try {

            if (TextUtils.isEmpty(storageId)) {
                if (path.startsWith(Environment.getExternalStorageDirectory().getPath())) {
                    storageId = "primary";
                    storagePath = Environment.getExternalStorageDirectory().getPath();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        if (TextUtils.isEmpty(storageId))
            storageId = "";

        if (!TextUtils.isEmpty(storageId)) {
            StringBuilder sb = new StringBuilder();
            sb.append(ContentResolver.SCHEME_CONTENT);

            sb.append("://");

            sb.append("com.android.externalstorage.documents");

            sb.append("/tree/");

            sb.append(storageId); // raw volume ID

            sb.append("%3A");

            String relativePath = "";
            // When the path is the volume root itself, the remainder stays empty and the URI ends
            // right after %3A.
            if (!path.equals(storagePath))
                relativePath = path.substring(path.lastIndexOf(storagePath) + storagePath.length());
            if (relativePath.startsWith("/"))
                relativePath = relativePath.substring(1);

            if (!TextUtils.isEmpty(relativePath)) {
                String[] split = relativePath.split("/");
                int size = split.length - 1;
                // The separator is added after every segment except the last, so the URI never
                // ends in %2F.
                for (int i = 0; i < split.length; i++) {
                    sb.append(split[i]);
                    if (i != size)
                        sb.append("%2F");
                }
            }

            return Uri.parse(sb.toString());
        }


        return null;
    }

    public static void saveToMediaStore(Context context, int type, String mimeType, String displayName, InputStream inputStream) throws Exception {
        OutputStream out = null;
        File file = null;
        Uri uri = null;
        try {
        // The MediaStore branch runs only above M; M and below write files directly, and the scan
        // at the end uses the matching condition, so only files from that branch are scanned.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            ContentValues values = new ContentValues();
            switch (type) {
                default:
                    break;
                case 0: // image
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
                    values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
                    values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                    uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    break;
                case 1: // video
                    values.put(MediaStore.Video.Media.DISPLAY_NAME, displayName);
                    values.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
                    values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
                    uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                    break;
                case 2: // audio
                    values.put(MediaStore.Audio.Media.DISPLAY_NAME, displayName);
                    values.put(MediaStore.Audio.Media.MIME_TYPE, mimeType);
                    values.put(MediaStore.Audio.Media.DATE_TAKEN, System.currentTimeMillis());
                    uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    break;
            }
            BufferedInputStream in = new BufferedInputStream(inputStream);
            // If the insert returned null or the type was unknown, nothing is opened and the copy
            // is skipped, but the input is still closed.
            if (uri != null) {
                out = context.getContentResolver().openOutputStream(uri);
            }
            if (out != null) {
                // Copies in 1024-byte chunks until read returns -1, writing only len bytes of each
                // read, so a short last chunk is not padded.
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            }
            in.close();
        } else {
            File directory = null;
            switch (type) {
                case 0:
                    directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    break;
                case 1:
                    directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                    break;
                case 2:
                    directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
                    break;
            }
            if (directory != null) {
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                // The display name becomes the file name inside the public directory, so an
                // existing file with that name is overwritten by the new FileOutputStream.
                file = new File(directory, displayName);
                BufferedInputStream in = new BufferedInputStream(inputStream);
                out = new BufferedOutputStream(new FileOutputStream(file));

                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                in.close();
            }
        }
        if (out != null) {
            out.flush();
        }
        } finally {
            try {
                inputStream.close();
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }
        if (file != null && file.exists() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            // The scan is asynchronous; its listener only logs the indexed path and the content
            // URI assigned to it.
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{mimeType}, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    Log.i("ASFUriHelper", "insertMediaFile onScanCompleted path = " + path + " uri=" + uri);
                }
            });
        }
    }

    public static void saveFile(Context context, int type, String mimeType, String displayName, String path) throws Exception {
        File file = new File(path);
        // A null or empty displayName falls back to the source file's own name, so /x/y/clip.mp4
        // is saved as clip.mp4.
        String name = TextUtils.isEmpty(displayName) ? file.getName() : displayName;
        InputStream inputStream = new FileInputStream(file);
        saveToMediaStore(context, type, mimeType, name, inputStream);
    }
}
