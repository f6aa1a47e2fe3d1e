/*
 * Stand-in for the image compressor's FileResolver (package imagecompressor, as the app imports
 * it): turns a picked path (a plain path or a file:// Uri string) into a File.
 */
package imagecompressor;

import android.net.Uri;

import java.io.File;

public class FileResolver {
    public static File toFile(String path) {
        if (path == null) {
            return null;
        }
        if (path.startsWith("file://")) {
            return new File(Uri.parse(path).getPath());
        }
        return new File(path);
    }
}
