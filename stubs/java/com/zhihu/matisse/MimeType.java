/*
 * Stand-in for Matisse's MimeType (com.zhihu.matisse, zhihu Matisse, the crop-enabled fork the app
 * uses): the image types a picker may offer, with their MIME names and file extensions.
 */
package com.zhihu.matisse;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public enum MimeType {
    JPEG("image/jpeg", "jpg", "jpeg"),
    PNG("image/png", "png"),
    GIF("image/gif", "gif"),
    BMP("image/x-ms-bmp", "bmp"),
    WEBP("image/webp", "webp");

    private final String mimeTypeName;
    private final Set<String> extensions;

    MimeType(String mimeTypeName, String... extensions) {
        this.mimeTypeName = mimeTypeName;
        this.extensions = new HashSet<>(Arrays.asList(extensions));
    }

    public String getMimeTypeName() {
        return mimeTypeName;
    }

    /** Whether a MIME name (or, failing that, a file name's extension) is of this type. */
    public boolean checkType(String mimeType, String fileName) {
        if (mimeTypeName.equals(mimeType) || ("image/bmp".equals(mimeType) && this == BMP)) {
            return true;
        }
        if (fileName != null) {
            int dot = fileName.lastIndexOf('.');
            return dot >= 0 && extensions.contains(fileName.substring(dot + 1).toLowerCase(Locale.US));
        }
        return false;
    }

    @Override
    public String toString() {
        return mimeTypeName;
    }
}
