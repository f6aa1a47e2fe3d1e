/*
 * Runs as a foreground service that copies the device log into log.txt under the external cache
 * directory. onCreate posts the notification, then starts a background thread. That thread
 * repeatedly dumps the log buffer and clears it, skips lines it has recently seen, prefixes each
 * line with the current year and appends it to the file. The static isRunning flag is shared by
 * the thread, onCreate and onDestroy: it stops a second onCreate from starting another thread, and
 * clearing it ends the loop.
 */
package com.jalvifen.zenvafen3.iot;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.lorrerel.java_memory_leak_fixer_android_extension.R;
import com.jalvifen.zenvafen3.business.NotificationHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LogObserverService extends Service {
    /**
     * The flag is volatile so the logging thread sees a false written by onDestroy or by the
     * thread's own line limit.
     */
    private static volatile boolean isRunning;

    /**
     * Holds the hash codes of recently written lines. Because sizeOf returns 1, the limit of 1000
     * counts entries, so storing the 1001st hash evicts the oldest one.
     */
    private android.util.LruCache<Integer, String> lineHashCache =
            new android.util.LruCache<Integer,String> (1000) {
        @Override
        protected int sizeOf(Integer key, String value) {
            return 1;
        }
    };
    private static String channelId;

    /**
     * Removes the record stored under id 100, the same id that onCreate passes to startForeground
     * and recordNotification.
     */
    public static void updateNotification() {
        NotificationHelper.removeForegroundServiceRecord(100, channelId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        final NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(getApplicationContext(),
                    NotificationHelper.Companion.getDebugChannelId());
        } else {
            builder = new NotificationCompat.Builder(getApplicationContext());
        }

        Bitmap bitmap1 = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
        builder.setLargeIcon(bitmap1);
        Notification notification = builder.build();
        channelId = NotificationCompat.getChannelId(notification);
        // The foreground start and the record happen on every onCreate, before the isRunning
        // check. Only the thread start is skipped when a thread is already running.
        startForeground(100, notification);
        NotificationHelper.recordNotification(100, notification);

        Log.i("LogObserverService", "onCreate");

        if (isRunning) {
            return;
        }

        isRunning = true;

        final String logFilePath = getExternalCacheDir().getAbsolutePath() + File.separator + "log.txt";

        new Thread() {
            public void run() {
                FileOutputStream fileOutputStream = null;

                try {
                    ArrayList<String> commandLines = new ArrayList();
                    commandLines.add("logcat");
                    commandLines.add("-d");
                    commandLines.add("-v");
                    commandLines.add("time");


                    ArrayList<String> clearCommandLines = new ArrayList();
                    clearCommandLines.add("logcat");
                    clearCommandLines.add("-c");

                    File logFile = new File(logFilePath);
                    if (logFile.exists()) {
                        java.util.Calendar logCal = java.util.Calendar.getInstance();
                        java.util.Calendar nowCal = java.util.Calendar.getInstance();
                        logCal.setTimeInMillis(logFile.lastModified());
                        // The old log is deleted if it was last written in another calendar year,
                        // or more than five days earlier in this year. A file modified on day 10
                        // and checked on day 16 gives 6 > 5, so it is deleted. A file from the
                        // last day of the previous year is also deleted on the first day of this
                        // year.
                        if (logCal.get(java.util.Calendar.YEAR) !=
                                nowCal.get(java.util.Calendar.YEAR) ||
                                nowCal.get(java.util.Calendar.DAY_OF_YEAR) -
                                        logCal.get(java.util.Calendar.DAY_OF_YEAR) > 5) {
                            logFile.delete();
                        }
                    }

                    // Append mode means a file that was kept keeps growing across service runs.
                    fileOutputStream = new FileOutputStream(logFile, true);

                    while (isRunning) {
                        // With -d, logcat prints the current buffer and exits, so readLine reaches
                        // end of stream and the outer loop starts a new dump.
                        Process logcatProcess = Runtime.getRuntime().exec(commandLines.toArray(new String[commandLines.size()]));
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(logcatProcess.getInputStream()));

                        try {
                            // Clearing right after starting the dump keeps the next dump from
                            // returning the same lines again.
                            Process clearProcess = Runtime.getRuntime().exec(clearCommandLines.toArray(new String[clearCommandLines.size()]));
                            clearProcess.waitFor();
                            clearProcess.destroy();
                        } catch (Exception ex2) {
                            ex2.printStackTrace();
                        }

                        String line = null;
                        String lineTerminator = System.getProperty("line.separator");
                        // The pattern yields only the current year and a dash. logcat's time
                        // format starts each line with month and day, so together they form a full
                        // date, taken from the clock at write time rather than from the line.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-");
                        int totalCount = 0;
                        while (isRunning && (line = bufferedReader.readLine()) != null) {

                            try {
                                Process clearProcess = Runtime.getRuntime().exec(clearCommandLines.toArray(new String[clearCommandLines.size()]));
                                clearProcess.waitFor();
                                clearProcess.destroy();
                            } catch (Exception ex2) {
                                ex2.printStackTrace();
                            }

                            final String rawLine = line;

                            // A line is skipped whenever its hash is still cached. This skips
                            // repeats within the last 1000 stored hashes, and also any different
                            // line that happens to have the same hash.
                            int rawLineHashCode = rawLine.hashCode();
                            if (lineHashCache.get(rawLineHashCode) != null) {
                                continue;
                            }
                            lineHashCache.put(rawLineHashCode, "");

                            line = simpleDateFormat.format(new Date(System.currentTimeMillis())) + line;

                            fileOutputStream.write(line.getBytes());
                            fileOutputStream.write(lineTerminator.getBytes());

                            totalCount += 1;
                            fileOutputStream.flush();
                            // Sleeping 200 ms after each written line caps output at about five
                            // lines per second.
                            Thread.sleep(200);

                            // totalCount restarts for each dump. Passing 500000 lines in a single
                            // dump clears the shared flag, which ends both loops and lets a later
                            // onCreate start a new thread.
                            if (totalCount > 500000) {
                                isRunning = false;
                            }
                        }
                        bufferedReader.close();
                        logcatProcess.destroy();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    try {
                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                    } catch (IOException ex2) {
                        ex2.printStackTrace();
                    }
                }
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        // The thread notices this at its next loop check, after its current read and sleep finish.
        isRunning = false;
        updateNotification();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int ret = super.onStartCommand(intent, 2, startId);
        return ret;
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
