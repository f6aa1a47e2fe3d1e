/*
 * Records this app's logcat output to an encrypted file for a debug period set per account in
 * remote config, then compresses it with 7z, uploads it and reports the resulting file id to Bmob.
 * startFromUserConfig picks the signed-in user's config, and startFromRemoteDebugConfig merges it
 * into the per-account list persisted in AppConfig. checkIfNeedFinish, scheduleFinish and
 * processPendingConfigs then run on the background debugThread, either starting or stopping the
 * recording or merging older logs. The long-lived recordThread and a short-lived
 * SaveLogRecordThread share the static currentConfig. They coordinate by waiting on and notifying
 * the alphabet array's monitor. debugDuration acts as a state: above zero means recording for that
 * many milliseconds, zero means sending, and below zero means marked for deletion.
 */
package com.jalvifen.zenvafen3.debug;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.WindowManager;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;

import com.lorrerel.qutts.ApiCall;
import com.lorrerel.qutts.RequestSender;
import com.lorrerel.qutts.UploadRequest;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.gson.JsonElement;
import com.hzy.libp7zip.P7ZipApi;
import com.zenvafen.timsdk.MyKotlinExtensionsKt;
import com.zenvafen.timsdk.TimSdk;
import com.zenvafen.timsdk.utils.Base64Cipher;
import com.jalvifen.zenvafen3.business.RemoteConfigHelper;
import com.jalvifen.zenvafen3.config.AppConfig;
import com.jalvifen.zenvafen3.config.ZenvafenApi;
import com.jalvifen.zenvafen3.entity.ZenvafenUser;
import com.jalvifen.zenvafen3.iot.MqttLogger;
import com.jalvifen.zenvafen3.utils.KotlinExtensionsKt;
import com.jalvifen.zenvafen3.utils.StorageUtils;
import com.jalvifen.zenvafen3.utils.DebugLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.io.FilesKt;

import kotlin.jvm.functions.Function1;

import upload.FileBody;

/**
 * 调试日志管理器
 */
public class DebugManager {
    /**
     * Holds the 62 digits and letters that buildLogFileName maps characters onto; the same array's
     * monitor also guards currentConfig and wakes recordThread.
     */
    private static char[] alphabet = new char[62];//字母

    static {
        // Fills indexes 0-9 with digits, 10-35 with lowercase letters and 36-61 with uppercase
        // letters, so index 40 is 'E'.
        int index = 0;
        for (char c = '0'; c <= '9'; c++) {
            alphabet[index++] = c;
        }
        for (char c = 'a'; c <= 'z'; c++) {
            alphabet[index++] = c;
        }
        for (char c = 'A'; c <= 'Z'; c++) {
            alphabet[index++] = c;
        }
    }

    /**
     * Background HandlerThread whose looper runs handler; it is started in the static block so
     * getLooper can be used at any later point.
     */
    private static DebugThread debugThread = new DebugThread("ZenvaFenDebugCoreThread");
    /**
     * Created lazily on debugThread's looper by checkIfNeedFinish or checkDebugTask;
     * scheduleFinish assumes it already exists.
     */
    private static Handler handler;
    /**
     * Collects configs waiting for processPendingConfigs in insertion order, so the last element
     * is the one added most recently.
     */
    private static LinkedHashSet<DebugConfig>  pendingConfigs = new LinkedHashSet<DebugConfig>();
    /**
     * Counts how often each logcat line hash has been seen, across all recordings; at most 1000
     * hashes are kept before the least recently used are evicted.
     */
    private static LruCache<Integer, Integer> logCountCache = new LruCache<Integer, Integer>(1000){
        @Override
        protected int sizeOf(Integer s, Integer b) {
            // Each entry weighs 1, so the cache's capacity of 1000 is a count of distinct hashes.
            return 1;
        }
    };

    /**
     * SystemClock.elapsedRealtime of the last remote config fetch; 0 means no fetch has happened
     * yet.
     */
    private static long lastFetchTime;
    /**
     * Produces exactly 23 characters, the same width as the plain prefix SaveLogRecordThread
     * writes, so every line of a log file starts the same way.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private static String osInfo;
    private static String phoneInfo;
    private static byte[] lineSeparator;
    /**
     * The config being recorded, or null when recording is off; written only under the alphabet
     * lock, and recordThread compares its snapshot against it by identity to notice a change.
     */
    private static LocalDebugConfig currentConfig;
    /**
     * Lets recordThread silence log() for one call; every log() call checks it.
     */
    private static boolean logEnabled = true;

    static {
        // debugThread is started before any handler is built on its looper.
        debugThread.start();
        // Builds a one-line OS summary that is written into every log file and sent with the Bmob
        // record.
        if(osInfo == null) {
            StringBuilder builder = new StringBuilder();
            builder.append("Android ").append(Build.VERSION.RELEASE) ;
            builder.append(",API ").append(Build.VERSION.SDK_INT);
            // BASE_OS exists from API 23, so older devices skip it.
            if(Build.VERSION.SDK_INT >= 23 && !TextUtils.isEmpty(Build.VERSION.BASE_OS))
                builder.append(", ").append(Build.VERSION.BASE_OS);
            builder.append(", ").append(ZenvafenApi.getBuildProperty("FINGERPRINT"));
            builder.append(", ").append(ZenvafenApi.getBuildProperty("ID"));

            osInfo = builder.toString();
        }

        if(phoneInfo == null) {
            // getRealMetrics gives the full display size, including system bars; this runs when
            // the class loads, so AppConfig's app context must already be set by then.
            WindowManager wm = (WindowManager) AppConfig.getAppContext().getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics measure = new DisplayMetrics();
            wm.getDefaultDisplay().getRealMetrics(measure);

            StringBuilder builder = new StringBuilder();
            builder.append(ZenvafenApi.getBuildProperty("MANUFACTURER"));
            builder.append(",").append(ZenvafenApi.getBuildProperty("BRAND"));
            builder.append(",").append(ZenvafenApi.getBuildProperty("MODEL"));
            builder.append(",").append(ZenvafenApi.getBuildProperty("DEVICE"));
            builder.append(",").append(ZenvafenApi.getBuildProperty("PRODUCT"));
            builder.append(",").append(ZenvafenApi.getBuildProperty("BOARD"));
            builder.append(",").append(ZenvafenApi.getBuildProperty("DISPLAY"));
            builder.append(" (").append(measure.widthPixels).append("x").append(measure.heightPixels);
            builder.append(",").append(measure.density);
            builder.append(",").append(measure.densityDpi);
            builder.append(") ").append(ZenvafenApi.getBuildProperty("HARDWARE"));
            builder.append(",").append(ZenvafenApi.getBuildProperty("SOC_MANUFACTURER"));
            builder.append(",").append(ZenvafenApi.getBuildProperty("SOC_MODEL"));
            builder.append(",").append(ZenvafenApi.getBuildProperty("SUPPORTED_ABIS"));

            phoneInfo = builder.toString();
        }

        // Platform line separator bytes, appended after every encrypted line.
        lineSeparator = System.getProperty("line.separator").getBytes();
    }


    /**
     * 从RemoteConfig中获取最新记录的配置文件
     */
    public static void startFromUserConfig(){
        // Finds the signed-in user's entry among the remote debug configs and starts or stops
        // recording accordingly; no user, no configs or no match all pass null, which stops
        // recording and deletes stored logs.
        ZenvafenUser currentUser = AppConfig.getCurrentUser();
        DebugConfig debugConfig = null;
        List<DebugConfig> configs = RemoteConfigHelper.Companion.getDebugConfigs();
        if(configs != null && currentUser != null && configs.size() > 0){
            String loginName = currentUser.getLoginName();
            for(DebugConfig config : configs){
                // The loop never breaks, so when several configs match the login name ignoring
                // case, the last one wins.
                if(loginName.equalsIgnoreCase(config.account))
                    debugConfig = config;
            }
        }
        startFromRemoteDebugConfig(debugConfig);
    }

    /**
     * 监听远程触发调试进行数据记录采集
     * @param debugCnofig 配置
     */
    private static void startFromRemoteDebugConfig(final DebugConfig debugCnofig) {
        // Merges a remote config into the account's persisted LocalDebugConfig list and schedules
        // every entry through checkIfNeedFinish; null instead stops recording and clears stored
        // debug state.
        Log.d("DebugManager", "startFromRemoteDebugConfig " + debugCnofig);

        if (debugCnofig == null) {
            //DebugConfig 为空，作为关闭调试操作，会关闭所有正在调试的，并且删除所有未上传的文件
            final ZenvafenUser currentUser = AppConfig.getCurrentUser();
            stopRecord();
            // With a signed-in user, only that user's lowercase key is handled and each listed
            // config's log and 7z files are deleted; with no user, any debug key causes the whole
            // debug directory to be deleted. The callback returns true for each key it handled.
            AppConfig.removeMatching(new Function1<String, Boolean>() {
                @Override
                public Boolean invoke(String s) {
                    if (currentUser != null) {
                        // Matches the key built by buildUserConfigKey, which also lowercases the
                        // account.
                        if (s.equals("Key_Debug_" + currentUser.LoginName.toLowerCase())) {
                            List<LocalDebugConfig> configList = AppConfig.getList(buildUserConfigKey(currentUser.LoginName), LocalDebugConfig.class);
                            if(configList != null) {
                                for (LocalDebugConfig debugConfig : configList) {
                                    File file = getLogFile(debugConfig);
                                    if (file != null) {
                                        file.delete();
                                        replaceExtension(file, "7z").delete();
                                    }
                                }
                            }
                            return true;
                        }
                    } else {
                        if (s.startsWith("Key_Debug_")) {
                            FilesKt.deleteRecursively(StorageUtils.getNamedDir(AppConfig.getAppContext(), "debug"));
                            return true;
                        }
                    }
                    return false;
                }
            });
            return;
        }
        // Turns on verbose logging in the app's own logger, the TIM SDK, the request layer and the
        // MQTT logger, so their output reaches logcat while recording.
        DebugLog.facade.enableDebugLog();
        TimSdk.Companion.setDebugMode(true);
        RequestSender.debugEnabled = true;
        MqttLogger.Companion.setDebugEnabled(true);

        AppConfig.ConfigKey key = buildUserConfigKey(debugCnofig.account);
        // A missing list starts empty, so a config seen for the first time gets a new
        // LocalDebugConfig below.
        List<LocalDebugConfig> configList = key == null ? null : AppConfig.getList(key, LocalDebugConfig.class);
        boolean exist = false;
        if(configList == null) {
            configList = new ArrayList<LocalDebugConfig>();
        }
        List<LocalDebugConfig> deleteList = new ArrayList<LocalDebugConfig>();
        DebugConfig currentConfig = debugCnofig; // If exist, use old config
        // get current, if not exist, create new one

        for(LocalDebugConfig config : configList) {
            // An entry matches on exact version and account compared ignoring case; the first such
            // entry becomes the working config, so its recordStartTime, fileId and isSent carry
            // over.
            if(currentConfig != null && config.version.equals(currentConfig.version) && config.account.equalsIgnoreCase(currentConfig.account)) {
                exist = true;
                // The stored entry takes a new duration only when the remote one is a higher
                // versionCode; it is then reset to unsent with no fileId so it records and uploads
                // again. The stored versionCode itself is left as it was.
                if(config.debugDuration != currentConfig.debugDuration && config.versionCode < currentConfig.versionCode) {
                    config.debugDuration = currentConfig.debugDuration;
                    config.isSent = false;
                    config.fileId = "";
                }
                currentConfig = config;
            } else {
                // Entries that do not match are still scheduled so they can finish, upload or be
                // deleted.
                checkIfNeedFinish(config);
            }
            // A negative duration was set by processPendingConfigs on logs already merged into a
            // combined file, so such entries are dropped from the list.
            if(config.debugDuration < 0) {
                log("DebugManager", "startFromRemoteDebugConfig will delte:" + currentConfig);
                deleteList.add(config);
            }
        }
        if(currentConfig != null) {
            if(!exist) {
                // A new entry starts its recording window now; for example, a duration of 600000
                // records for ten minutes from this call.
                LocalDebugConfig newConfig = new LocalDebugConfig(currentConfig);
                newConfig.recordStartTime = System.currentTimeMillis();
                configList.add(newConfig);
                currentConfig = newConfig;
            }
            // The working config is always a LocalDebugConfig at this point, either the matched
            // stored entry or the one just created.
            checkIfNeedFinish((LocalDebugConfig) currentConfig);
        }
        if(!deleteList.isEmpty()) {
            // Delete in deleteList
            configList.removeAll(deleteList);
        }

        // Save current config list
        if(configList.isEmpty()) {
            // No config
            if(key != null) {
                // Clears the stored key when nothing is left to track.
                AppConfig.put(key, null);
            }
        } else {
            AppConfig.put(key, configList);
        }
    }

    /**
     * Routes messages through LogUtil unless recordThread has cleared logEnabled for one call.
     */
    private static void log(String tag, String message) {
        if (logEnabled)
            DebugLog.facade.log(tag, message);
    }

    /**
     * 开始录制本地日志（logcat）
     * @param config 配置
     */
    private static void startRecord(LocalDebugConfig config) {
        // Publishes the config under the alphabet lock and wakes recordThread from its 60 second
        // wait so it picks the config up at once.
        synchronized(alphabet) {
            currentConfig = config;
            alphabet.notifyAll();
        }
        Log.i("DebugManager", "startRecord " + config);
        // recordThread is started on the first call only; later calls only replace currentConfig.
        if(recordThread.getState() == Thread.State.NEW)
            recordThread.start();
    }

    /**
     * 停止录制本地日志
     */
    private static void stopRecord() {
        // Clearing currentConfig makes recordThread's inner loops and any SaveLogRecordThread end,
        // because both compare their snapshot with it.
        synchronized(alphabet) {
            currentConfig = null;
            alphabet.notifyAll();
        }
        Log.i("DebugManager", "stopRecord");
    }

    /**
     * Loops forever: while a config with positive duration is current it streams logcat into the
     * encrypted file, and otherwise it waits on alphabet and retries the upload or report for a
     * config left in sending state.
     */
    private static Thread recordThread = new Thread("ZenvaFenDebugRecordThread") {
        @Override
        public void run() {
            while (true) {
                // One read of the shared field, so every later check in this pass refers to the
                // same config object.
                final LocalDebugConfig config = currentConfig; // Keep the snapshot of debug config
                // Only a config that is still recording opens a file; a config in sending state,
                // with duration 0, skips to the retry checks below.
                if(config != null && config.debugDuration > 0) {
                    File file = getLogFile(config);
                    if(file != null) {
                        ArrayList<String> logcatArgs = new ArrayList<String>();
                        logcatArgs.add("logcat");
                        logcatArgs.add("-v");
                        logcatArgs.add("threadtime"); // format of the log
                        ArrayList<String> logcatClearArgs = new ArrayList<String>();
                        logcatClearArgs.add("logcat");
                        logcatClearArgs.add("-c");
                        byte[] key = buildFileKey(config.version);
                        FileOutputStream fos = null;
                        SaveLogRecordThread saveThread = null;
                        boolean completed = false;
                        try {
                            // The file is opened in append mode, so recording resumed for the same
                            // config continues the same file; only an empty file gets the START
                            // header and device info.
                            File parent = file.getParentFile();
                            if (!parent.exists()) {
                                parent.mkdirs();
                            }
                            fos = new FileOutputStream(file, true);
                            if(file.length() == 0) {
                                // new file
                                fos.write(buildHeader(config, false).getBytes());
                                fos.write(lineSeparator);
                                writeLine(key, fos, "OsInfo [ " + osInfo + " ]  PhoneInfo [ " + phoneInfo + " ]");
                                writeLine(key, fos, getGmsInfo());
                            }

                            // Execute this loop just when debugging
                            while(currentConfig == config && (System.currentTimeMillis() - config.recordStartTime) < config.debugDuration && (System.currentTimeMillis() - config.recordStartTime) > 0) {
                                // Streams logcat in threadtime format, whose lines begin "MM-DD
                                // HH:MM:SS.mmm", then clears the buffer with -c. If the stream
                                // ends, the outer loop starts logcat again while the window is
                                // still open, and the clear keeps old lines from being read a
                                // second time. Both loops also stop when the elapsed time is zero
                                // or negative, for example when recordStartTime lies in the
                                // future.
                                Process logProcess = Runtime.getRuntime().exec(logcatArgs.toArray(new String[logcatArgs.size()]));
                                BufferedReader bufferedReader = new BufferedReader(
                                        new InputStreamReader(logProcess.getInputStream()));
                                try {
                                    Runtime.getRuntime().exec(logcatClearArgs.toArray(new String[logcatClearArgs.size()]));
                                } catch (Exception e){
                                    e.printStackTrace();
                                }

                                String line = null;
                                while(currentConfig == config && (System.currentTimeMillis() - config.recordStartTime) < config.debugDuration && (System.currentTimeMillis() - config.recordStartTime) > 0) {
                                    line = bufferedReader.readLine();
                                    if(line == null) {
                                        // No more data
                                        break;
                                    }
                                    // Drops repeated lines: a hash is written while its count is 0
                                    // to 10, and from the twelfth occurrence on it is skipped,
                                    // unless the cache has evicted it.
                                    int hashcode = line.hashCode();
                                    Integer counr = (Integer)logCountCache.get(hashcode);
                                    if(counr != null && counr > 10) {
                                        continue;
                                    }else {
                                        if(counr == null) counr = 0;
                                        counr ++;
                                        logCountCache.put(hashcode, counr);
                                    }

                                    long timestamp = System.currentTimeMillis();
                                    // enqueue returns false once the writer has quit after being
                                    // idle, so a new writer is started on the same stream; start
                                    // sets running first, so the retry is accepted.
                                    if(saveThread != null && saveThread.isRunning()) {
                                        // Save to buffer
                                        if(!saveThread.enqueue(timestamp, line)) {
                                            // The thread quit for too long idle time
                                            saveThread = new SaveLogRecordThread(config, key, fos);
                                            saveThread.start();
                                            saveThread.enqueue(timestamp, line); // No need to check the result
                                        }
                                    } else {
                                        // The first line of a pass creates the writer thread.
                                        saveThread = new SaveLogRecordThread(config, key, fos);
                                        saveThread.start();
                                        saveThread.enqueue(timestamp, line);
                                    }
                                    // Clearing logEnabled makes this per-line log() call do
                                    // nothing. The 10 ms wait paces the reader, and stopRecord or
                                    // startRecord can cut it short with notifyAll.
                                    synchronized (alphabet) {
                                        String tag = "ZenvaFenDebugCoreThread waiting: debugConfig" + config;
                                        logEnabled = false;
                                        log("DebugManager", tag);
                                        logEnabled = true;
                                        alphabet.wait(10);
                                    }

                                }

                                logProcess.destroy();
                                try {
                                    bufferedReader.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                log("DebugManager", "ZenvaFenDebugCoreThread is waiting for SaveLogRecordThread save, currentLocalDebugConfig = " + currentConfig);
                                // The writer is asked to stop and polled every 100 ms until it has
                                // drained its queue. This way the tail lines and footer below
                                // never interleave with log entries on the shared stream.
                                if(saveThread != null) {
                                    saveThread.stopRequested = true;
                                    while(saveThread.isRunning()) {
                                        Thread.sleep(100);
                                    }
                                }
                                log("DebugManager", "ZenvaFenDebugCoreThread the SaveLogRecordThread save completed");


                            }
                            // The device info and END footer are written once the recording window
                            // closes or the config changes.
                            writeLine(key, fos, "OsInfo [ " + osInfo + " ]  PhoneInfo [ " + phoneInfo + " ]");
                            writeLine(key, fos, getGmsInfo());

                            String footer = buildHeader(config, true);
                            fos.write(footer.getBytes());
                            completed = true;

                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if(fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // Upload only when the recording finished without error
                                if(completed) {
                                    synchronized (alphabet) {
                                        // Uploads only when the same config is still current and
                                        // its window has fully passed; a config replaced part way
                                        // is left to processPendingConfigs.
                                        if(currentConfig == config && (System.currentTimeMillis() - config.recordStartTime) >= config.debugDuration){
                                            log("DebugManager", "ZenvaFenDebugCoreThread startUploadFile1");
                                            uploadLogFile(config);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                synchronized (alphabet) {
                    // Waits up to a minute when nothing is recording, or when the snapshot is still
                    // the current config, so failed recording passes and send retries are paced.
                    // notifyRunnable and startRecord can wake it early.
                    if(currentConfig == null || currentConfig == config) {
                        try {
                            log("DebugManager", "ZenvaFenDebugCoreThread waiting...: currentLocalDebugConfig" + currentConfig + " debugConfig " + config);
                            alphabet.wait(60000);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }

                // A config in sending state is reported again once it has a fileId. Without one,
                // it is uploaded again only after 5 minutes since startSendTime, which
                // uploadLogFile resets.
                if(config != null && config.debugDuration == 0L && !config.isSent) {
                    if(!config.fileId.isEmpty()) {
                        log("DebugManager", "ZenvaFenDebugCoreThread report");
                        reportToBmob(config);
                    } else if(System.currentTimeMillis() - config.startSendTime >= 5 * 60 * 1000) {
                        // timeout
                        log("DebugManager", "ZenvaFenDebugCoreThread startUploadFile");
                        uploadLogFile(config);
                    }
                }
            }
        }
    };

    /**
     * Build log file name.
     */
    public static String buildLogFileName(String account, String version, int versionCode) {
        // Maps each character of "account@version:versionCode" onto the 62-character alphabet,
        // shifted by the string's length. For example, "a@1:2" has length 5, so 'a' (97) gives
        // (97+5)%62=40, which is 'E', and the whole name is "E7S1T.log". The same inputs always
        // give the same name, which getLogFile relies on.
        String quoteString = account + "@" + version + ":" + versionCode;
        int cycle = quoteString.length();
        char[] quoteChars = quoteString.toCharArray();
        StringBuffer results = new StringBuffer();
        for (char c : quoteChars) {
            results.append(alphabet[(c + cycle) % alphabet.length]);
        }
        results.append(".log");
        return results.toString();
    }

    /**
     * Queues a config and runs processPendingConfigs 120 ms later on debugThread, so configs
     * checked in one burst are handled together.
     */
    private static void scheduleFinish(LocalDebugConfig debugConfig) {
        pendingConfigs.add(debugConfig);
        // Each call posts another run; runs after the first find the set empty and return at once.
        handler.postDelayed(finishRunnable, 120);
    }

    /**
     * Kept in one field so checkIfNeedFinish can remove the pending run by identity.
     */
    private static final Runnable finishRunnable = () -> processPendingConfigs();

    /**
     * 把点时间内的all config的日志合并，把更老的config的文件删除，以防占用空间
     */
    private static void processPendingConfigs() {
        // Works on the most recently queued config and, when two or more were queued together,
        // merges the older logs into one combined file and uploads it.
        if(pendingConfigs.isEmpty())
            return;

        // The set is copied and cleared first, so configs queued while this runs go to the next
        // run.
        LocalDebugConfig[] debugConfigs = pendingConfigs.toArray(new LocalDebugConfig[0]);
        pendingConfigs.clear();

        long now = System.currentTimeMillis();
        LocalDebugConfig latest = debugConfigs[debugConfigs.length - 1];
        // If the latest config's window has passed, recording stops and it moves on to upload or
        // report; otherwise it becomes the recording config.
        if(now - latest.recordStartTime >= latest.debugDuration) {
            stopRecord();
            if(latest.fileId.isEmpty()) {
                uploadLogFile(latest);
            } else {
                if(!latest.isSent) {
                    reportToBmob(latest);
                }
            }
        } else {
            startRecord(latest);
        }


        // The 200 ms sleep gives recordThread time to react to the start or stop above before
        // older files are read.
        if(debugConfigs.length >= 2) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            LocalDebugConfig old = debugConfigs[debugConfigs.length - 2];
            // The combined config copies the second-newest config, and its version gets a
            // "[BrokeBy<version>@<versionCode>]" suffix naming the latest config, so it gets its
            // own file name.
            LocalDebugConfig combined = new LocalDebugConfig(old);
            combined.recordStartTime = System.currentTimeMillis();
            String brokenBy = "[BrokeBy" + latest.version + "@" + latest.versionCode + "]";
            // If the second-newest config already carries this suffix, it is a combined log left
            // in sending state without a fileId, so it is only uploaded again.
            if(old.version.endsWith(brokenBy) && old.debugDuration == 0L && old.fileId.isEmpty()) {
                uploadLogFile(old);
                return;
            } else {
                combined.version = combined.version + brokenBy;
            }

            File finalFile = getLogFile(combined);
            // Merging needs the older config to still have recording time; a config with duration
            // 0 or below is not merged.
            if(finalFile != null && old.debugDuration > 0L) {
                File parent = finalFile.getParentFile();
                if (!parent.exists()) {
                    parent.mkdirs();
                }
                if(finalFile.exists()) {
                    finalFile.delete();
                    File zip = replaceExtension(finalFile, "7z");
                    zip.delete();
                }

                try {
                    // Writes a START header, then the lines of every queued config's file except
                    // the latest in order, then an END footer; an existing combined file and its
                    // 7z are removed first.
                    BufferedWriter writer = new BufferedWriter(new FileWriter(finalFile));

                    writer.write(buildHeader(combined, false));
                    writer.newLine();
                    for (int i = 0; i < debugConfigs.length - 1; i++) {
                        DebugConfig debugConfig = debugConfigs[i];
                        File file = getLogFile(debugConfig);
                        if(file.exists()) {
                            if(file.length() > 0) {
                                BufferedReader reader = new BufferedReader(new FileReader(file));
                                String line;
                                while ((line = reader.readLine()) != null) {
                                    writer.write(line);
                                    writer.newLine();
                                    writer.flush();
                                }
                                reader.close();
                            }
                        }
                    }

                    writer.write(buildHeader(combined, true));
                    writer.flush();
                    writer.close();

                    // Configs older than the second-newest are marked -1, so
                    // startFromRemoteDebugConfig drops them from the list later.
                    for(int i = 0; i < debugConfigs.length - 2; i++) {
                        DebugConfig debugConfig = debugConfigs[i];
                        debugConfig.debugDuration = -1L;
                    }

                    File sampleFile = getLogFile(old);
                    // After this rename getLogFile(old) resolves to the combined file, so
                    // uploadLogFile compresses the merged log, while sampleFile still refers to
                    // the older file.
                    old.version = combined.version; // Change the version string
                    // The older file and its 7z are deleted only when uploadLogFile returns true.
                    if(uploadLogFile(old)) {
                        // delete the old file
                        if(sampleFile != null) {
                            sampleFile.delete();
                            replaceExtension(sampleFile, "7z").delete();
                        }
                    }
                    // The files of configs older than the second-newest are removed now that their
                    // lines are in the combined file.
                    for(int i = 0; i < debugConfigs.length - 2; i++) {
                        DebugConfig debugConfig = debugConfigs[i];
                        debugConfig.debugDuration = -1L;
                        File file = getLogFile(debugConfig);
                        file.delete();
                        replaceExtension(file, "7z").delete();
                    }
                } catch (Exception e) {
                    CrashManager.logException(e);
                }
            }


        }
    }


    /**
     * Writes queued logcat lines to the shared stream off the reading thread, and quits when
     * stopped, when its config stops being current, or after finding the queue empty 11 times.
     */
    private static class SaveLogRecordThread extends Thread  {
        private List<LogEntry> entries = new ArrayList<LogEntry>();
        /**
         * Sentinel meaning "no entry on hand", distinct from null, which makes run wait before
         * looking again.
         */
        private final static LogEntry emptyEntry = new LogEntry();
        private volatile boolean stopRequested;
        private byte[] key;
        private SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-");
        private FileOutputStream outputStream;
        /**
         * Set true in start before the thread runs and false only after the remaining queue is
         * written; enqueue and recordThread's stop wait both read it.
         */
        private volatile boolean running = false;
        LocalDebugConfig debugConfig;

        public SaveLogRecordThread(LocalDebugConfig debugConfig, byte[] key, FileOutputStream outputStream) {
            this.debugConfig = debugConfig;
            this.key = key;
            this.outputStream = outputStream;
        }

        @Override
        public void run() {
            // The loop takes an entry first, waits up to 5 seconds if there is none, writes what
            // it holds, and then takes the next entry or the sentinel.
            LogEntry entry = emptyEntry;
            int countOfNoEntry = 0;
            // countOfNoEntry is never reset, so it counts every empty check over the thread's
            // whole life, not consecutive ones.
            while (!stopRequested && debugConfig == DebugManager.currentConfig && entry != null && countOfNoEntry < 11) {
                if(entry == emptyEntry) {
                    entry = null; // This will cause a wait second. it prevents the wait been called when count of entries are not zero, but only 1 entry is in process.
                    synchronized (entries) {
                        if(entries.size() > 0) {
                            entry = entries.remove(0);
                        }
                    }
                }
                // enqueue calls notify, so a new line ends this wait early.
                if(entry == null) {
                    try {
                        synchronized (entries) {
                            entries.wait(5000);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    writeEntry(entry);
                }
                // An empty queue leaves the sentinel and counts one more empty check, which ends
                // the thread after the eleventh.
                synchronized (entries) {
                    if(entries.size() > 0) {
                        entry = entries.remove(0);
                    } else {
                        entry = emptyEntry;
                        countOfNoEntry++;
                    }
                }
            }
            // Save remains
            synchronized (entries) {
                while(entries.size() > 0) {
                    // Entries still queued after the loop ends are written, so stopRequested does not
                    // lose lines.
                    writeEntry(entries.remove(0));
                }
                // Cleared last, so recordThread's isRunning poll returns only after every queued entry
                // is on disk.
                running = false;
            }
        }

        /**
         * Writes one line: a plain 23-character timestamp and a space, then the encrypted full
         * line, then the separator. A write error is printed and the entry is skipped.
         */
        private void writeEntry(LogEntry entry) {
            try {
                Date now = new Date(entry.timestamp);
                String line = dayFormat.format(now) + entry.message;
                // "yyyy-" plus the threadtime prefix "MM-DD HH:MM:SS.mmm" is 5+18=23 characters,
                // so the substring is the full timestamp.
                String header = line.substring(0, 23) + " ";

                outputStream.write(header.getBytes());
                outputStream.write(Base64Cipher.encryptToBytes(line, key));
                outputStream.write(lineSeparator);
                outputStream.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public synchronized void start() {
            // running is set before the thread starts, so an enqueue straight after start is
            // accepted even if run has not begun.
            running = true;
            super.start();
        }


        public boolean enqueue(long timestamp, String line) {
            synchronized (entries) {
                // Lines are refused once the thread has quit, and the false result tells the
                // caller to start a new writer.
                boolean queued = running;
                if(queued) {
                    LogEntry entry = new LogEntry();
                    entry.timestamp = timestamp;
                    entry.message = line ;
                    entries.add(entry);
                }
                // Notifies even when nothing was queued, which only ends the wait sooner.
                entries.notify();
                return queued;
            }
        }

        public boolean isRunning() {
            return running;
        }

        private static class LogEntry {
            long timestamp;
            String message;
        }
    }


    /**
     * A HandlerThread that defaults to background priority.
     */
    private static class DebugThread extends HandlerThread {
        public DebugThread(String name) {
            this(name, android.os.Process.THREAD_PRIORITY_BACKGROUND);
        }

        public DebugThread(String name, int priority) {
            super(name, priority);
        }
    }

    /**
     * Fetches remote config at most once per 30 minutes, measured on the monotonic clock; the
     * first call always fetches.
     */
    public static void fetchRemoteConfigThrottled(){
        if(lastFetchTime != 0L) {
            long elapsedRealtime = SystemClock.elapsedRealtime();
            if (elapsedRealtime - lastFetchTime > 30*60*1000) {
                lastFetchTime = SystemClock.elapsedRealtime();
            } else {
                return;
            }
        } else {
            lastFetchTime = SystemClock.elapsedRealtime();
        }

        RemoteConfigHelper.Companion.checkLatestVersion(null);
    }

    // No-op
    public static void setHandlerCallback(Handler.Callback callback) {}

    /**
     * One logcat line as the debug screen lists it.
     */
    public static class LogInfo {
        public Date time;
        public int pid;
        public int tid;
        public String tag;
        public String message;
    }

    /**
     * Same line layout as SaveLogRecordThread.writeEntry, but stamped with the current time, for
     * header info lines.
     */
    private static void writeLine(byte[] key, FileOutputStream fos, String line) throws IOException {
        Date now = new Date(System.currentTimeMillis());
        fos.write((timeFormat.format(now) + " ").getBytes());
        fos.write(Base64Cipher.encryptToBytes(line, key));
        fos.write(lineSeparator);
    }

    /**
     * Wakes recordThread from its 60 second wait so it rechecks a config in sending state; it does
     * nothing when no config is current.
     */
    private static final Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            if(currentConfig != null) {
                synchronized (alphabet) {
                    alphabet.notifyAll();
                }
            }
        }
    };

    /**
     * Replaces any earlier archive beside the log and compresses it with 7z at -mx9, the highest
     * level. It returns the archive's fileMd5 value when the command exits with 0, and an empty
     * string otherwise.
     */
    private static String zipLogFile2(File logFile) {
        File zipFile = replaceExtension(logFile, "7z");
        zipFile.delete(); // clean
        // Paths are single-quoted so the command line can split its arguments.
        String cmd2 = String.format("7z a -t7z '%s' '%s' -mx9", zipFile.getAbsolutePath(), logFile.getAbsolutePath());
        int result =  P7ZipApi.executeCommand(cmd2);
        Log.i("DebugManager", "zipLogFile() execute cmd: " + cmd2 + " , result = " + result);
        if(result == 0) {
            // success
            return MyKotlinExtensionsKt.fileMd5(zipFile);
        }
        return "";
    }

    /**
     * Upload log file of {@link LocalDebugConfig}.
     * @param debugConfig config of the log file
     * @return true if success
     */
    private static boolean uploadLogFile(LocalDebugConfig debugConfig) {
        // A one-element array so the anonymous callback can set the result.
        final boolean[] fileUploaded = new boolean[1] ;
        // Entering sending state is persisted before compression or upload, so after a restart the
        // config is not recorded again.
        debugConfig.debugDuration = 0L; // 0 for sending
        debugConfig.startSendTime = System.currentTimeMillis();
        AppConfig.ConfigKey key = buildUserConfigKey(debugConfig.account);
        AppConfig.persist(key);
        final File logFile = getLogFile(debugConfig);
        log("DebugManager", "startUploadFile " + debugConfig + "  log = " + logFile.getAbsolutePath());
        if(logFile.exists() && logFile.length() > 0) {
            log("DebugManager", "start gzip file:" + logFile.getAbsolutePath());
            final File gzipFile = replaceExtension(logFile, "7z");
            // An existing archive is reused only if it is non-empty and its fileMd5 equals the
            // stored zipMd5; otherwise the log is compressed again and the new digest persisted.
            boolean needGzip = !(gzipFile.exists() && gzipFile.length() > 0 && !TextUtils.isEmpty(debugConfig.zipMd5) && debugConfig.zipMd5.equals(MyKotlinExtensionsKt.fileMd5(gzipFile)));
            if(needGzip) {
                // A failed compression returns false with the config left in sending state, which
                // recordThread retries after 5 minutes.
                String gzipMd5 = zipLogFile2(logFile);
                if(TextUtils.isEmpty(gzipMd5)) {
                    log("DebugManager", "gzip file failed:" + logFile.getAbsolutePath());
                    return false;
                }
                debugConfig.zipMd5 = gzipMd5;
                AppConfig.persist(key);
                log("DebugManager", "gzip file success: gzipMd5 "+ debugConfig.zipMd5 + " gzipFile " + gzipFile.getAbsolutePath());
            } else {
                log("DebugManager", "gzip file already exists: gzipMd5 "+ debugConfig.zipMd5 + " gzipFile " + gzipFile.getAbsolutePath());
            }
            log("DebugManager", "startUploadFile uploading file:" + gzipFile.getAbsolutePath());
            // On a valid response with State "ok" and a non-empty uuid, the archive is deleted,
            // the uuid is stored as fileId and persisted, and reportToBmob runs.
            UploadRequest file = UploadRequest.create(new FileBody(gzipFile, "application/x-7z-compressed"));
            RequestSender.send(ZenvafenApi.uploadFile.getApi().withUpload(file), new ZenvafenApi.ResultCallback<JSONObject>() {

                @Override
                public void handleFailure(ApiCall call, Throwable error) {
                    super.handleFailure(call, error);
                    log("DebugManager", "startUploadFile uploading file failed: " + error);
                }

                @Override
                public ZenvafenApi.ApiResponse<JSONObject> parseResult(ApiCall call, Object data) {
                    ZenvafenApi.ApiResponse<JSONObject> response = new ZenvafenApi.ApiResponse<>();
                    // The raw body is decoded as a JSON object; a parse error is logged and leaves
                    // data unset.
                    response.rawData = new String((byte[]) data);
                    try {
                        response.data = new JSONObject(response.rawData);
                    } catch (JSONException e) {
                        CrashManager.logException(e);
                    }
                    return response;
                }

                @Override
                public boolean isValidResponse(ZenvafenApi.ApiResponse<JSONObject> response) {
                    return super.isValidResponse(response) && "ok".equals(response.data.optString("State"));
                }

                @Override
                public void onSuccess(ApiCall apiCall, ZenvafenApi.ApiResponse<JSONObject> response) {

                    if(isValidResponse(response)) {
                        String fileId = response.data.optString("uuid");
                        if(!TextUtils.isEmpty(fileId)) {
                            gzipFile.delete(); // Delete gzip file after upload successfully
                            fileUploaded[0] = true;
                            debugConfig.fileId = response.data.optString("uuid");
                            AppConfig.persist(key);
                            log("DebugManager", "startUploadFile uploading file success: " + debugConfig.fileId + " = " + logFile.getAbsolutePath());
                            reportToBmob(debugConfig);
                        }

                    }

                    if(!fileUploaded[0]) {
                        JsonElement respJson = response != null ? response.rootObject : null;
                        String respString = respJson != null ? respJson.toString() : "Unknown";
                        log("DebugManager", "startUploadFile uploading file failed1: " + respString);
                    }
                }
            });
        }else {
            log("DebugManager", "startUploadFile file not exists:" + logFile.getAbsolutePath());
        }
        // fileUploaded is set inside onSuccess, so this is true only if that callback has already
        // run by the time send returns.
        return fileUploaded[0];
    }

    /**
     * Saves a Bmob record pairing the account, device and OS info with the uploaded fileId; isSent
     * is set and persisted only when the save succeeds.
     */
    private static void reportToBmob(final LocalDebugConfig debugConfig){
        log("DebugManager", "report " + debugConfig);
        // 将设备信息与日志文件ID上传到Bmob记录
        BmobDebugRecord record = new BmobDebugRecord();
        record.AppUser = debugConfig.account;
        record.PhoneInfo = phoneInfo;
        record.PhoneOsInfo = osInfo;
        record.LogId = debugConfig.fileId;

        record.save(new SaveListener<String>() {
            @Override
            public void done(String objectId, BmobException e) {
                if(e==null){
                    debugConfig.isSent = true;
                    AppConfig.persist(buildUserConfigKey(debugConfig.account));
                    log("DebugManager", "report to Bmob success: objectId " + objectId + " debugConfig " + debugConfig);
                }else{
                    log("DebugManager", "report to Bmob failed: debugConfig " + debugConfig +  " error " + e);
                }
            }
        });
        // A crash log entry with account and fileId is written on every call, whatever the later
        // Bmob result is.
        CrashManager.logException(new ZenvaFenDebugException(String.format("Account: %s, RecordLogFileId: %s", debugConfig.account, debugConfig.fileId)));
    }

    public static class DebugConfigSnapshot {
        public String account;
        public String version;
        public int versionCode;
        public long debugDuration;
        public Date recordStartTime;
    }


    private static class ZenvaFenDebugException extends RuntimeException {
        public ZenvaFenDebugException(String msg) {
            super(msg);
        }
    }

    /**
     * Returns null when the debug directory cannot be obtained; callers check for that before
     * using the file.
     */
    private static File getLogFile(DebugConfig debugConfig) {
        String fileName = buildLogFileName(debugConfig.account, debugConfig.version, debugConfig.versionCode);
        File debugFolder = StorageUtils.getNamedDir(AppConfig.getAppContext(), "debug");
        if(debugFolder != null) {
            return new File(debugFolder, fileName);
        }
        return null;
    }

    private static File replaceExtension(File logFile, String newExtension) {
        // Names from buildLogFileName use only letters and digits before ".log", so only the
        // suffix is replaced.
        return new File(logFile.getParentFile(), logFile.getName().replace(".log", "." + newExtension ));
    }

    private static AppConfig.ConfigKey buildUserConfigKey(String account) {
        // Lowercasing lets accounts that differ only in case share one stored list.
        return new AppConfig.ConfigKey("Key_Debug_" + account.toLowerCase(), true, true);
    }

    /**
     * Builds the START or END banner line; the offset is the time zone's raw offset in seconds,
     * for example 28800 for UTC+8.
     */
    private static String buildHeader(LocalDebugConfig config, boolean isTail) {
        TimeZone tz = TimeZone.getDefault();
        return String.format("######################%s [account %s, debugDuration %d, version %s, versionCode %d, recordStartTime %s + %d, fileId %s, isSent %s]######################",
                isTail ? "END" : "START"
                , config.account
                , config.debugDuration
                , config.version
                , config.versionCode
                , AppConfig.dateTimeMillisFormat.get().format(new Date(config.recordStartTime))
                , tz.getRawOffset()/1000
                , config.fileId
                , config.isSent);
    }

    /**
     * Configs with duration 0 or more that are not yet reported are batched through
     * scheduleFinish; those already reported, or marked -1, have their log and 7z files deleted.
     */
    private static void checkIfNeedFinish(LocalDebugConfig localConfig) {
        log("DebugManager", "checkIfNeedFinish " + localConfig);
        // A config with duration 0 and isSent true is finished, so its files are deleted.
        if(localConfig.debugDuration >= 0L && !localConfig.isSent) {
            if(handler == null) {
                handler = new Handler(debugThread.getLooper());
            }
            // Removing the pending finishRunnable and posting scheduleFinish after 60 ms means
            // configs checked in one pass reach the same processPendingConfigs run.
            handler.removeCallbacks(finishRunnable);
            handler.postDelayed(() -> scheduleFinish(localConfig), 60);
        }else {
            File file = getLogFile(localConfig);
            if(file != null) {
                log("DebugManager", "checkIfNeedFinish delete:" + file.getAbsolutePath());
                file.delete();
                replaceExtension(file, "7z").delete();
            }

        }
    }


    /**
     * Wakes the record thread while a debug config is active.
     */
    public static void checkDebugTask() {
        // Posting notifyRunnable to debugThread rather than notifying here keeps the caller off
        // the alphabet lock; earlier posts are removed first so only one wake is queued.
        log("DebugManager", "checkDebugTask");
        if(currentConfig != null) {
            if (handler == null)
                handler = new Handler(debugThread.getLooper());
            handler.removeCallbacks(notifyRunnable);
            handler.post(notifyRunnable);
        }
    }

    private static String getGmsInfo() {
        StringBuffer builder = new StringBuffer();
        builder.append("GmsInfo [");
        Context context = AppConfig.getAppContext();
        // Records Play services availability and whether an update may be in progress, as reported
        // by the library for the required version.
        int checkCode = GooglePlayServicesUtilLight.isGooglePlayServicesAvailable(context, GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        boolean canUpdate = GooglePlayServicesUtilLight.isPlayServicesPossiblyUpdating(context, GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        builder.append("CheckCode:").append(checkCode);
        builder.append(", CanUpdate:").append(canUpdate);
        try {
            // When the package is missing, the exception is printed and the version fields are
            // left out, but the line is still closed with the package name.
            PackageInfo info = context.getPackageManager().getPackageInfo("com.google.android.gms", PackageManager.GET_SIGNING_CERTIFICATES);
            builder.append(", Version:").append(info.versionName);
            // getLongVersionCode exists from API 28; the older int versionCode is written on every
            // level.
            if(Build.VERSION.SDK_INT >= 28) {
                builder.append(", LongVersionCode:").append(info.getLongVersionCode());
            }
            builder.append(", VersionCode:").append(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        builder.append(", package:").append("com.google.android.gms");

        builder.append("]");
        return builder.toString();
    }

    // Derives a 16-byte key from the version string
    public static byte[] buildFileKey(String version) {
        // Builds a 16-byte key from the version; an empty or null version gives null.
        if(TextUtils.isEmpty(version))
            return null;
        // Each mixed byte is ~b[i] & b[len-1-i], keeping the bits set in the mirror byte but clear
        // in this one. With 16 or more bytes the key is simply the first 16 mixed bytes.
        byte[] key = new byte[16];
        byte[] versionBytes = version.getBytes();
        int len = versionBytes.length;
        int posIndex = 0;
        byte[] bytes = new byte[len];
        // For shorter versions, later passes write the mixed bytes at index len*pass+i until index
        // 15 is filled. Because i is reset to 0 and then incremented by the loop, those passes
        // start from the second byte. For "ab" the mixed bytes are 2 and 1, and the key is
        // 2,1,0,1,0,1,...,0,1.
        for(int i = 0; i < len; i++) {
            if(posIndex == 0){
                bytes[i] = (byte)(~versionBytes[i] & versionBytes[len - i - 1]);
            }
            if (i < key.length) {
                int index = len*posIndex + i;
                if(i == len - 1)
                    posIndex ++;
                if (index < key.length) {
                    key[index] = bytes[i];
                    if(index == key.length - 1)
                        break;
                    if(i == len - 1)
                        i = 0;
                }
            }

        }
        // Positions never written stay 0.
        return key;

    }
}
