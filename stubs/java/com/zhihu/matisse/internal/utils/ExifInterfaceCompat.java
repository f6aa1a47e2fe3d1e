/*
 * Stand-in for Matisse's ExifInterfaceCompat (com.zhihu.matisse.internal.utils): the rotation an
 * image's EXIF data asks for.
 */
package com.zhihu.matisse.internal.utils;

import android.content.Context;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.InputStream;

public class ExifInterfaceCompat {

    /** Degrees (0, 90, 180 or 270) to rotate the image by; 0 when it cannot be read. */
    public static int getExifDegrees(Context context, Uri uri) {
        try {
            ExifInterface exif;
            if ("content".equals(uri.getScheme())) {
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    if (in == null) {
                        return 0;
                    }
                    exif = new ExifInterface(in);
                    return degrees(exif);
                }
            }
            exif = new ExifInterface(uri.getPath());
            return degrees(exif);
        } catch (Exception e) {
            return 0;
        }
    }

    private static int degrees(ExifInterface exif) {
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }
}
