/*
 * Keeps the app's global settings in a process-wide cache keyed by ConfigKey, backed by
 * SharedPreferences files named "AppConfig", or "AppConfig_" plus the current user's internal id
 * for owner-scoped keys. Reads check the cache first, then the preferences file for persisted
 * keys, then a caller-supplied fallback, and cache any non-null result. Writes update the cache at
 * once and hand the file write to one background thread. Objects go through Gson, with dates as
 * UTC millisecond strings, and are stored as hex text of their UTF-8 JSON. The same class derives
 * the device id and UI locale, rebuilds the session with a login request, and tears it down on
 * logout; init has to run before nearly every other call because they use the stored application
 * context.
 */
package com.jalvifen.zenvafen3.config;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.lorrerel.java.memoryleakfixer.JavaReflectUtils;
import com.lorrerel.qutts.ApiCall;
import com.lorrerel.qutts.ApiRequest;
import com.lorrerel.qutts.RequestSender;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.zenvafen.timsdk.MyKotlinExtensionsKt;
import com.zenvafen.timsdk.ResultCallback;
import com.zenvafen.timsdk.TimSdk;
import com.zenvafen.timsdk.TimSdkLog;
import com.zenvafen.timsdk.utils.Base64Cipher;
import com.jalvifen.zenvafen3.R;
import com.jalvifen.zenvafen3.ads.AppAdsManager;
import com.jalvifen.zenvafen3.business.DeviceBindUsersScheduler;
import com.jalvifen.zenvafen3.business.NotificationHelper;
import com.jalvifen.zenvafen3.debug.CrashManager;
import com.jalvifen.zenvafen3.entity.Device_Bind;
import com.jalvifen.zenvafen3.entity.LoginResult;
import com.jalvifen.zenvafen3.entity.ZenvafenUser;
import com.jalvifen.zenvafen3.iot.AutoLoginTimTask;
import com.jalvifen.zenvafen3.iot.MqttHelper;
import com.jalvifen.zenvafen3.ui.LoginActivity;
import com.jalvifen.zenvafen3.utils.ActivityStackUtils;
import com.jalvifen.zenvafen3.utils.ByteUtils;
import com.jalvifen.zenvafen3.utils.DebugLog;
import com.jalvifen.zenvafen3.utils.KotlinExtensionsKt;
import com.jalvifen.zenvafen3.utils.LifecycleTaskHandler;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.jvm.functions.Function1;

/**
 * 全局配置
 */
public class AppConfig {

    /** Set when a screen changed what the screens behind it show, so they reload it. */
    public static boolean needReload;

    public static void setNeedReload(boolean reload) {
        needReload = reload;
    }


    /**
     * Elapsed-realtime milliseconds that reLogin compares against
     * Constant.reLoginIntervalMillis[0] to skip a plain refresh that comes too soon after a login;
     * the logout cleanup sets it back to 0, so the next relogin after a logout is never skipped.
     */
    public static long lastLoginElapsedTime;

    /**
     * Set by init, or by getLocale from its argument while still null; most methods use it without
     * a null check, so init must come first.
     */
    private static Context appContext;
    /**
     * Wrapped as synchronized so that single get, put and remove calls are atomic; iterating it
     * still needs a copy, which removeMatching makes before calling its predicate.
     */
    private final static Map<String, Object> cache = Collections.synchronizedMap(new HashMap<String, Object>());
    /**
     * Per-key custom conversions, keyed by the raw key string, consulted by readFromPrefs and
     * writeToPrefs before the default Gson path.
     */
    private final static Map<String, ValueConverter> converters = new HashMap<>();
    /**
     * A single worker thread, so queued preference writes commit in the order put and removeEntry
     * submit them, and the caller's thread is never blocked by the disk write.
     */
    private static final ExecutorService writeExecutor = Executors.newSingleThreadExecutor();

    /**
     * Lets a key take over its own stored form. serialize2 produces the string that is then
     * hex-encoded, and deserialize2 receives the decoded string back. postProcess adjusts an
     * object that Gson built when deserialize2 gave no instance of the wanted class.
     */
    public static abstract class ValueConverter {
        abstract String serialize2(String key, Object value);
        abstract Object deserialize2(String key, String jsonStr, Class classOfT);

        /**
         * The default keeps the Gson result unchanged; readFromPrefs calls it only for a non-null
         * result and only when the key has a converter.
         */
        Object postProcess(String key, Object value) {
            return value;
        }

    }

    /**
     * 更改语言设置
     *
     * @param args 可选参数，上下文
     */
    public static Configuration applyLocale(Locale locale, Context... args) {
        // args[0] is used only while init hasn't run; once appContext is set it always wins, even
        // when a context is passed.
        Context context;
        if (appContext == null && args != null && args.length > 0 && args[0] != null) {
            context = args[0];
        } else {
            context = appContext;
        }

        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();

        int sdkInt = Build.VERSION.SDK_INT;

        // From API 17 the setter is used; older versions only expose the public locale field.
        if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
        } else {
            configuration.locale = locale;
        }

        // From API 24 resources resolve through the locale list, so the list is replaced as well;
        // otherwise an older list could override the single locale set above.
        if (sdkInt >= Build.VERSION_CODES.N) {
            LocaleList localeList = new LocaleList(locale);
            configuration.setLocales(localeList);
        }

        //重置fontScale
        configuration.fontScale = 1;

        // Below API 25 the resources object is updated in place, together with its current display
        // metrics.
        if (sdkInt >= Build.VERSION_CODES.N_MR1) {
            context.createConfigurationContext(configuration);
        } else {
            resources.updateConfiguration(configuration, displayMetrics);
        }

        if (appContext != null && context != appContext) {
            resources = appContext.getResources();
            configuration = resources.getConfiguration();
            displayMetrics = resources.getDisplayMetrics();

            if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                configuration.setLocale(locale);
            } else {
                configuration.locale = locale;
            }

            if (sdkInt >= Build.VERSION_CODES.N) {
                LocaleList localeList = new LocaleList(locale);
                configuration.setLocales(localeList);
            }

            //重置fontScale
            configuration.fontScale = 1;

            if (sdkInt >= Build.VERSION_CODES.N_MR1) {
                context.createConfigurationContext(configuration);
            } else {
                resources.updateConfiguration(configuration, displayMetrics);
            }

        }

        return configuration;
    }

    /**
     * For a persisted key, the preference removal goes through writeToPrefs with a null value.
     * That removal is queued on the write thread behind any earlier writes, while the cache entry
     * is dropped at once.
     */
    public static void removeEntry(ConfigKey key) {
        cache.remove(key.key);

        if (key.persisted) {
            String owner = null;
            // appUser is never resolved by owner, because finding the owner itself reads appUser.
            // Other owner-scoped keys use the current user's internal id to pick the file. Without
            // that id, owner stays null and the global AppConfig file is used.
            if ((key != ConfigKey.appUser) && key.ownerScoped) {
                ZenvafenUser currentUser = getCurrentUser();
                owner = currentUser != null ? currentUser.getInternalId() : null;
                if (TextUtils.isEmpty(owner)) {
                    DebugLog.Companion.d("AppConfig",key.key + "无法获取到sp_owner");
                }
            }
            writeToPrefs(appContext, key.key, owner, null);
        }
    }

    /**
     * Collects every key that the predicate accepts, from a snapshot of the cache and from the
     * global AppConfig file only, then removes each one from both places. Owner-scoped
     * AppConfig_<owner> files are not scanned. For example, a predicate k ->
     * k.startsWith("Key_Ads") collects Key_AdsPlanList, Key_AdsPlanShownList and the other Key_Ads
     * keys.
     */
    public static void removeMatching(final Function1<String, Boolean> callback2) {

        Set<String> keys = new HashSet<>();

        // The key set is copied first, because iterating a synchronized map's live view while the
        // callback runs could throw ConcurrentModificationException if another thread writes to
        // it.
        for (String k : new ArrayList<>(cache.keySet())) {
            Boolean result = callback2.invoke(k);
            if (result) {
                keys.add(k);
            }
        }

        SharedPreferences preferences = null;
        try {
            // Plain MODE_PRIVATE is used from API 24 on and below API 11. Between those versions
            // MODE_MULTI_PROCESS is added, so other processes reread the file instead of trusting
            // their in-memory copy.
            preferences = appContext.createPackageContext(appContext.getPackageName(), Context.CONTEXT_IGNORE_SECURITY).getSharedPreferences("AppConfig", Build.VERSION.SDK_INT > Build.VERSION_CODES.M || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (preferences != null) {
            // Scans every key in the global file, whatever type it holds; only the names go to the
            // predicate.
            for (String k : preferences.getAll().keySet()) {
                Boolean result = callback2.invoke(k);
                if (result) {
                    keys.add(k);
                }
            }
        }

        SharedPreferences.Editor editor = preferences.edit();

        for (String k : keys) {
            cache.remove(k);
            if (editor != null) {
                editor.remove(k);
            }
        }

        if (editor != null) {
            // apply updates the in-memory preferences at once and writes the file in the
            // background. It does not pass through writeExecutor.
            editor.apply();
        }
    }

    /**
     * The device id cached for the process; volatile so the double-checked lock in getImei
     * publishes it fully to other threads.
     */
    private static volatile String imei;

    @SuppressLint("MissingPermission")
    public static String getImei() {
        // Double-checked locking: the unsynchronized check keeps later calls lock-free, and the
        // second check stops two threads from both building an id.
        if (TextUtils.isEmpty(imei)) {
            synchronized (AppConfig.class) {
                if (TextUtils.isEmpty(imei)) {
                    // A previously stored generated id wins over the telephony one, so the id
                    // stays the same across runs once it has been generated.
                    imei = readFromPrefs(appContext, ConfigKey.generateDeviceId.key, null, String.class);

                    if (TextUtils.isEmpty(imei)) {
                        TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
                        try {
                            // From API 26 the IMEI is read only when READ_PHONE_STATE is granted.
                            // Below that, getDeviceId is called directly, and any exception it
                            // throws is caught and logged below.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_PHONE_STATE)
                                        == PackageManager.PERMISSION_GRANTED) {
                                    imei = tm.getImei();
                                }
                            } else {
                                imei = tm.getDeviceId();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // The literal string "null", in any case, is treated the same as no id.
                    if (TextUtils.isEmpty(imei) || "null".equalsIgnoreCase(imei)) {
                        imei = readFromPrefs(appContext, ConfigKey.generateDeviceId.key, null, String.class);

                        // A new id is built and stored only when none was stored before, so every
                        // later call finds it in preferences.
                        if (TextUtils.isEmpty(imei)) {
                            imei = buildFallbackDeviceId();
                            writeToPrefs(appContext, ConfigKey.generateDeviceId.key, null, imei);
                        }

                        Log.w("getMyAndroidDeviceIMEI", "imei   " + imei);
                    }
                }
            }
        }

        return imei;
    }

    @SuppressLint("MissingPermission")
    private static String buildFallbackDeviceId() {
        String serial = "Unknown-";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                serial = Build.getSerial();
            } else {
                serial = Build.SERIAL;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even after an exception; a null or empty serial is replaced by the same
            // placeholder that an exception leaves behind.
            if (TextUtils.isEmpty(serial)) {
                serial = "Unknown-";
            }

        }

        String deviceIdStr = serial + UUID.randomUUID().toString();
        // Two fixed digits plus one digit per Build field, each the field's length mod 10, give 2
        // + 13 = 15 digits. For example, a MODEL of length 7 adds '7' and a BRAND of length 12
        // adds '2'.
        StringBuffer sb = new StringBuffer("35");

        try {
            sb.append(Build.BOARD.length() % 10);
            sb.append(Build.BRAND.length() % 10);
            sb.append(Build.CPU_ABI.length() % 10);
            sb.append(Build.DEVICE.length() % 10);
            sb.append(Build.DISPLAY.length() % 10);
            sb.append(Build.HOST.length() % 10);
            sb.append(Build.ID.length() % 10);
            sb.append(Build.MANUFACTURER.length() % 10);
            sb.append(Build.MODEL.length() % 10);
            sb.append(Build.PRODUCT.length() % 10);
            sb.append(Build.TAGS.length() % 10);
            sb.append(Build.TYPE.length() % 10);
            sb.append(Build.USER.length() % 10);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // A field that throws ends the appends early, and random digits fill up to 15. For
            // example, if Build.HOST throws, "35" plus five digits leaves 7 characters and 8
            // random digits are added.
            if (sb.length() != 15) {
                int difference = 15 - sb.length();

                for (int i = 0; i < difference; ++i) {
                    sb.append((int) (Math.random() * 10.0));
                }
            }

        }

        // Each String.hashCode is a 32-bit int widened to long. A negative hash is sign-extended,
        // so that UUID half starts with eight F digits before the dashes are removed and the text
        // is uppercased.
        return (new UUID((long) sb.toString().hashCode(), (long) deviceIdStr.hashCode())).toString().replaceAll("-", "").toUpperCase();
    }

    /**
     * Lookup order is cache, then the preferences file (persisted keys only), then the first
     * backup argument, then null. Any non-null result is cached, including a backup, so a later
     * call without a backup returns the same value even though it was never written to
     * preferences.
     */
    public static <T> T get(ConfigKey key, Class<T> classOfT, T... backup) {
        Object value = cache.get(key.key);

        if (value == null && key.persisted) {
            String owner = null;
            if ((key != ConfigKey.appUser) && key.ownerScoped) {
                ZenvafenUser currentUser = getCurrentUser();
                owner = currentUser != null ? currentUser.getInternalId() : null;
                if (TextUtils.isEmpty(owner)) {
                    DebugLog.Companion.d("AppConfig",key.key + "无法获取到sp_owner");
                }
            }
            value = readFromPrefs(appContext, key.key, owner, classOfT);
        }

        // Only backup[0] is used; any further arguments are ignored.
        if (value == null && backup != null && backup.length > 0) {
            value = backup[0];
        }

        if (value != null) {
            cache.put(key.key, value);
        }

        // The cast is unchecked. If the cache holds a different type than classOfT for this key,
        // the error surfaces where the caller uses the result, not here.
        return (T) value;
    }

    public static Locale getLocale(Context... args) {
        Context context;
        if (appContext == null && args != null && args.length > 0 && args[0] != null) {
            context = args[0];
        } else {
            context = appContext;
        }

        // A caller may get here before init, so the passed context seeds appContext. If it gives
        // no application context, the context itself is kept.
        if (appContext == null && context != null) {
            appContext = context.getApplicationContext();
            if (appContext == null) {
                appContext = context;
            }
        }

        // An explicit language setting wins. Otherwise the system language picks a tag, and every
        // language other than Spanish and Chinese maps to en-US; for example, a French system
        // gives "en-US".
        String languageLocal = get(ConfigKey.languageSetting, String.class);
        if (TextUtils.isEmpty(languageLocal)) {
            String language = KotlinExtensionsKt.getLocaleCompat(appContext).getLanguage();
            switch (language) {
                case "en":
                default:
                    languageLocal = "en-US";
                    break;
                case "es":
                    languageLocal = "es-ES";
                    break;
                case "zh":
                    languageLocal = "zh-CN";
                    break;
            }
        }

        // zh-HK and zh-TW share the zh-CN locale. A stored tag matching none of the cases, such as
        // "fr-FR", falls through to Locale.US.
        switch (languageLocal) {
            case "en-US":
                return Constant.LOCALE_US;
            case "es-ES":
                return Constant.LOCALE_ES_ES;
            case "zh-CN":
            case "zh-HK":
            case "zh-TW":
                return Constant.LOCALE_ZH_CN;
            default:
                return Locale.US;
        }

    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Device_Bind getCurrentDeviceBind() {
        return get(ConfigKey.currentDeviceBind, Device_Bind.class);
    }

    /**
     * Reads one key from the global file, or from the owner's AppConfig_<owner> file when sp_owner
     * is non-empty, and converts it according to classOfT. It returns null when the key is absent,
     * when a string-stored number fails to parse, or when nothing matches. The parsing mirrors how
     * writeToPrefs stored each type.
     */
    @SuppressLint("WrongConstant")
    public static <T> T readFromPrefs(Context context, String key, String sp_owner, Class<T> classOfT) {
        SharedPreferences sp = null;
        try {
            sp = context.createPackageContext(context.getPackageName(), Context.CONTEXT_IGNORE_SECURITY).getSharedPreferences(TextUtils.isEmpty(sp_owner) ? "AppConfig" : "AppConfig"+"_"+sp_owner,
                    Build.VERSION.SDK_INT > Build.VERSION_CODES.M || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Natively stored types check contains first, so an absent key yields null rather than the
        // getter's default (false, Float.MIN_VALUE, Integer.MIN_VALUE or Long.MIN_VALUE).
        if (classOfT == boolean.class || classOfT == Boolean.class) {
            if (!sp.contains(key)) {
                return null;
            }
            return (T) (Boolean) sp.getBoolean(key, false);
        } else if (classOfT == float.class || classOfT == Float.class) {
            if (!sp.contains(key)) {
                return null;
            }
            return (T) (Float) sp.getFloat(key, Float.MIN_VALUE);
        } else if (classOfT == double.class || classOfT == Double.class) {
            // Double, Byte, Short and Character are written as strings by writeToPrefs, so they
            // are parsed back from text. A parse failure is logged and falls through to the final
            // null.
            String stored = sp.getString(key, null);
            if (stored == null) {
                return null;
            }
            try {
                Double result = Double.valueOf(stored);
                return (T) result;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (classOfT == byte.class || classOfT == Byte.class) {
            String stored = sp.getString(key, null);
            if (stored == null) {
                return null;
            }
            try {
                Byte result = Byte.valueOf(stored);
                return (T) result;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (classOfT == short.class || classOfT == Short.class) {
            String stored = sp.getString(key, null);
            if (stored == null) {
                return null;
            }
            try {
                Short result = Short.valueOf(stored);
                return (T) result;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (classOfT == int.class || classOfT == Integer.class) {
            if (!sp.contains(key)) {
                return null;
            }
            return (T) (Integer) sp.getInt(key, Integer.MIN_VALUE);
        } else if (classOfT == long.class || classOfT == Long.class) {
            if (!sp.contains(key)) {
                return null;
            }
            return (T) (Long) sp.getLong(key, Long.MIN_VALUE);
        } else if (classOfT == char.class || classOfT == Character.class) {
            String stored = sp.getString(key, null);
            if (stored == null) {
                return null;
            }
            try {
                // Only the first character counts; an empty stored string throws here and ends as
                // null.
                Character result = stored.charAt(0);
                return (T) result;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (classOfT == String.class) {
            // Strings are stored as raw text, with none of the hex encoding used for objects.
            return (T) sp.getString(key, null);
        } else {
            // Any other class was stored as the hex digits of its UTF-8 JSON, so the text is
            // decoded first; for example, "7B7D" becomes "{}".
            String jsonStr = sp.getString(key, null);

            if (!TextUtils.isEmpty(jsonStr)) {
                try {
                    jsonStr = new String(ByteUtils.hexToBytes(jsonStr), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            // A registered converter goes first. Its result is returned only when it is an
            // instance of classOfT; otherwise Gson parses the same decoded string.
            ValueConverter converter = converters.get(key);
            if (converter != null) {
                Object value = converter.deserialize2(key, jsonStr, classOfT);
                if (classOfT.isInstance(value)) {
                    return (T) value;
                }
            }
            if (jsonStr != null) {
                // Uses the same pair of Date adapters as writeToPrefs, so dates go out and come
                // back as UTC "yyyy-MM-dd HH:mm:ss.SSS" strings.
                Gson gson = new GsonBuilder()
                        .registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {

                            @Override
                            public Date deserialize(JsonElement json, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
                                // A date that is not a JSON primitive aborts the whole parse with
                                // JsonParseException. A string that doesn't match the pattern only
                                // makes that date null.
                                if (!(json instanceof JsonPrimitive)) {
                                    throw new JsonParseException("The date should be a string value");
                                }
                                try {
                                    Date date = dateTimeMillisFormat.get().parse(json.getAsString());
                                    return date;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return null;
                                }
                            }
                        })
                        .registerTypeAdapter(Date.class, new JsonSerializer<Date>() {
                            @Override
                            public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
                                final String dateStr = src == null ? "" : dateTimeMillisFormat.get().format(src);
                                return new JsonPrimitive(dateStr);
                            }
                        })
                        .create();
                Object result = gson.fromJson(jsonStr, classOfT);
                if (converter != null && result != null) {
                    result = converter.postProcess(key, result);
                }
                return (T) result;
            }
        }

        return null;
    }

    /**
     * Reads a hex-encoded JSON array and parses each element as classOfT. Only keys registered as
     * grouped are parsed, so any other key yields null even when a value is stored.
     */
    @SuppressLint("WrongConstant")
    public static <T> ArrayList<T> readList(Context context, String key, String sp_owner, Class<T> classOfT) {
        SharedPreferences sp = null;
        try {
            sp = context.createPackageContext(context.getPackageName(), Context.CONTEXT_IGNORE_SECURITY).getSharedPreferences(TextUtils.isEmpty(sp_owner) ? "AppConfig" : "AppConfig"+"_"+sp_owner,
                    Build.VERSION.SDK_INT > Build.VERSION_CODES.M || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // A missing key gives a null string, which skips straight to the null return.
        String jsonStr = sp.getString(key, null);

        if (jsonStr != null) {
            try {
                jsonStr = new String(ByteUtils.hexToBytes(jsonStr), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {

                        @Override
                        public Date deserialize(JsonElement json, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
                            if (!(json instanceof JsonPrimitive)) {
                                throw new JsonParseException("The date should be a string value");
                            }
                            try {
                                Date date = dateTimeMillisFormat.get().parse(json.getAsString());
                                return date;
                            } catch (Exception e) {
                                e.printStackTrace();
                                return null;
                            }
                        }
                    })
                    .registerTypeAdapter(Date.class, new JsonSerializer<Date>() {
                        @Override
                        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
                            final String dateStr = src == null ? "" : dateTimeMillisFormat.get().format(src);
                            return new JsonPrimitive(dateStr);
                        }
                    })
                    .create();
            if (ConfigKey.isGroupedKey(key)) {
                ArrayList<JsonElement> jsArr = gson.fromJson(jsonStr, new TypeToken<ArrayList<JsonElement>>() {}.getType());

                // An empty stored array also gives null, not an empty list.
                if (jsArr != null && jsArr.size() > 0) {
                    ArrayList<T> list = new ArrayList<T>();

                    for (JsonElement jsonElement:jsArr) {
                        // Each element is parsed on its own with the element Class, because a
                        // generic ArrayList<T> type passed to Gson would lose T to erasure.
                        T item = gson.fromJson(jsonElement , classOfT);
                        list.add(item);
                    }

                    return list;
                }
            }
        }

        return null;
    }

    /**
     * Same lookup order as get, but with no fallback value. Only a non-empty list is cached, so a
     * missing list is looked up in preferences again on every call.
     */
    public static <T> ArrayList<T> getList(ConfigKey key, Class<T> classOfT) {

        ArrayList<T> list = (ArrayList<T>) cache.get(key.key);

        if (list == null && key.persisted) {
            String owner = null;
            if ((key != ConfigKey.appUser) && key.ownerScoped) {
                ZenvafenUser currentUser = getCurrentUser();
                owner = currentUser != null ? currentUser.getInternalId() : null;
                if (TextUtils.isEmpty(owner)) {
                    DebugLog.Companion.d("AppConfig",key.key + "无法获取到sp_owner");
                }
            }
            list = readList(appContext, key.key, owner, classOfT);
        }

        if (list != null && list.size() > 0) {
            cache.put(key.key, list);
        }

        return list;
    }

    /**
     * Rebuilds a map from a stored JSON object. Each key string is converted according to kClass
     * and each value according to vClass, and a non-empty result is cached under the key.
     */
    public static <K, V> Map<K, V> getMap(ConfigKey key, Class<K> kClass, Class<V> vClass) {

        Map<K, V> map = (Map<K, V>) cache.get(key.key);

        if (map == null && key.persisted) {
            String owner = null;
            if ((key != ConfigKey.appUser) && key.ownerScoped) {
                ZenvafenUser currentUser = getCurrentUser();
                owner = currentUser != null ? currentUser.getInternalId() : null;
                if (TextUtils.isEmpty(owner)) {
                    DebugLog.Companion.d("AppConfig",key.key + "无法获取到sp_owner");
                }
            }
            // Goes through readFromPrefs' object path, so the stored hex text is decoded and
            // parsed into a JsonObject before the entries are walked.
            JsonObject jsonObject = readFromPrefs(appContext, key.key, owner, JsonObject.class);

            Gson gson = new Gson();

            if (jsonObject != null) {
                map = new HashMap<>();

               for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
                   String kvalue = entry.getKey();

                   K k = null;

                   // Keys arrive as strings and are parsed by type; for example, with Integer keys
                   // "42" becomes 42. A key that fails to parse throws NumberFormatException out
                   // of getMap.
                   if (kClass == String.class) {
                       k = (K) kvalue;
                   } else if (kClass == boolean.class || kClass == Boolean.class) {
                       k = (K) Boolean.valueOf(kvalue);
                   } else if (kClass == float.class || kClass == Float.class) {
                       k = (K) Float.valueOf(kvalue);
                   } else if (kClass == double.class || kClass == Double.class) {
                       k = (K) Double.valueOf(kvalue);
                   } else if (kClass == short.class || kClass == Short.class) {
                       k = (K) Short.valueOf(kvalue);
                   } else if (kClass == int.class || kClass == Integer.class) {
                       k = (K) Integer.valueOf(kvalue);
                   } else if (kClass == long.class || kClass == Long.class) {
                       k = (K) Long.valueOf(kvalue);
                   } else if (kClass == char.class || kClass == Character.class) {
                       k = (K) Character.valueOf(kvalue.charAt(0));
                   } else if (kClass ==  Enum.class) {
                       try {
                           Method method = JavaReflectUtils.getMethod(kClass, "values");
                           Object[] enums = (Object[])method.invoke(null);
                           for (Object e : enums) {
                               if (((Enum) e).name().equals(kvalue)) {
                                   k = (K)e;
                                   break;
                               }
                           }
                       } catch (IllegalAccessException e) {
                           e.printStackTrace();
                       } catch (InvocationTargetException e) {
                           e.printStackTrace();
                       }
                   } else {
                       // An unsupported key class stops the loop at the first entry. The method
                       // then returns an empty map that is not cached, because of the size check
                       // below.
                       DebugLog.Companion.d("gyTest","AppConfig.getMap() unsupported kClass: " + kClass.getName());
                       break;
                   }
                   JsonElement vJsonElement =  entry.getValue();
                   V v = null;

                   // Primitive value types use JsonElement's getAs accessors; any other class is
                   // parsed by Gson from the element itself.
                   if (vClass == String.class) {
                       v = (V) vJsonElement.getAsString();
                   } else if (vClass == boolean.class || vClass == Boolean.class) {
                       v = (V) (Boolean) vJsonElement.getAsBoolean();
                   } else if (vClass == float.class || vClass == Float.class) {
                       v = (V) (Float) vJsonElement.getAsFloat();
                   } else if (vClass == double.class || vClass == Double.class) {
                       v = (V) (Double) vJsonElement.getAsDouble();
                   } else if (vClass == byte.class || vClass == Byte.class) {
                       v = (V) (Byte) vJsonElement.getAsByte();
                   } else if (vClass == short.class || vClass == Short.class) {
                       v = (V) (Short) vJsonElement.getAsShort();
                   } else if (vClass == int.class || vClass == Integer.class) {
                       v = (V) (Integer) vJsonElement.getAsInt();
                   } else if (vClass == long.class || vClass == Long.class) {
                       v = (V) (Long) vJsonElement.getAsLong();
                   } else if (vClass == char.class || vClass == Character.class) {
                       v = (V) (Character) vJsonElement.getAsCharacter();
                   } else if (vClass ==  Enum.class) {
                       try {
                           Method method = JavaReflectUtils.getMethod(kClass, "values");
                           Object[] enums = (Object[])method.invoke(null);
                           for (Object e : enums) {
                               if (((Enum) e).name().equals(kvalue)) {
                                   v = (V)e;
                                   break;
                               }
                           }
                       } catch (IllegalAccessException e) {
                           e.printStackTrace();
                       } catch (InvocationTargetException e) {
                           e.printStackTrace();
                       }
                   } else {
                       v = gson.fromJson(vJsonElement, vClass);
                   }

                   map.put(k,v);
               }

            }
        }

        if (map != null && map.size() > 0) {
            cache.put(key.key, map);
        }

        return map;
    }

    /**
     * Takes the max-age attribute from the stored cookie and returns it in milliseconds, capped at
     * Integer.MAX_VALUE. It returns 0 when there is no cookie, no attribute, or no valid number.
     * For example, "sid=x; max-age=3600; path=/" yields "max-age=3600", then 3600, then 3600000.
     */
    public static int getCacheMaxAgeMillis() {
        int maxAgeMillis = 0;

        String cookie = AppConfig.get(AppConfig.ConfigKey.cookie, String.class);

        if (!TextUtils.isEmpty(cookie)) {
            int startIndex = cookie.indexOf("max-age");
            if (startIndex != -1) {
                int endIndex = cookie.indexOf(';', startIndex);
                final String _str = cookie.substring(startIndex, (endIndex == -1 ? cookie.length() : endIndex));
                if (!TextUtils.isEmpty(_str)) {
                    String[] strs = _str.split("=");
                    // A value without '=' makes strs[1] throw; the exception is caught and the
                    // result stays 0.
                    try {
                        int maxAge = Integer.valueOf(strs[1].trim());
                        // Multiplying in long avoids int overflow before the cap; for example,
                        // 3,000,000 seconds gives 3,000,000,000, which is cut to 2,147,483,647.
                        maxAgeMillis = (int) Math.min(maxAge * 1000L, Integer.MAX_VALUE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return maxAgeMillis;
    }

    /**
     * Same lookup as getList, but the stored array goes into a LinkedHashSet, which keeps the
     * stored order and drops duplicates.
     */
    public static <T> Set<T> getSet(ConfigKey key, Class<T> classOfT) {
        Set<T> set = (Set<T>) cache.get(key.key);

        if (set == null && key.persisted) {
            String owner = null;
            if ((key != ConfigKey.appUser) && key.ownerScoped) {
                ZenvafenUser currentUser = getCurrentUser();
                owner = currentUser != null ? currentUser.getInternalId() : null;
                if (TextUtils.isEmpty(owner)) {
                    DebugLog.Companion.d("AppConfig",key.key + "无法获取到sp_owner");
                }
            }
            ArrayList<T> list = readList(appContext, key.key, owner, classOfT);
            if (list != null) {
                set = new LinkedHashSet<>();
                set.addAll(list);
            }
        }

        if (set != null && set.size() > 0) {
            cache.put(key.key, set);
        }

        return set;
    }

    /**
     * Read through get, so the first call loads the user from the global file and later calls
     * return the same cached object. Changes made to that object stay in memory until put or
     * persist stores it.
     */
    public static ZenvafenUser getCurrentUser() {
        return get(ConfigKey.appUser, ZenvafenUser.class);
    }

    /** Marks the current user logged in or out and stores it. */
    public static void setLogined(boolean logined) {
        // A missing user is left alone; nothing is created or stored.
        ZenvafenUser user = getCurrentUser();
        if (user != null) {
            user.setIsLogined(logined);
            put(ConfigKey.appUser, user);
        }
    }

    /**
     * Keeps the application context rather than the passed one, so no activity stays referenced
     * for the life of the process.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * One formatter per thread, because the same format is used from caller threads and from the
     * write thread. It is fixed to UTC, so stored dates don't shift with the device time zone.
     */
    public static final ThreadLocal<SimpleDateFormat> dateTimeMillisFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            return timeFormat;
        }
    };

    /**
     * The same per-thread UTC scheme, at second precision.
     */
    public static final ThreadLocal<SimpleDateFormat> dateTimeFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            return timeFormat;
        }
    };

    /**
     * Shared main-thread handler. reLogin uses message 1 on it as a 1.5-second latch, so a burst
     * of failed relogins triggers only one logout.
     */
    private static final LifecycleTaskHandler mainHandler = new LifecycleTaskHandler(Looper.getMainLooper());

    public static void logout(final boolean bReLogin) {
        logoutWithExtras(bReLogin, null);
    }

    /**
     * Stores the user as logged out at once, then asks TimSdk to log out. The cleanup runs either
     * when that callback arrives or when the delayed message 1 fires after one second, whichever
     * comes first. Both paths remove message 1, so the cleanup runs only once.
     */
    public static void logoutWithExtras(final boolean bReLogin, final Bundle bundle) {
        TimSdk.logCallerName("logout");
        final LifecycleTaskHandler handler = new LifecycleTaskHandler(Looper.getMainLooper());
        ZenvafenUser currentUser = getCurrentUser();
        boolean isLoggedIn = false;

        if (currentUser != null) {
            isLoggedIn = currentUser.getIsLogined();
            // The logged-out flag is written before any teardown, so reads of appUser during the
            // rest of the logout already see it.
            currentUser.setIsLogined(false);
            put(ConfigKey.appUser, currentUser);
        }

        CrashManager.Companion.onLogout(true);

        // Records whether a real session was ended, unless the privacy dialog is due at start. The
        // value is handed to LoginActivity.needsRelogin only once the login screen has been
        // started.
        final boolean _bReLogin = isLoggedIn && !LoginActivity.showPrivacyDialogOnStart;

        AppAdsManager.clearPendingPolicies();
        // Runs while appUser is still cached, so this owner-scoped key resolves to the leaving
        // user's file; after cache.clear that lookup would go through preferences.
        put(ConfigKey.disagreePrivacyPolicyList, null);

        // the screen that logs out is the one finished, not one opened while the logout runs
        final Activity curActivity = ActivityStackUtils.getCurrentActivity();
        final Runnable cleanupTask = new Runnable() {
            @Override
            public void run() {
                // Removing message 1 here stops the other path from starting the cleanup a second
                // time.
                handler.removeMessages(1);

                MqttHelper.Companion.disconnect();

                DeviceBindUsersScheduler.Companion.stop();

                if (bReLogin) {
                    Intent intent;

                    // Starts from the current activity when there is one. FLAG_ACTIVITY_NEW_TASK
                    // lets the application context start it as well, and CLEAR_TASK drops the old
                    // back stack.
                    intent = new Intent(curActivity != null ? curActivity : appContext, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

                    if (bundle != null) {
                        intent.putExtras(bundle);
                    }

                    appContext.startActivity(intent);

                    // This task runs on the main thread and the new activity is created in a later
                    // main-thread message, so the flag set here is already in place when
                    // LoginActivity starts.
                    LoginActivity.needsRelogin = _bReLogin;

                    if (curActivity != null) {
                        curActivity.finish();
                    }
                }

                NotificationHelper.Companion.cancelAllNotifications();
                NotificationHelper.Companion.getRecentMessageCache().evictAll();

                // Resetting to 0 means the next reLogin is not skipped by the interval check.
                AppConfig.lastLoginElapsedTime = 0;
                AppConfig.put(ConfigKey.lastOperateTime, 0L);
                // Cleared last, so every cached value, the user included, is reloaded from
                // preferences on the next read; the puts above must run first because put reads
                // the cached user.
                cache.clear();
            }
        };

        AutoLoginTimTask.stopAutoLogin();
        TimSdk.getStringListStatic().clear();

        ResultCallback<Object> logoutCallback = new ResultCallback<Object>() {
            @Override
            public void onResult(int code, Object content) {
                TimSdkLog.Companion.info("AppConfig.logout()");
                super.onResult(code, content);

                // Posts the cleanup only if the timeout has not already run it; a callback that
                // arrives after the timeout does nothing.
                if (handler.hasMessages(1)) {
                    handler.removeMessages(1);
                    handler.post(cleanupTask);
                }
            }
        };
        TimSdk.logout(logoutCallback);
        // Fallback, so the cleanup still runs one second later if TimSdk never answers.
        handler.sendRunnableDelayed(1, 1000, cleanupTask);
    }

    /**
     * Writes the cached value back through put, which also reruns the side effects for cookie and
     * deviceBinds keys. Use it after changing an object returned by get; a null cached value
     * removes the stored key.
     */
    public static void persist(ConfigKey key) {
        if (key.persisted) {
            put(key, cache.get(key.key));
        }
    }

    /**
     * Updates the cache synchronously, runs the side effects for specific keys, then queues the
     * preference write. A null value is cached as null and removes the key from the file.
     */
    public static void put(final ConfigKey key, final Object value) {
        if (key == ConfigKey.appUser && value != null && !((ZenvafenUser) value).getIsLogined()) {
            TimSdk.logCallerName("Set AppUser logout");
        }

        boolean isCookieKey = (key == ConfigKey.cookie);

        if (isCookieKey) {
            // get may load the previous cookie from preferences and cache it; the cache.put below
            // then replaces it.
            String oldCookie = get(ConfigKey.cookie, String.class);

            if (oldCookie != value) {
                // cookie values are session secrets and are not written to the log
                DebugLog.Companion.log("Key_Cookie", "cookie changed");
                TimSdk.logCallerName("Key_Cookie");
            }
        }

        cache.put(key.key, value);

        // Keeps noAllowedBoundDevices in step with the bind list: each disabled bind's
        // Serialnumber is added and each enabled one removed, and an empty or null list clears the
        // set. For example, a stored set {A} with binds A enabled and B disabled ends up as {B}.
        if (key == ConfigKey.deviceBinds) {
            Set<String> imeis = getSet(ConfigKey.noAllowedBoundDevices, String.class);

            if (imeis == null) {
                imeis = Collections.synchronizedSet(new LinkedHashSet<String>());
            }

            // getSet can return a plain LinkedHashSet loaded from preferences, so anything that is
            // not already a synchronized set is rewrapped as a synchronized copy. The class is
            // compared by name because that wrapper class is private.
            if (!"java.util.Collections$SynchronizedSet".equals(imeis.getClass().getName())) {
                imeis = Collections.synchronizedSet(new LinkedHashSet<>(imeis));
            }

            List<Device_Bind> deviceBinds = (List<Device_Bind>) value;
            if(deviceBinds != null && !deviceBinds.isEmpty()) {
                Set<String> _imeis = imeis;
                for (Device_Bind device_bind:
                        deviceBinds) {
                    if(!device_bind.getIsEnable()){
                        _imeis.add(device_bind.Serialnumber);
                    } else {
                        _imeis.remove(device_bind.Serialnumber);
                    }
                }

                // This recursive put writes the set to the current user's file, since
                // noAllowedBoundDevices is owner-scoped.
                put(ConfigKey.noAllowedBoundDevices,imeis);
            } else {
                put(ConfigKey.noAllowedBoundDevices,null);
            }
        }

        // The cookie's max-age becomes the relogin interval; a zero or missing max-age leaves the
        // interval unchanged.
        if (isCookieKey) {
            int maxAgeMillis = getCacheMaxAgeMillis();
            maxAgeMillis = Math.max(maxAgeMillis, 0);
            if (maxAgeMillis > 0) {
                Constant.reLoginIntervalMillis[0] = maxAgeMillis;
            }
        }

        if (key.persisted) {
            String owner = null;
            if ((key != ConfigKey.appUser) && key.ownerScoped) {
                ZenvafenUser currentUser = getCurrentUser();
                owner = currentUser != null ? currentUser.getInternalId() : null;
                if (TextUtils.isEmpty(owner)) {
                    DebugLog.Companion.d("AppConfig",key.key + "无法获取到sp_owner");
                }
            }

            writeToPrefs(appContext, key.key, owner, value);
        }
    }

    /**
     * Opens the file and takes its editor on the caller's thread, then converts the value and
     * calls commit on the single write thread. Writes therefore land in submission order without
     * blocking the caller. The stored form matches what readFromPrefs expects for each type.
     */
    @SuppressLint("WrongConstant")
    public static void writeToPrefs(final Context context, final String key, String sp_owner, final Object value) {
        SharedPreferences sp = null;
        try {
            sp = context.createPackageContext(context.getPackageName(), Context.CONTEXT_IGNORE_SECURITY).getSharedPreferences(TextUtils.isEmpty(sp_owner) ? "AppConfig" : "AppConfig"+"_"+sp_owner,
                    Build.VERSION.SDK_INT > Build.VERSION_CODES.M || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        final SharedPreferences.Editor prefsEditor = sp.edit();
        writeExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (value == null) {
                    prefsEditor.remove(key);
                } else if (value instanceof Boolean) {
                    prefsEditor.putBoolean(key, (Boolean) value);
                } else if (value instanceof Float) {
                    prefsEditor.putFloat(key, (Float) value);
                } else if (value instanceof Integer) {
                    prefsEditor.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    prefsEditor.putLong(key, (Long) value);
                } else if (value instanceof String) {
                    prefsEditor.putString(key, (String) value);
                } else if (value instanceof Byte || value instanceof Short ||
                        value instanceof Double || value instanceof Character) {
                    prefsEditor.putString(key, String.valueOf(value));
                } else {
                    Gson gson = new GsonBuilder()
                            .registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {

                                @Override
                                public Date deserialize(JsonElement json, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
                                    if (!(json instanceof JsonPrimitive)) {
                                        throw new JsonParseException("The date should be a string value");
                                    }
                                    try {
                                        Date date = dateTimeMillisFormat.get().parse(json.getAsString());
                                        return date;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        return null;
                                    }
                                }
                            })
                            .registerTypeAdapter(Date.class, new JsonSerializer<Date>() {
                                @Override
                                public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
                                    final String dateStr = src == null ? "" : dateTimeMillisFormat.get().format(src);
                                    return new JsonPrimitive(dateStr);
                                }
                            })
                            .create();
                    // A registered converter replaces Gson completely; its output is still
                    // hex-encoded below.
                    ValueConverter converter = converters.get(key);

                    String jsonStr = null;

                    if (converter != null) {
                        jsonStr = converter.serialize2(key, value);
                    } else if (value != null) {
                        // Serializing a collection that another thread is changing can throw
                        // ConcurrentModificationException. The first try serializes the collection
                        // directly. After a failure, a toArray snapshot is serialized instead, and
                        // toArray is tried up to three times when it throws
                        // ArrayIndexOutOfBoundsException. If every try fails, jsonStr stays null
                        // and putString with null removes the key.
                        if (value instanceof Collection) {
                            Collection collection = (Collection) value;

                            int errorCount = 0;

                            do {
                                if (errorCount == 0) {
                                    try {
                                        jsonStr = gson.toJson(value);
                                        errorCount = -1;
                                    } catch (ConcurrentModificationException e) {
                                        errorCount++;
                                        try {
                                            Thread.sleep(20);
                                        } catch (InterruptedException _e) {
                                            _e.printStackTrace();
                                        }
                                    }
                                }

                                if (errorCount == -1) {
                                    break;
                                }

                                Object[] array = null;
                                try {
                                    array = collection.toArray();
                                } catch(ArrayIndexOutOfBoundsException e) {
                                    errorCount++;

                                    try {
                                        Thread.sleep(10);
                                    } catch (InterruptedException _e) {
                                        _e.printStackTrace();
                                    }
                                    // continue jumps to the while(true) check and goes round
                                    // again. By then errorCount is no longer 0, so only toArray is
                                    // retried.
                                    if (errorCount < 4) {
                                        continue;
                                    }
                                }

                                if (errorCount > 0 && array != null) {
                                    jsonStr = gson.toJson(array);
                                }
                                break;
                            } while(true);

                            // Any retry is reported with the key and the resulting JSON, even when
                            // the snapshot succeeded, so data that may have been saved mid-change
                            // leaves a trace.
                            if (errorCount > 0) {
                                String message = String.format("putInConfig  data[%s] maybe wrong(errorCount %d) cause java.util.ConcurrentModificationException!!  jsonStr = %s", key, errorCount, jsonStr);
                                DebugLog.Companion.log("AppConfig", message);
                                CrashManager.logException(new RuntimeException(message));
                            }

                        } else {
                            jsonStr = gson.toJson(value);
                        }
                    }

                    try {
                        if (!TextUtils.isEmpty(jsonStr)) {
                            // Stored as the hex digits of the UTF-8 bytes; for example, "{}"
                            // becomes "7B7D". An empty or null jsonStr is stored unchanged.
                            jsonStr = ByteUtils.bytesToHex(jsonStr.getBytes("UTF-8"));
                        }
                        prefsEditor.putString(key, jsonStr);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // commit blocks only the write thread, and finishing each write before the next
                // task starts keeps the order of writes for the same key.
                prefsEditor.commit();
            }
        });
    }

    /**
     * Null passes through unchanged. Other text is escaped so it can sit inside the string
     * literals of the hand-built login JSON.
     */
    private static String escapeJson(String s) {
        return s == null ? null : MyKotlinExtensionsKt.escapeJson(s);
    }

    /**
     * Logs in again with the stored user's credentials, or with those of _u when given. isSwitched
     * logs in another account without replacing appUser. _u receives the server's state code and
     * message. The return value is the server's user if onSuccess stored it before the send call
     * returned, otherwise null. The method is synchronized, so only one relogin is built and sent
     * at a time.
     */
    public static synchronized ZenvafenUser reLogin(final boolean isAsync, final boolean isSwitched,
            final ZenvafenUser _u, final Function1<Boolean, Void> callback) {

        DebugLog.Companion logger = DebugLog.Companion;

        logger.log("reLogin", "start");

        // A plain refresh within the interval of the last login is skipped and reported as
        // success; switched logins and explicit credentials always go through. For example, with
        // an interval of 3600000 ms and a login ten minutes ago, 600000 < 3600000 and nothing is
        // sent.
        if (!isSwitched && _u == null && (SystemClock.elapsedRealtime() - lastLoginElapsedTime) < Constant.reLoginIntervalMillis[0]) {
            if (callback != null) {
                callback.invoke(true);
            }
            return null;
        }

        ZenvafenUser u = AppConfig.getCurrentUser();
        final ZenvafenUser user = u;

        // Without explicit credentials, a missing or logged-out user ends the call with false.
        if (_u == null) {
            if (user == null || !user.getIsLogined()) {
                if (callback != null) {
                    callback.invoke(false);
                }
                return null;
            }
        } else {
            u = _u;
        }

        logger.log("reLogin", "开始重新登录");

        TimeZone tz = TimeZone.getDefault();
        String platform = "A";
        String deviceId = AppConfig.getImei();

        final String[] fcm_pkg_name = {"", ""};

        // The push token is requested only when Google Play services are available; otherwise the
        // platform stays "A" and both FCM fields stay empty.
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext);

        if (result == ConnectionResult.SUCCESS) {

            // Shared with the listener: once it is false, a token that arrives late no longer
            // changes the request fields.
            final Boolean[] waiting = new Boolean[]{true};

            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    if (!task.isSuccessful()) {
                        return;
                    }
                    String token = task.getResult();

                    if (!TextUtils.isEmpty(token) && waiting[0]) {
                        fcm_pkg_name[1] = token;
                    }
                }
            });

            // Waits a fixed 300 ms for the token, then closes the window by clearing waiting.
            if (TextUtils.isEmpty(fcm_pkg_name[1])) {
                try {
                    Thread.sleep(300L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                waiting[0] = false;
            }

            // With a token, the package field is filled and the platform letter changes from "A"
            // to "F".
            if (!TextUtils.isEmpty(fcm_pkg_name[1])) {
                fcm_pkg_name[0] = "com.examplecorp.zenvafen3";
                platform = "F";
            }
        }

        // Six underscore-joined fields: the platform letter, the device id, the package name with
        // dots replaced by '^', and three fixed fields.
        String clientInfo = String.format("%s_%s_%s_%s_%s_%s", platform, deviceId, "com.examplecorp.zenvafen3".replaceAll("\\.", "^"), "Examplecorp", "4.3.2-68", "pro");

        Locale locale = KotlinExtensionsKt.getLocaleCompat(AppConfig.getAppContext());
        // Language and country joined by a dash, for example "en-US"; a locale without a country
        // gives "en-".
        String lan = String.format("%s-%s", locale.getLanguage(), locale.getCountry());

        // The stored password is kept encrypted and decoded only to build the request; it is
        // encrypted again before the new user is stored.
        final String password = Base64Cipher.decrypt(u.getPassword(), null);

        final ZenvafenUser[] tempUserArr = new ZenvafenUser[1];

        // The body is built by String.format. The login name and password go through escapeJson so
        // quotes in them don't break the JSON. TimeOffsetMin is the offset from UTC in minutes;
        // for example, UTC+8 gives 28800000 / 60000 = 480.
        ApiRequest request = (isSwitched ? ZenvafenApi.loginUserV5Switched : ZenvafenApi.loginUserV5).getApi().request(String.format("{ \"LoginName\":\"%s\", \"PassWord\":\"%s\", \"Key\":\"%s\", \"Str\":\"%s\", " +
                        "\"TimeOffsetMin\":%s, \"lan\": \"%s\", \"Android_FCM_restrictedPackageName\": \"%s\", \"Android_FCM_Token\":\"%s\" ,\"IsSecret\":%s}",
                escapeJson(u.LoginName), escapeJson(password), Constant.SERVER_KEY, clientInfo, tz.getOffset(System.currentTimeMillis()) / (60 * 1000), lan, fcm_pkg_name[0], fcm_pkg_name[1], true));

        ZenvafenApi.ResultCallback<LoginResult> resultCallback = new ZenvafenApi.ResultCallback<LoginResult>() {
            @Override
            public void handleFailure(ApiCall call, Throwable t) {
                super.handleFailure(call, t);

                if (callback != null) {
                    callback.invoke(false);
                }
            }

            @Override
            public boolean isValidResponse(ZenvafenApi.ApiResponse<LoginResult> response) {
                // A response only counts as valid when it also carries a user object.
                return super.isValidResponse(response) && response.data.getUser() != null;
            }

            @Override
            public void onSuccess(ApiCall call, ZenvafenApi.ApiResponse<LoginResult> response) {

                // The server's state code and message are copied to _u whether or not the login
                // succeeded, so a caller that passed credentials can show the result.
                if (response != null && response.data != null && _u != null) {
                    _u.loginState = response.data.getStateCode();
                    _u.loginMsg = response.data.getMsg();
                }

                if (isValidResponse(response)) {
                    //处理登录逻辑
                    ZenvafenUser newUser = response.data.getUser();
                    final LoginResult result = response.data;

                    // The server's user object receives the local password, encrypted again, so
                    // the next relogin can decrypt it.
                    newUser.setPassword(Base64Cipher.encryptToString(password, null));

                    final String gpsOauthId = result.getGPS_OauthId();

                    // An empty id clears the stored value. Otherwise the login name in brackets is
                    // prefixed before encrypting; for example, login "user1" with id "x1" becomes
                    // "[user1]x1".
                    if (TextUtils.isEmpty(gpsOauthId)) {
                        AppConfig.put(ConfigKey.gpsOauthId, null);
                    } else {
                        AppConfig.put(ConfigKey.gpsOauthId, Base64Cipher.encryptToString("[" + newUser.LoginName + "]" + gpsOauthId, null));
                    }

                    tempUserArr[0] = newUser;

                    // A switched login stops here. appUser is not replaced and the callback is not
                    // invoked, so the new user reaches the caller only through the return value.
                    if (isSwitched) {
                        return;
                    }
                    newUser.setIsLogined(true);
                    AppConfig.put(ConfigKey.appUser, newUser);

                    if (callback != null) {
                        callback.invoke(true);
                    }

                } else {
                    // logout
                    if (response != null && response.data != null && !isSwitched && !mainHandler.hasMessages(1)) {
                        // A server answer without a user, on a plain relogin, logs out once.
                        // Message 1, held for 1.5 s, keeps other failing relogins in that window
                        // from logging out again. Network failures go to handleFailure and never
                        // log out.
                        mainHandler.sendEmptyMessageDelayed(1, 1500);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                DebugLog.Companion logger = DebugLog.Companion;
                                logger.i("reLogin", "重新登录失败，退出登录！！！");
                                AppConfig.logout(true);
                            }
                        });

                    }

                    if (callback != null) {
                        callback.invoke(false);
                    }
                }
            }
        };

        // A switched login is sent to ZenvafenApi.pendingWebUrl instead, unless the request URL
        // already contains it.
        if (isSwitched && !TextUtils.isEmpty(ZenvafenApi.pendingWebUrl) && !request.getUrl().contains(ZenvafenApi.pendingWebUrl)) {
            String url = Constant.buildUrl(ZenvafenApi.pendingWebUrl);
            request.setUrl(url);
        }

        if (isAsync) {
            RequestSender.sendAsync(request, resultCallback);
        } else {
            RequestSender.sendSync(request, resultCallback);
        }

        logger.log("reLogin", "end");

        return tempUserArr[0];
    }

    /**
     * Describes one setting: its key string, whether it reaches preferences, and whether it lives
     * in the current user's file. Grouped keys are recorded for readList. groupedKeys must stay
     * declared above the key constants, because static fields initialize in source order and the
     * constructor adds to that set.
     */
    public static class ConfigKey {

        private static final HashSet<String> groupedKeys = new HashSet<>();

        public final String key;
        /**
         * Keys with persisted false live only in the cache, so logout's cache.clear and a process
         * restart lose them.
         */
        boolean persisted = false;
        /**
         * When true, the value is read and written in the AppConfig_<owner> file of the current
         * user's internal id. Without a current user it falls back to the global file.
         */
        public final boolean ownerScoped;

        public final static ConfigKey cookie = new ConfigKey("Key_Cookie", true);
        public final static ConfigKey tempCookie = new ConfigKey("Key_Temp_Cookie", true);

        public final static ConfigKey uscSyncStatus = new ConfigKey("Key_UscSync_status", true);
        public final static ConfigKey generateDeviceId = new ConfigKey("Key_GenerateDeviceId", true);
        public final static ConfigKey lastOperateTime = new ConfigKey("Key_LastOperateTime", true);
        public final static ConfigKey lastAppExitTime = new ConfigKey("Key_LastAppExitTime", true);
        public final static ConfigKey appUser = new ConfigKey("Key_AppUser", true);

        /**
         * Grouped keys hold JSON arrays that getList and getSet can read back; deviceBinds is
         * shared by all users, while the next key is kept per user.
         */
        public final static ConfigKey deviceBinds = new ConfigKey("Key_DeviceBinds", true, true);
        public final static ConfigKey noAllowedBoundDevices = new ConfigKey("Key_NoAllowedBoundDevices", true, true, true);
        public final static ConfigKey deviceBindUsersList = new ConfigKey("Key_DeviceBindUsersList", true, true);

        public final static ConfigKey currentDeviceBind = new ConfigKey("Key_CurrentDeviceBind", true);

        public final static ConfigKey curUcsClientUser = new ConfigKey("Key_CurUcsClientUser", true);

        public final static ConfigKey languageSetting = new ConfigKey("Key_LanguageSetting", true);

        static {
            new ConfigKey("Key_MqttServerUri", true);
        }

        public final static ConfigKey lastAppVersion = new ConfigKey("Key_LastAppVersion", true);
        public final static ConfigKey needTipsEditChildInfo = new ConfigKey("Key_NeedTipsEditChildInfo", true);

        public final static ConfigKey fcmToken = new ConfigKey("Key_FCM_Token", true);
        public final static ConfigKey isEnableLogObserverService = new ConfigKey("Key_IsEnableLogObserverService", true);
        public final static ConfigKey isNeedAutoReConnect = new ConfigKey("Key_IsNeedAutoReConnect", true);

        /**
         * Owner-scoped but not grouped, so each user gets a separate single value rather than a
         * list.
         */
        public final static ConfigKey userIMHabitEmoji = new ConfigKey("Key_UserIMHabit_Emoji", true,false,true);

        public final static ConfigKey uscimDirUri = new ConfigKey("Key_USCIM_Dir_Uri", true);

        public final static ConfigKey emojiThemeList = new ConfigKey("Key_EmojiThemeList", true, true);
        public final static ConfigKey serverAreaList = new ConfigKey("Key_ServerAreaList", true, true);
        public final static ConfigKey curServerIndex = new ConfigKey("Key_CurServerIndex", true, true);

        public final static ConfigKey currentDeviceFunctionSwitchData = new ConfigKey("Key_CurrentDeviceFunctionSwitchData", true);

        public final static ConfigKey voicePlayModeInSpeaker = new ConfigKey("Key_VoicePlayModeInSpeaker", true);
        public final static ConfigKey snsEditModeVoicePlayModeInSpeaker = new ConfigKey("Key_SNS_Edit_Mode_VoicePlayModeInSpeaker", true);

        public final static ConfigKey adsPlanList = new ConfigKey("Key_AdsPlanList", true, true);
        public final static ConfigKey adsPlanShownList = new ConfigKey("Key_AdsPlanShownList", true, true);
        public final static ConfigKey adsLastRefreshTime = new ConfigKey("Key_AdsLastRefreshTime", true);
        public final static ConfigKey lastTipsAdsShownTime = new ConfigKey("Key_LastTipsAdsShownTime", true);

        public final static ConfigKey gpsOauthId = new ConfigKey("Key_GpsOauthId", true);

        /**
         * Memory only: never written to preferences, and gone after logout or a restart.
         */
        public final static ConfigKey childPhoneContacts = new ConfigKey("Key_ChildPhoneContacts", false);

        public final static ConfigKey skippedLockedScreenWatch = new ConfigKey("Key_SkippedLockedScreenWatch", false);

        public final static ConfigKey needCheckLockedScreenWatch = new ConfigKey("Key_NeedCheckLockedScreenWatch", false);

        public final static ConfigKey disagreePrivacyPolicyList = new ConfigKey("Key_DisagreePrivacyPolicyList", true, true, true);
        public final static ConfigKey allPrivacyPolicyList = new ConfigKey("Key_AllPrivacyPolicyList", true, true);
        public final static ConfigKey allPrivacyPolicyRefreshTime = new ConfigKey("Key_AllPrivacyPolicyRefreshTime", true);

        public final static ConfigKey pedometerTaskCompletedRecordList = new ConfigKey("Key_PedometerTaskCompletedRecordList", true);

        //watch备份接口标识
        public final static ConfigKey syncBackupState = new ConfigKey("Key_SyncBackupState", true);

        public final static ConfigKey loginInitWatchType = new ConfigKey("Key_LoginInitWatchType", true);

        //未发送草稿临时存放
        public final static ConfigKey snsDraft = new ConfigKey("Key_SnsDraft", true);
        //未发送草稿
        public final static ConfigKey snsUnSentDraftList = new ConfigKey("Key_SnsUnSentDraftList", true, true);

        public final static ConfigKey lastUserLocation = new ConfigKey("Key_LastUserLocation", true);

        public final static ConfigKey childFriendsState = new ConfigKey("Key_ChildFriendsState", false);

        public final static ConfigKey childFriendsStateRemoved = new ConfigKey("Key_ChildFriendsStateRemoved", true, true, true);

        public final static ConfigKey superHearAdminFirstTipsEnable = new ConfigKey("Key_SuperHearAdminFirstTipsEnable", true, false, true);

        public final static ConfigKey registerData = new ConfigKey("Key_RegisterData", true);

        public final static ConfigKey firewallTipsDialogConfig = new ConfigKey("Key_FirewallTipsDialogConfig", true, false, true);

        public final static ConfigKey allowPrivacyPolicyState = new ConfigKey("Key_AllowPrivacyPolicyState", true);

        //最后一次同意的隐私政策id
        public final static ConfigKey lastAgreedPrivacyPolicyId = new ConfigKey("Key_LastAgreedPrivacyPolicyId", true);

        //上次检查app通知权限+用户点击时间
        public final static ConfigKey lastCheckNotificationAllowTimeConfig = new ConfigKey("Key_LastCheckNotificationAllowTimeConfig", true);

        //上次检查app自动启动权限+用户点击时间
        public final static ConfigKey lastCheckedAppAutoRunOnBackgroundAllowTimeConfig = new ConfigKey("Key_LastCheckedAppAutoRunOnBackgroundAllowTimeConfig", true);

        public final static ConfigKey isCurrentAppUserWithoutValidateDevice = new ConfigKey("Key_IsCurrentAppUserWithoutValidateDevice", false);

        //当前正在验证但未成功绑定的设备
        public final static ConfigKey currentVerifyingDeviceBeforeAppUserPair = new ConfigKey("Key_CurrentVerifyingDeviceBeforeAppUserPair", false);

        public final static ConfigKey displayedNotificationList = new ConfigKey("Key_DisplayedNotificationList", true, true);

        // Keys the callers use that no key above stands for.
        public final static ConfigKey Key_SilenceFriendsInfoOfChild = new ConfigKey("Key_SilenceFriendsInfoOfChild", true, true, true);
        public final static ConfigKey HAS_TOUCH_PASSWORD = new ConfigKey("Key_HasTouchPassword", true);
        public final static ConfigKey startupConfig = new ConfigKey("Key_StartupConfig", true);
        public final static ConfigKey Key_VoiceAutoPlay = new ConfigKey("Key_VoiceAutoPlay", true);
        // the voice radio shows the choice that the feed saves and plays with
        public final static ConfigKey autoPlayVoiceCommentInSpeaker = voicePlayModeInSpeaker;

        /**
         * readList parses a stored array only for keys in this set.
         */
        public static boolean isGroupedKey(String key) {
            return groupedKeys.contains(key);
        }

        /**
         * Drops only the in-memory value; the next get reloads it from preferences.
         */
        public void clearCached() {
            cache.remove(key);
        }

        public ConfigKey(String key, boolean persisted) {
            this(key, persisted, false);
        }

        public ConfigKey(String key, boolean persisted, boolean grouped) {
            this(key, persisted, grouped, false);
        }

        public ConfigKey(String key, boolean persisted, boolean grouped, boolean ownerScoped) {
            this.key = key;
            this.persisted = persisted;

			// Adds to the shared set, which the declaration order above has already initialized.
			if (grouped) {
				groupedKeys.add(key);
			}

            this.ownerScoped = ownerScoped;
        }
    }

    /**
     * Watch models, each with a numeric type code, a product name and a fallback image. isSupport
     * can change at runtime through setSupport, which also resets both caches.
     */
    public enum SupportDeviceType {
        ZenvaFen_4G_Watch(59, "ZenvaFen 3", R.drawable.ic_err_watch_default_zenvafen3),
        ZenvaFen_4G_Watch_4(60, "ZenvaFen 4", R.drawable.ic_err_watch_default_zenvafen4, true),
        ;

        /**
         * Lazy caches of the supported type codes; "" and null mean not built yet.
         */
        private static String cachedSupportTypesStr = "";
        private static List<Integer> cachedSupportTypes = null;

        int type;
        boolean isSupport;
        private String product = "";
        int imageRes;

        SupportDeviceType(int type, String product, int imageRes) {
            this(type, product, imageRes, true);
        }

        SupportDeviceType(int type, String product, int imageRes, boolean isSupport) {
            this.type = type;
            this.isSupport = isSupport;
            this.product = product;
            this.imageRes = imageRes;
        }

        /**
         * Builds the list of supported codes in declaration order on first use; with both
         * constants supported this gives [59, 60]. The returned array is a copy, so callers can't
         * change the cache.
         */
        public static Integer[] getAllSupportDeviceType() {
            if (cachedSupportTypes == null) {
                cachedSupportTypes = new ArrayList<>();
                for (SupportDeviceType types: values()) {
                    if (types.isSupport) {
                        cachedSupportTypes.add(types.type);
                    }
                }
            }

            return cachedSupportTypes.toArray(new Integer[0]);
        }

        /**
         * The supported codes joined by commas, built once; for example "59,60", with the trailing
         * comma cut off.
         */
        public static String getAllSupportDeviceTypeStr() {
            if (TextUtils.isEmpty(cachedSupportTypesStr)) {
                String result = "";
                SupportDeviceType[] values = values();
                for (int i = 0; i < values.length; i++) {
                    result += (values[i].isSupport ? values[i].type + "," : "");
                }
                if (result.charAt(result.length() - 1) == ',') {
                    result = result.substring(0, result.length() - 1);
                }
                cachedSupportTypesStr = result;
            }

            return cachedSupportTypesStr;
        }

        /**
         * Returns null for a code that no constant has.
         */
        public static SupportDeviceType getDeviceType(int type) {
            for (SupportDeviceType subType: values()) {
                if (subType.type == type) {
                    return subType;
                }
            }
            return null;
        }

        /**
         * True only when both types are supported and type1 <= type2. For (59, 60), count drops to
         * 1 and then 0, and 59 <= 60 gives true; (60, 59) gives false; (59, 59) matches both
         * checks on one constant and gives true; (59, 61) never reaches 0 and gives false.
         */
        public static boolean isSupportSyncBetween(int type1, int type2) {
            SupportDeviceType[] values = values();

            int count = 2;

            for (SupportDeviceType subType: values) {
                if (subType.isSupport) {
                    if (subType.type == type1) {
                        count--;
                    }
                    if (subType.type == type2) {
                        count--;
                    }
                    if (count == 0) {
                        return type1 <= type2;
                    }
                }
            }

            return false;
        }

        public int getImageRes() {
            return imageRes;
        }

        public String getProduct() {
            return product;
        }

        public int getType() {
            return type;
        }

        /**
         * Resets both caches so the next getAllSupportDeviceType or getAllSupportDeviceTypeStr
         * call reflects the change.
         */
        public void setSupport(boolean support) {
            isSupport = support;
            cachedSupportTypes = null;
            cachedSupportTypesStr = "";
        }
    }
}
