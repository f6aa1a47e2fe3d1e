/*
 * Stand-in for mobile-ffmpeg's FFmpeg (com.arthenica.mobileffmpeg; native, not served): runs an
 * ffmpeg command line with the ffmpeg program installed on the machine, when there is one, and
 * returns its exit code (0 = success; 255 when no ffmpeg can be run). cancel() stops the running
 * command.
 */
package com.arthenica.mobileffmpeg;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FFmpeg {
    public static final int RETURN_CODE_SUCCESS = 0;
    public static final int RETURN_CODE_CANCEL = 255;

    private static volatile Process running;

    public static int execute(String command) {
        List<String> args = new ArrayList<>();
        args.add("ffmpeg");
        for (String a : command.trim().split("\\s+")) {
            if (!a.isEmpty()) {
                args.add(a);
            }
        }
        try {
            Process p = new ProcessBuilder(args).redirectErrorStream(true).start();
            running = p;
            try (InputStream in = p.getInputStream()) {
                byte[] buf = new byte[4096];
                while (in.read(buf) != -1) {
                    // the output is only drained
                }
            }
            return p.waitFor();
        } catch (IOException e) {
            return RETURN_CODE_CANCEL;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return RETURN_CODE_CANCEL;
        } finally {
            running = null;
        }
    }

    public static void cancel() {
        Process p = running;
        if (p != null) {
            p.destroy();
        }
    }
}
