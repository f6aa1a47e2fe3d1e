/*
 * Reads the file parts of a multipart/form-data body, as UploadFileHttpEngine writes them, for
 * the stand-in server's upload service.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class Multipart {
    private Multipart() {
    }

    /** The contents of the parts that carry a filename, in body order. */
    static List<byte[]> fileParts(byte[] body, String boundary) {
        List<byte[]> files = new ArrayList<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.ISO_8859_1);
            int next = indexOf(body, delimiter, headerEnd + 4);
            if (next < 0) break;
            int end = next;
            // the part's content ends before the CRLF that precedes the next delimiter
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            if (headers.toLowerCase().contains("filename=")) {
                files.add(Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, end)));
            }
            pos = next;
        }
        return files;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
