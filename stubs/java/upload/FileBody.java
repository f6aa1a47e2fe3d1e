/*
 * Stand-in for the HTTP library's (com.lorrerel.qutts) file part of an upload: a local file with
 * its content type and form field name, read by position and closed when the upload ends.
 */
package upload;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileBody {
    private final File file;
    private final String contentType;
    private String contentKey = "file";
    private RandomAccessFile input;

    public FileBody(File file, String contentType) {
        this.file = file;
        this.contentType = contentType;
    }

    public FileBody(File file, String contentType, String contentKey) {
        this(file, contentType);
        this.contentKey = contentKey;
    }

    public File getFile() {
        return file;
    }

    public String getContentType() {
        return contentType;
    }

    public String getContentKey() {
        return contentKey;
    }

    public long length() {
        return file == null ? 0 : file.length();
    }

    /** Reads up to buffer.length bytes at position; -1 at the end of the file. */
    public synchronized int read(long position, byte[] buffer) throws IOException {
        if (input == null) {
            input = new RandomAccessFile(file, "r");
        }
        input.seek(position);
        return input.read(buffer);
    }

    public synchronized void close() {
        if (input != null) {
            try {
                input.close();
            } catch (IOException ignored) {
            }
            input = null;
        }
    }
}
