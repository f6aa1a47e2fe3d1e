/*
 * Holds the server URL templates and host values as static final strings that start empty and are
 * filled at runtime through reflection, and derives service URLs from them. The templates are
 * String.format patterns taking the host as their one argument. initServerUrls must run first: it
 * decrypts each template from string resources with Base64Cipher's default key, stores it, and
 * then calls setWebServer. applyWebServer aligns the templates' scheme with the chosen server,
 * stores its host in AppHost and writes the formatted robot and upload URLs into
 * ZenvafenApi.ZenvafenApiImpl.
 */
package com.jalvifen.zenvafen3.config;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Keep;

import com.lorrerel.java.memoryleakfixer.JavaReflectUtils;
import com.zenvafen.timsdk.utils.Base64Cipher;
import com.jalvifen.zenvafen3.R;
import com.jalvifen.zenvafen3.entity.ServerArea;
import com.jalvifen.zenvafen3.utils.DebugLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;

public class Constant {

    // 以 new String() 初始化，避免编译期内联，实际值通过反射写入
    @Keep
    public static String AppHost = new String();
    @Keep
    public static String DownloadFile_Base_URL = new String();

    @Keep
    private static String URL_Settings_DownloadFile = new String();

    @Keep
    private static String URL_Settings_Mqtt_Service = new String();

    /**
     * 上传文件的url
     */
    @Keep
    private static String URL_Settings_Upload_File_Service = new String();
    @Keep
    private static String URL_Settings_Robot_Service = new String();

    final public static Locale LOCALE_US = Locale.US;
    final public static Locale LOCALE_ZH_CN = Locale.SIMPLIFIED_CHINESE;
    final public static Locale LOCALE_ES_ES = new Locale("es", "ES");
    // The same locales under the names most callers use.
    final public static Locale Locale_US = LOCALE_US, Locale_SIMPLIFIED_CHINESE = LOCALE_ZH_CN, Locale_ES = LOCALE_ES_ES;

    /**
     * The Desc under which the server keeps this app's extension record of a watch (Device_extend).
     */
    final public static String DeviceExtendKey = "ZENVAFEN3";

    /**
     * 1000 * 3600 * 24 * 3 = 259,200,000 ms, well inside int range (about 2.147 billion).
     */
    public final static int[] threeDayDurationMs = new int[]{1000 * 3600 * 24 * 3}; // 三天，86400000毫秒为一天
    /**
     * The interval above under the names its readers use: the re-login gate and the refresh check
     * read it, and AppConfig replaces it with the server's cache max-age.
     */
    public final static int[] reLoginIntervalMillis = threeDayDurationMs, REFRESH_INTERVALS = threeDayDurationMs;

    @Keep
    public static String SERVER_KEY = new String();
    @Keep
    public static String AppHostDefault = new String();

    /**
     * Forces the download template to https and fills it with AppHostDefault, the built-in host,
     * not the host chosen by setWebServer. Before initServerUrls has run, it formats an empty
     * template.
     */
    public static String buildDownloadFileUrl() {
        String url = URL_Settings_DownloadFile;
        if (url.startsWith("http://")) {
            url = switchScheme(url, true);
        }

        return String.format(url, AppHostDefault);
    }

    public static String buildUrl(String web_server) {
        return buildRobotServiceUrl(web_server);
    }

    /**
     * The base URL of the file download service of the current server.
     */
    public static String getFileServerUrl() {
        return DownloadFile_Base_URL;
    }

    public static String buildRobotServiceUrl(String web_server) {
        String result_url = web_server;
        String url = URL_Settings_Robot_Service;
        int idx = web_server.indexOf("://");

        boolean isHttps = web_server.startsWith("https://") || web_server.startsWith("HTTPS://");
        if (idx != -1) {
            url = switchScheme(url, isHttps);
            result_url = web_server.substring(idx + 3);
        }

        return String.format(url, result_url);
    }

    public static void initServerUrls(Context context) {
        // The built-in host is always decrypted, while favorUrl prefers the main web URL of the
        // current server area when one exists.
        final String favorProd = Base64Cipher.decrypt(context.getString(R.string.app_host), null);
        ServerArea serverArea = ZenvafenApi.getCurrentServerArea();
        String favorUrl = serverArea != null ? serverArea.getCurServerInfo().getMain_Web_Url() : favorProd;
        // The Mqtt template must be stored before it is formatted below. Any failure skips the
        // remaining assignments, but setWebServer still runs afterwards.
        try {
            JavaReflectUtils.getFieldWithoutCache(Constant.class, "AppHostDefault").set(null, favorProd);
            String serverkey = Base64Cipher.decrypt(context.getString(R.string.mqtt_service_rootkey), null);
            JavaReflectUtils.getFieldWithoutCache(Constant.class, "SERVER_KEY").set(null, serverkey);

            String url = Base64Cipher.decrypt(context.getString(R.string.url_download_file), null);
            JavaReflectUtils.getFieldWithoutCache(Constant.class, "URL_Settings_DownloadFile").set(null, url);

            url = Base64Cipher.decrypt(context.getString(R.string.url_service_mqtt), null);
            JavaReflectUtils.getFieldWithoutCache(Constant.class, "URL_Settings_Mqtt_Service").set(null, url);

            url = Base64Cipher.decrypt(context.getString(R.string.url_service_upload_file), null);
            JavaReflectUtils.getFieldWithoutCache(Constant.class, "URL_Settings_Upload_File_Service").set(null, url);

            url = Base64Cipher.decrypt(context.getString(R.string.url_service_robot), null);
            JavaReflectUtils.getFieldWithoutCache(Constant.class, "URL_Settings_Robot_Service").set(null, url);
            // MqttService 使用默认主机
            url = String.format(URL_Settings_Mqtt_Service, AppHostDefault);
            JavaReflectUtils.getField(ZenvafenApi.ZenvafenApiImpl.class, "MqttService").set(null, url);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs only after the templates are stored, because applyWebServer switches their scheme
        // and formats them.
        setWebServer(favorUrl);

    }


    public static String switchScheme(String url, boolean useHttps) {
        return useHttps ? url.replace("http://", "https://") : url.replace("https://", "http://");
    }

    /**
     * Takes the same Constant.class lock that applyWebServer re-enters; passing false means this
     * path never clears the privacy policy cache.
     */
    public static synchronized void setWebServer(String webServer) {
        applyWebServer(webServer, false);
    }

    public static void applyWebServer(String webServer, boolean resetCache) {
        synchronized (Constant.class) {
            String url = webServer;
            int scheme_index = webServer.indexOf("://");
            boolean useHttps = webServer.startsWith("https://") || webServer.startsWith("HTTPS://");

            // Only a server with an explicit scheme rewrites the download, upload and robot
            // templates, and the Mqtt template is left alone. The rewritten templates persist, so
            // a later call without a scheme keeps the last scheme.
            if (scheme_index != -1) {
                try {
                    //download file url
                    String temp = switchScheme(URL_Settings_DownloadFile, useHttps);
                    JavaReflectUtils.getField(Constant.class, "URL_Settings_DownloadFile").set(null, temp);

                    temp = switchScheme(URL_Settings_Upload_File_Service, useHttps);
                    JavaReflectUtils.getField(Constant.class, "URL_Settings_Upload_File_Service").set(null, temp);

                    temp = switchScheme(URL_Settings_Robot_Service, useHttps);
                    JavaReflectUtils.getField(Constant.class, "URL_Settings_Robot_Service").set(null, temp);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            url = scheme_index == -1 ? webServer : webServer.substring(scheme_index + 3);
            // Computed before AppHost is overwritten below; otherwise the comparison would always
            // see the new host.
            boolean changed = !url.equals(AppHost);

            DebugLog.facade.log("Constant", "web_server  ---> " + url + "  isChanged " + changed);
            try {
                Field field = JavaReflectUtils.getField(Constant.class, "AppHost");
                field.set(null, url);

                field = JavaReflectUtils.getField(Constant.class, "DownloadFile_Base_URL");
                field.set(null, String.format(URL_Settings_DownloadFile, url));

                field = JavaReflectUtils.getField(ZenvafenApi.ZenvafenApiImpl.class, "RobotService");
                String fullUrl = String.format(URL_Settings_Robot_Service, url);
                field.set(null, fullUrl);

                field = JavaReflectUtils.getField(ZenvafenApi.ZenvafenApiImpl.class, "UploadFileService");
                fullUrl = String.format(URL_Settings_Upload_File_Service, url);
                field.set(null, fullUrl);

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Logs the scheme now in effect, as read from the robot template.
            if(URL_Settings_Robot_Service.startsWith("http://")){
                Log.i("Constant", "webserver switch http");
            }else{
                Log.i("Constant", "webserver switch https");
            }

            // private policy cache.
            if (changed && resetCache) {
                AppConfig.put(AppConfig.ConfigKey.allPrivacyPolicyRefreshTime, 0L);
                AppConfig.put(AppConfig.ConfigKey.allPrivacyPolicyList, new ArrayList<>());
                AppConfig.put(AppConfig.ConfigKey.disagreePrivacyPolicyList, new ArrayList<>());
            }
            // private policy cache end.

        }
    }


}
