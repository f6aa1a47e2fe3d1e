/*
 * Stand-in for the file-sharing helper the app imports as w3.FileUris: a content Uri for a file,
 * through the app's FileProvider (authority <package>.fileprovider), to hand to another app.
 */
package w3;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class FileUris {

    /** The file's content Uri, or null when it does not exist or cannot be shared. */
    public static Uri getUri(Context context, String mimeType, File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        try {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
