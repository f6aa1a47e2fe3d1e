/*
 * Everything the stand-in server knows, kept in memory for the life of the JVM: accounts,
 * verification codes it has "mailed", sessions, watches and their bindings, settings, histories,
 * privacy policies, ads and uploaded files. Records are JSON objects in the shapes the app's
 * entity classes read (Device, Device_Bind, ZenvafenUser, WatchSMS, ...). Callers hold the
 * object's monitor while they read or change it.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

public final class ServerState {
    private final SecureRandom random = new SecureRandom();

    String brokerUrl = "";

    /** Verification codes by e-mail address or country code + phone number, and when they were sent. */
    final Map<String, String> codes = new HashMap<>();
    final Map<String, Long> codeTimes = new HashMap<>();
    /** Accounts by login name; "Password" is the one field never sent back. */
    final Map<String, JsonObject> users = new LinkedHashMap<>();
    /** Session tokens (cookie ZSESSION) to login names. */
    final Map<String, String> sessions = new HashMap<>();
    /** GPS OAuth ids handed out at login, by login name. */
    final Map<String, String> gpsTokens = new HashMap<>();
    /** IM OAuth ids handed out at IM login, by MQTT client id. */
    final Map<String, String> imTokens = new HashMap<>();
    /** Watches by serial number, in the shape of entity.Device. */
    final Map<String, JsonObject> devices = new LinkedHashMap<>();
    /** Bindings in the shape of entity.Device_Bind (without Dev/Userinfo, added when sent). */
    final List<JsonObject> bindings = new ArrayList<>();
    /** Bind requests waiting for the watch's confirmation: serial to login name. */
    final Map<String, String> pendingBinds = new HashMap<>();
    /** Watches whose MQTT link is up. */
    final Set<String> onlineWatches = new HashSet<>();
    final Map<String, JsonObject> functionSwitches = new HashMap<>();
    final Map<String, Map<String, String>> commandData = new HashMap<>();
    final Map<String, JsonObject> phoneBooks = new HashMap<>();
    final Map<String, List<JsonObject>> sms = new HashMap<>();
    final Map<String, List<JsonObject>> calls = new HashMap<>();
    final Map<String, List<JsonObject>> pedometerDays = new HashMap<>();
    final Map<String, List<JsonObject>> pedometerDetails = new HashMap<>();
    final Map<String, List<JsonObject>> traces = new HashMap<>();
    final Map<String, List<JsonObject>> backups = new HashMap<>();
    final List<JsonObject> privacyPolicies = new ArrayList<>();
    final Map<String, Set<String>> agreedPolicies = new HashMap<>();
    final List<JsonObject> adsPlans = new ArrayList<>();
    final List<JsonElement> adsReports = new ArrayList<>();
    final Map<String, byte[]> files = new HashMap<>();
    /** IM chat groups by id, in the shape of timsdk's GroupChat: _id, GroupName, CreatUserId, Member. */
    final Map<String, JsonObject> groups = new LinkedHashMap<>();
    /** IM user ids the apps logged in with, by login name. */
    final Map<String, String> imUserIds = new HashMap<>();
    /** Friend states between watches (WatchFriends): D_<serial> to (other D_<serial> to fr_State); public for the tests to read. */
    public final Map<String, Map<String, Integer>> watchFriends = new LinkedHashMap<>();
    /** Quick replies (IM favourites) by watch user id D_<serial>, in the shape of timsdk's IMFavoriteData. */
    public final Map<String, List<JsonObject>> favorites = new HashMap<>();
    /** Family feed posts by id, in the shape of timsdk's SNSEntity (SnsFeed); public for the tests to read. */
    public final Map<String, JsonObject> snsPosts = new LinkedHashMap<>();
    /** The emoji themes this server publishes (IM_Get_Emoji_Theme), in the shape of timsdk's EmojiTheme. */
    final JsonArray emojiThemes = new JsonArray();
    /** Apps older than this version code are told to update (R_IsForcedUpdate, login state 4). */
    int minVersionCode = 0;

    ServerState() {
        // The privacy policy this server publishes; users agree to it once
        JsonObject policy = new JsonObject();
        policy.addProperty("_id", "privacy-policy-1");
        policy.addProperty("Title", "Privacy Policy");
        policy.addProperty("State", 1);
        policy.addProperty("CreateTime", date(System.currentTimeMillis() - 86_400_000L));
        policy.addProperty("ModifTime", date(System.currentTimeMillis() - 86_400_000L));
        policy.addProperty("Context_en", policyText("Privacy Policy",
                "We keep your account, your watch's settings and its data only to run the service."));
        policy.addProperty("Context_es", policyText("Política de privacidad",
                "Guardamos su cuenta, la configuración de su reloj y sus datos solo para prestar el servicio."));
        policy.addProperty("Context_zh", policyText("隐私政策", "我们仅为提供服务而保存您的账户、手表设置及其数据。"));
        privacyPolicies.add(policy);

        // Its emoji theme: plain placeholder faces, each a GIF (the emoji's id, what a chat
        // message carries) and a still picture (the keyboard's cell) kept among the files
        String download = String.format(ServerSettings.DOWNLOAD_FILE, ServerSettings.HOST);
        JsonObject theme = new JsonObject();
        JsonArray items = new JsonArray();
        int[] colours = {0xFFC107, 0xFF7043, 0x66BB6A, 0x42A5F5, 0xAB47BC, 0xEC407A, 0x26C6DA, 0x8D6E63, 0x9CCC65};
        for (int i = 0; i < colours.length; i++) {
            String gif = storeFile(picture(colours[i], "gif"));
            String still = storeFile(picture(colours[i], "png"));
            JsonObject emoji = new JsonObject();
            emoji.addProperty("_id", gif);
            emoji.addProperty("name", "Face " + (i + 1));
            emoji.addProperty("static_id", still);
            emoji.addProperty("img_url", download + gif);
            emoji.addProperty("static_id_url", download + still);
            items.add(emoji);
        }
        theme.addProperty("_id", "emoji-theme-faces");
        theme.addProperty("name", "Faces");
        theme.addProperty("img_id", items.get(0).getAsJsonObject().get("static_id").getAsString());
        theme.addProperty("img_select_id", items.get(0).getAsJsonObject().get("static_id").getAsString());
        theme.add("items", items);
        emojiThemes.add(theme);

        // The greeting-card themes' videos by their ids, as the app bundles them (plain pale placeholders)
        try (SevenZFile pack = SevenZFile.builder().setFile("src/main/assets/GreetingCard/Resources.7z").get()) {
            for (SevenZArchiveEntry e = pack.getNextEntry(); e != null; e = pack.getNextEntry()) {
                files.put(e.getName().replace(".mp4", ""), pack.getInputStream(e).readAllBytes());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A plain square of one colour, as a file of that image format. */
    private static byte[] picture(int rgb, String format) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, format, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static String policyText(String title, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("androidRecommendUseType", 0);
        o.addProperty("richText", "<div><h3>" + title + "</h3><p>" + text + "</p></div>");
        o.addProperty("html", "<html><body><h3>" + title + "</h3><p>" + text + "</p></body></html>");
        o.addProperty("webUrl", "");
        return o.toString();
    }

    /** The date form the app's Gson reads: /Date(ms)/. */
    static String date(long ms) {
        return "/Date(" + ms + ")/";
    }

    String newCode(String target) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(target, code);
        codeTimes.put(target, System.currentTimeMillis());
        return code;
    }

    String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    String sessionUser(String cookieHeader) {
        if (cookieHeader == null) return null;
        for (String part : cookieHeader.split("[;,]")) {
            String p = part.trim();
            if (p.startsWith("ZSESSION=")) {
                String user = sessions.get(p.substring("ZSESSION=".length()));
                if (user != null) return user;
            }
        }
        return null;
    }

    String storeFile(byte[] data) {
        String id = newToken();
        files.put(id, data);
        return id;
    }

    /** The server-area list of GetUrl_V4: one area whose server is this one and its broker. */
    JsonArray serverAreas() {
        URI broker = URI.create(brokerUrl);
        JsonObject server = new JsonObject();
        server.addProperty("Id", 1);
        server.addProperty("Name", "localhost");
        server.addProperty("Main_Web_Url", ServerSettings.webUrl());
        server.addProperty("Main_MQTT_Url", broker.getHost() + ":" + broker.getPort());
        server.addProperty("Url", ServerSettings.webUrl());
        server.addProperty("MqttSslRequired", "ssl".equals(broker.getScheme()));
        JsonArray endPoints = new JsonArray();
        endPoints.add(server);
        JsonObject area = new JsonObject();
        area.addProperty("AreaId", 1);
        area.addProperty("Name", "This machine");
        area.add("EndPoints", endPoints);
        JsonArray areas = new JsonArray();
        areas.add(area);
        return areas;
    }

    /** Registers a watch (or refreshes what it reports about itself). */
    JsonObject registerWatch(String serial, String imei, int deviceTypeId, String tosVersion, String phone, String name) {
        JsonObject dev = devices.get(serial);
        if (dev == null) {
            dev = new JsonObject();
            dev.addProperty("SerialNumber", serial);
            dev.addProperty("DeviceName", name);
            dev.addProperty("CreateTime", date(System.currentTimeMillis()));
            JsonObject config = new JsonObject();
            config.addProperty("CanFaceTime", true);
            config.addProperty("CanFaceTimeOnlyWifi", false);
            config.addProperty("WorkMode", 1);
            config.addProperty("IsDeviceLock", false);
            config.addProperty("CalculatorState", true);
            config.addProperty("Fanghuoqiang", false);
            config.addProperty("IsShowPoweroffButton", true);
            config.addProperty("Interval", 600);
            config.addProperty("TouchPassword", "");
            config.addProperty("isTouchLockState", false);
            dev.add("SHX520Device_Config", config);
            JsonObject music = new JsonObject();
            music.addProperty("Limit_Music_Minute", 120);
            music.addProperty("Limit_Music_Volume", -1);
            music.addProperty("OnlyWifiModel", 1);
            music.addProperty("IsEnable", true);
            dev.add("Music_Config", music);
            devices.put(serial, dev);
        }
        dev.addProperty("IMEI", imei);
        dev.addProperty("DeviceTypeID", deviceTypeId);
        dev.addProperty("DeviceTypeStr", deviceTypeId == 60 ? "ZenvaFen 4" : deviceTypeId == 59 ? "ZenvaFen 3" : "Watch " + deviceTypeId);
        dev.addProperty("TelPhoneNum", phone);
        dev.getAsJsonObject("SHX520Device_Config").addProperty("TosVersion", tosVersion);
        return dev;
    }

    JsonObject mainBinding(String serial) {
        for (JsonObject b : bindings) {
            if (serial.equals(b.get("Serialnumber").getAsString()) && b.get("IsMain").getAsBoolean()) return b;
        }
        return null;
    }

    JsonObject binding(String serial, String loginName) {
        for (JsonObject b : bindings) {
            if (serial.equals(b.get("Serialnumber").getAsString()) && loginName.equalsIgnoreCase(b.get("LoginName").getAsString())) return b;
        }
        return null;
    }

    List<JsonObject> bindingsOf(String serial) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject b : bindings) if (serial.equals(b.get("Serialnumber").getAsString())) list.add(b);
        return list;
    }

    /** Login names of the enabled users of a watch, the ones its pushes go to. */
    List<String> usersOf(String serial) {
        List<String> list = new ArrayList<>();
        for (JsonObject b : bindingsOf(serial)) {
            if (b.get("IsEnable").getAsBoolean()) list.add(b.get("LoginName").getAsString());
        }
        return list;
    }

    JsonObject addBinding(String serial, String loginName, boolean main, boolean enabled) {
        JsonObject b = new JsonObject();
        b.addProperty("Serialnumber", serial);
        JsonObject dev = devices.get(serial);
        b.addProperty("IMEI", dev != null && dev.has("IMEI") ? dev.get("IMEI").getAsString() : "");
        b.addProperty("LoginName", loginName);
        b.addProperty("IsEnable", enabled);
        b.addProperty("IsMain", main);
        b.addProperty("Name", dev != null ? dev.get("DeviceName").getAsString() : serial);
        b.addProperty("BindTime", date(System.currentTimeMillis()));
        b.addProperty("DeviceMaster", main ? loginName : mainLogin(serial));
        b.addProperty("UserAuthorizationP", "");
        bindings.add(b);
        return b;
    }

    private String mainLogin(String serial) {
        JsonObject m = mainBinding(serial);
        return m == null ? "" : m.get("LoginName").getAsString();
    }

    /** A binding as the app reads it: with its watch, command data and user. */
    JsonObject bindingView(JsonObject b) {
        JsonObject view = b.deepCopy();
        String serial = b.get("Serialnumber").getAsString();
        JsonObject dev = devices.get(serial);
        if (dev != null) {
            JsonObject d = dev.deepCopy();
            d.addProperty("DeviceState", onlineWatches.contains(serial) ? 1 : 0);
            d.addProperty("UseLoginNamer", mainLogin(serial));
            withOnline(d, serial);
            view.add("Dev", d);
        }
        view.add("Dev_extend", commandDataList(serial, null));
        JsonObject user = users.get(b.get("LoginName").getAsString());
        if (user != null) view.add("Userinfo", userView(user));
        return view;
    }

    JsonObject deviceView(String serial) {
        JsonObject dev = devices.get(serial);
        if (dev == null) return null;
        JsonObject d = dev.deepCopy();
        d.addProperty("DeviceState", onlineWatches.contains(serial) ? 1 : 0);
        d.addProperty("UseLoginNamer", mainLogin(serial));
        withOnline(d, serial);
        return d;
    }

    /** The app reads a watch's online state from its last location (LastLocation.isOnline). */
    private void withOnline(JsonObject device, String serial) {
        JsonElement last = device.get("LastLocation");
        if (last != null && last.isJsonObject()) last.getAsJsonObject().addProperty("isOnline", onlineWatches.contains(serial));
    }

    JsonObject userView(JsonObject user) {
        JsonObject u = user.deepCopy();
        u.remove("Password");
        return u;
    }

    JsonArray commandDataList(String serial, Set<String> keys) {
        JsonArray list = new JsonArray();
        Map<String, String> data = commandData.get(serial);
        if (data == null) return list;
        for (Map.Entry<String, String> e : data.entrySet()) {
            if (keys != null && !keys.contains(e.getKey())) continue;
            JsonObject o = new JsonObject();
            o.addProperty("_id", e.getKey());
            o.addProperty("Serialnumber", serial);
            o.addProperty("Conntext", e.getValue());
            o.addProperty("Desc", e.getKey());
            list.add(o);
        }
        return list;
    }

    List<JsonObject> list(Map<String, List<JsonObject>> map, String serial) {
        return map.computeIfAbsent(serial, k -> new ArrayList<>());
    }

    /** Removes what a factory reset with these options clears (all when options is null). */
    void clearWatchData(String serial, JsonObject options) {
        if (opt(options, "IsClearPedometerDay")) {
            pedometerDays.remove(serial);
            pedometerDetails.remove(serial);
        }
        if (opt(options, "IsClearDevice_SMS_history")) sms.remove(serial);
        if (opt(options, "IsClearDevice_TelCall_history")) calls.remove(serial);
        if (opt(options, "IsClearUploadDeviceState_Req")) traces.remove(serial);
        if (opt(options, "IsClearSHX520PhoneBook")) phoneBooks.remove(serial);
        if (opt(options, "IsClearDevice_Function_Switch")) functionSwitches.remove(serial);
        if (opt(options, "IsClearDevice_extend")) commandData.remove(serial);
        if (opt(options, "IsClearTCloud_Snapshot")) backups.remove(serial);
        JsonObject dev = devices.get(serial);
        if (dev != null && opt(options, "IsClearLockState")) {
            JsonObject config = dev.getAsJsonObject("SHX520Device_Config");
            config.addProperty("IsDeviceLock", false);
            config.addProperty("isTouchLockState", false);
            config.addProperty("TouchPassword", "");
        }
        if (dev != null && opt(options, "IsClearPedometer_Config")) dev.remove("Pedometer_Config");
    }

    private static boolean opt(JsonObject options, String key) {
        if (options == null || !options.has(key)) return true;
        return options.get(key).getAsBoolean();
    }
}
