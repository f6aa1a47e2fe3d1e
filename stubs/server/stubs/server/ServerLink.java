/*
 * The MQTT side of the stand-in server: a Paho client subscribed to the topic "im_server" on the
 * broker the server-area list names. It speaks the app's envelope (iot/MqttCustomMessage: Msg_Id,
 * from, to, cmd, type, time, Language, Oauth_Id, IsSecret, data or data_Secret) in both
 * directions:
 * - from the app (from = its client id U_<login>_<imei>_<app> or its IM user id): IM_Login,
 *   answered IM_Login_Rev with the LoginData and an OAuth id; chat (Send_User_Message,
 *   Send_Group_Message) relayed to the receiver as Message_User / Message_Group and acknowledged
 *   with *_Rev; VoIP signals (Voip_Call...) relayed to the peer as Message_Voip and acknowledged
 *   with *_Rev; IM_Create_Group and IM_Get_Group_Info on the groups it keeps; IM_Get_Emoji_Theme
 *   with the emoji themes it publishes. Replies go to the
 *   app's client id, the topic MqttHelper subscribes to. Secret payloads are opened the way MqttPacketCodec
 *   sealed them (AES keyed with the MD5 of "Msg_Id_time_OAuthId_QAZ").
 * - from watches (client id and topic D_<serial>): Device_Login/Device_Offline, DevBind_Confirm,
 *   Location_Report, Pedometer_Report, SMS_Report, CallLog_Report, Backup_Report, chat, VoIP signals and system
 *   messages (backup reports, relayed to the user as Message_System, as the app's Send_System_Message
 *   requests are to the watch); the
 *   server stores them and pushes DeviceOnline, DevBind_Change, RD_Device_LocationChange,
 *   PedometerStatus_Res, New_Device_SMS ... to the app clients of the watch's users.
 * Friends between watches and the watches' quick replies (User_Friend_*, IM_*_Favorite...) are
 * WatchFriends'; the family feed SnsFeed's.
 * Commands for a watch (the API setters) go to topic D_<serial> with the API name as cmd.
 * The family feed's requests (SNS_*, Comment_Praise*), from apps or watches, go to SnsFeed.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class ServerLink implements MqttCallback {
    static final String SERVER_TOPIC = "im_server";
    /** Sender of the pushes that the app hands straight to MqttMessageDispatcher. */
    static final String IOT_SENDER = "iot_server";

    private final ServerState state;
    private final String brokerUrl;
    private MqttClient client;
    /** App client ids (their topics) by login name, learnt from what the apps send. */
    private final Map<String, Set<String>> appClients = new HashMap<>();

    ServerLink(ServerState state, String brokerUrl) {
        this.state = state;
        this.brokerUrl = brokerUrl;
    }

    void connect() {
        try {
            client = new MqttClient(brokerUrl, SERVER_TOPIC + "_" + UUID.randomUUID().toString().substring(0, 8), new MemoryPersistence());
            client.setCallback(this);
            MqttConnectOptions options = new MqttConnectOptions();
            options.setAutomaticReconnect(true);
            options.setCleanSession(true);
            client.connect(options);
            client.subscribe(SERVER_TOPIC, 1);
        } catch (MqttException e) {
            throw new IllegalStateException("server cannot reach the broker " + brokerUrl, e);
        }
    }

    void close() {
        try {
            if (client != null && client.isConnected()) client.disconnect();
            if (client != null) client.close();
        } catch (MqttException ignored) {
            // already gone
        }
    }

    // ------------------------------------------------------------------ envelope

    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    static JsonObject envelope(String msgId, String from, String to, String cmd, String type, String data) {
        JsonObject m = new JsonObject();
        m.addProperty("Msg_Id", msgId == null ? UUID.randomUUID().toString() : msgId);
        m.addProperty("from", from);
        m.addProperty("to", to);
        m.addProperty("cmd", cmd);
        m.addProperty("type", type);
        m.addProperty("time", now());
        m.addProperty("Language", "en");
        m.addProperty("Oauth_Id", "");
        m.addProperty("IsSecret", false);
        m.addProperty("data", data);
        return m;
    }

    void publish(String topic, JsonObject message) {
        try {
            MqttMessage m = new MqttMessage(message.toString().getBytes(StandardCharsets.UTF_8));
            m.setQos(1);
            client.publish(topic, m);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /** Opens a secret payload sealed by MqttPacketCodec; null when no known OAuth id opens it. */
    static String openSecret(JsonObject msg, List<String> oauthIds) {
        String secret = str(msg, "data_Secret");
        for (String oauth : oauthIds) {
            String random = String.format("%s_%s_%s_QAZ", str(msg, "Msg_Id"), str(msg, "time"), oauth);
            try {
                byte[] key = MessageDigest.getInstance("MD5").digest(random.getBytes(StandardCharsets.UTF_8));
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
                String data = new String(cipher.doFinal(Base64.getDecoder().decode(secret)), StandardCharsets.UTF_8);
                // the sealed Oauth_Id carries the payload's MD5: it tells a right key from a wrong one
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
                String sealed = new String(cipher.doFinal(Base64.getDecoder().decode(str(msg, "Oauth_Id"))), StandardCharsets.UTF_8);
                String md5 = Base64.getEncoder().encodeToString(
                        MessageDigest.getInstance("MD5").digest(data.getBytes(StandardCharsets.UTF_8)));
                String[] parts = sealed.split("_");
                if (parts.length >= 3 && parts[0].equals(oauth) && parts[1].equals(md5)) return data;
            } catch (Exception ignored) {
                // try the next id
            }
        }
        return null;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static JsonObject json(String text) {
        try {
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (Exception e) {
            return new JsonObject();
        }
    }

    /** The app part of the MQTT client id (MqttHelper.registerAppUser). */
    static final String APP_SUFFIX = "com^jalvifen^zenvafen3";

    /** True for a full app client id U_<login>_<imei>_<app>, the topic the app subscribes to. */
    static boolean isClientId(String from) {
        return from.startsWith("U_") && from.endsWith("_" + APP_SUFFIX);
    }

    /** The login name inside an app client id U_<login>_<imei>_<app>, or the IM user id (U_<login> or <login>). */
    static String loginOfClient(String clientId) {
        if (!isClientId(clientId)) return clientId.startsWith("U_") ? clientId.substring(2) : clientId;
        String rest = clientId.substring(2);
        int app = rest.lastIndexOf('_');
        if (app <= 0) return rest;
        int imei = rest.lastIndexOf('_', app - 1);
        return imei <= 0 ? rest.substring(0, app) : rest.substring(0, imei);
    }

    // ------------------------------------------------------------------ incoming

    @Override
    public void connectionLost(Throwable cause) {
        // automatic reconnect
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        JsonObject msg = json(new String(message.getPayload(), StandardCharsets.UTF_8));
        String from = str(msg, "from");
        String cmd = str(msg, "cmd");
        try {
            synchronized (state) {
                if (from.startsWith("D_")) {
                    fromWatch(from.substring(2), cmd, msg);
                } else if (!from.isEmpty() && !SERVER_TOPIC.equals(from) && !IOT_SENDER.equals(from)) {
                    fromApp(from, cmd, msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String dataOf(JsonObject msg, String from) {
        if (!msg.has("IsSecret") || !msg.get("IsSecret").getAsBoolean()) return str(msg, "data");
        List<String> ids = new ArrayList<>();
        ids.add("");
        String token = state.imTokens.get(from);
        if (token != null) ids.add(token);
        String login = loginOfClient(from);
        if (login != null && state.gpsTokens.containsKey(login)) ids.add(state.gpsTokens.get(login));
        return openSecret(msg, ids);
    }

    /**
     * The topic an app sender reads: its client id when it signs with it, else the client id
     * MqttHelper derives from the login name and the device id the IM login reported.
     */
    private String topicOf(String from, String login, JsonObject loginPayload) {
        if (isClientId(from)) return from;
        String deviceId = loginPayload == null ? "" : str(loginPayload, "DeviceId");
        if (!deviceId.isEmpty()) return "U_" + login + "_" + deviceId + "_" + APP_SUFFIX;
        Set<String> known = appClients.get(login);
        return known == null || known.isEmpty() ? null : known.iterator().next();
    }

    private void fromApp(String clientId, String cmd, JsonObject msg) {
        String login = loginOfClient(clientId);
        String data = dataOf(msg, clientId);
        String msgId = str(msg, "Msg_Id");
        if (login == null || data == null) return;
        String topic = topicOf(clientId, login, "IM_Login".equals(cmd) ? json(data) : null);
        if (topic == null) return;
        if ("IM_Login".equals(cmd)) {
            JsonObject result = new JsonObject();
            JsonObject res = new JsonObject();
            if (!state.users.containsKey(login)) {
                res.addProperty("result_id", 10001);
                res.addProperty("result_msg", "no such user");
                result.add("result", res);
            } else {
                appClients.computeIfAbsent(login, k -> new LinkedHashSet<>()).add(topic);
                String token = state.newToken();
                state.imTokens.put(clientId, token);
                JsonObject payload = json(data);
                String userId = firstNonEmpty(payload, "CurUserId", "UserId", "userId", "User_Id");
                state.imUserIds.put(login, userId.isEmpty() ? clientId : userId);
                String imei = str(payload, "DeviceId");
                if (imei.isEmpty() && isClientId(topic)) {
                    String rest = topic.substring(2 + login.length());
                    imei = rest.startsWith("_") ? rest.substring(1, Math.max(1, rest.lastIndexOf('_'))) : "";
                }
                JsonObject loginData = new JsonObject();
                loginData.addProperty("CurUserId", userId.isEmpty() ? clientId : userId);
                loginData.addProperty("Platform", "Android");
                loginData.addProperty("DeviceId", imei);
                loginData.addProperty("LoginTime", System.currentTimeMillis());
                loginData.addProperty("Oauth_Id", token);
                res.addProperty("result_id", 10000);
                res.addProperty("result_msg", "ok");
                result.add("result", res);
                result.add("result_data", loginData);
            }
            publish(topic, envelope(msgId, SERVER_TOPIC, clientId, "IM_Login_Rev", "ITU", result.toString()));
            return;
        }
        appClients.computeIfAbsent(login, k -> new LinkedHashSet<>()).add(topic);
        if ("Send_User_Message".equals(cmd) || "Send_Group_Message".equals(cmd)) {
            JsonObject context = json(data).has("msgContext") ? json(data).getAsJsonObject("msgContext") : new JsonObject();
            boolean delivered = relayChat(context, msgId, "Send_Group_Message".equals(cmd));
            JsonObject result = new JsonObject();
            JsonObject res = new JsonObject();
            res.addProperty("result_id", delivered ? 10000 : 20001);
            res.addProperty("result_msg", delivered ? "ok" : "no such receiver");
            result.add("result", res);
            JsonObject rd = new JsonObject();
            rd.addProperty("msgId", msgId);
            result.add("result_data", rd);
            publish(topic, envelope(msgId, SERVER_TOPIC, clientId, cmd + "_Rev", "ITU", result.toString()));
        }
        if (SnsFeed.handles(cmd)) new SnsFeed(state, this).request(clientId, cmd, json(data), msgId, topic, clientId);
        if (WatchFriends.handles(cmd)) {
            publish(topic, envelope(msgId, SERVER_TOPIC, clientId, cmd + "_Rev", "ITU", new WatchFriends(state, this).request(cmd, json(data)).toString()));
        }
        if ("Send_System_Message".equals(cmd)) {
            JsonObject context = json(data).has("msgContext") ? json(data).getAsJsonObject("msgContext") : new JsonObject();
            boolean delivered = relaySystem(context, msgId);
            JsonObject result = new JsonObject();
            JsonObject res = new JsonObject();
            res.addProperty("result_id", delivered ? 10000 : 20001);
            res.addProperty("result_msg", delivered ? "ok" : "no such receiver");
            result.add("result", res);
            publish(topic, envelope(msgId, SERVER_TOPIC, clientId, cmd + "_Rev", "ITU", result.toString()));
        }
        if (cmd.startsWith("Voip_Call")) {
            boolean delivered = relayVoip(json(data), msgId);
            JsonObject result = new JsonObject();
            JsonObject res = new JsonObject();
            res.addProperty("result_id", delivered ? 10000 : 20001);
            res.addProperty("result_msg", delivered ? "ok" : "no such receiver");
            result.add("result", res);
            publish(topic, envelope(msgId, SERVER_TOPIC, clientId, cmd + "_Rev", "ITU", result.toString()));
        }
        if ("IM_Create_Group".equals(cmd) || "IM_Get_Group_Info".equals(cmd) || "IM_Update_Group".equals(cmd) || cmd.startsWith("IM_Group_")) {
            publish(topic, envelope(msgId, SERVER_TOPIC, clientId, cmd + "_Rev", "ITU", onGroup(cmd, json(data)).toString()));
        }
        if ("IM_Get_Emoji_Theme".equals(cmd)) {
            JsonObject result = new JsonObject();
            JsonObject res = new JsonObject();
            res.addProperty("result_id", 10000);
            res.addProperty("result_msg", "ok");
            result.add("result", res);
            result.add("result_data", state.emojiThemes.deepCopy());
            publish(topic, envelope(msgId, SERVER_TOPIC, clientId, cmd + "_Rev", "ITU", result.toString()));
        }
        if ("IM_Get_User_Info".equals(cmd)) {
            publish(topic, envelope(msgId, SERVER_TOPIC, clientId, cmd + "_Rev", "ITU", onUserInfo(login, json(data)).toString()));
        }
        if ("IM_Get_Friend_List".equals(cmd) || "IM_Get_Group_List".equals(cmd)) {
            publish(topic, envelope(msgId, SERVER_TOPIC, clientId, cmd + "_Rev", "ITU", onLists(cmd, login, json(data)).toString()));
        }
    }

    /**
     * IM_Get_Friend_List answers a user's enabled watches (D_<serial>) as one friend group of type
     * GPS_Bind_User_Mywatch, or for a watch (CurUserId D_<serial>) its enabled users (U_<login>);
     * IM_Get_Group_List the chat groups the user is a member of.
     */
    private JsonObject onLists(String cmd, String login, JsonObject data) {
        JsonArray list = new JsonArray();
        if ("IM_Get_Group_List".equals(cmd)) {
            for (JsonObject g : state.groups.values()) {
                for (JsonElement m : g.getAsJsonArray("Member")) {
                    if (login.equals(loginOfClient(str(m.getAsJsonObject(), "UserId")))) {
                        list.add(g.deepCopy());
                        break;
                    }
                }
            }
        } else {
            String who = str(data, "CurUserId");
            JsonArray friends = new JsonArray();
            if (who.startsWith("D_")) {
                for (String u : state.usersOf(who.substring(2))) friends.add(friend("U_" + u, u));
            } else {
                for (JsonObject b : state.bindings) {
                    if (login.equals(str(b, "LoginName")) && b.get("IsEnable").getAsBoolean()) friends.add(friend("D_" + str(b, "Serialnumber"), str(b, "Name")));
                }
            }
            JsonObject group = new JsonObject();
            group.addProperty("GroupName", who.startsWith("D_") ? "Family" : "My watches");
            group.addProperty("type", who.startsWith("D_") ? "GPS_Bind_Dev_Oth_User" : "GPS_Bind_User_Mywatch");
            group.add("FriendList", friends);
            list.add(group);
        }
        JsonObject result = new JsonObject();
        JsonObject res = new JsonObject();
        res.addProperty("result_id", 10000);
        res.addProperty("result_msg", "ok");
        result.add("result", res);
        JsonObject resultData = new JsonObject();
        resultData.add("GroupList", list);
        result.add("result_data", resultData);
        return result;
    }

    /**
     * IM_Get_User_Info answers a user (U_<login>) or a watch (D_<serial>) in the shape of timsdk's
     * ImUser, IsFriend when it is the asker or shares an enabled binding with the asker; 30004 when
     * there is none.
     */
    private JsonObject onUserInfo(String login, JsonObject data) {
        String id = str(data, "UserId");
        String name = null;
        String image = "";
        List<String> serials = new ArrayList<>();
        for (JsonObject b : state.bindings) {
            if (login.equals(str(b, "LoginName")) && b.get("IsEnable").getAsBoolean()) serials.add(str(b, "Serialnumber"));
        }
        boolean isFriend = false;
        if (id.startsWith("U_") && state.users.containsKey(id.substring(2))) {
            JsonObject u = state.users.get(id.substring(2));
            name = str(u, "Username");
            image = str(u, "User_img");
            isFriend = id.equals("U_" + login);
            for (String serial : serials) isFriend |= state.usersOf(serial).contains(id.substring(2));
        } else if (id.startsWith("D_") && state.devices.containsKey(id.substring(2))) {
            name = str(state.devices.get(id.substring(2)), "DeviceName");
            isFriend = serials.contains(id.substring(2));
        }
        JsonObject result = new JsonObject();
        JsonObject res = new JsonObject();
        res.addProperty("result_id", name == null ? 30004 : 10000);
        res.addProperty("result_msg", name == null ? "no such user" : "ok");
        result.add("result", res);
        if (name != null) {
            JsonObject info = friend(id, name).getAsJsonObject("uinfo");
            info.addProperty("User_img_uuid", image);
            JsonObject resultData = new JsonObject();
            resultData.addProperty("IsFriend", isFriend);
            resultData.add("userinfo", info);
            result.add("result_data", resultData);
        }
        return result;
    }

    /** A friend (added, bound) in the shape of timsdk's Friend, with its user info. */
    private static JsonObject friend(String id, String name) {
        JsonObject f = new JsonObject();
        f.addProperty("fr_Friend_id", id);
        f.addProperty("fr_State", 1);
        f.addProperty("fr_type", "FR_Bind");
        JsonObject u = new JsonObject();
        u.addProperty("_id", id);
        u.addProperty("NickName", name);
        f.add("uinfo", u);
        return f;
    }

    /**
     * IM_Create_Group keeps a group of its creator (owner) and the members it names and answers
     * the new id as groupt_id (CreateGroupCallback); IM_Get_Group_Info answers the group, or 30004
     * when there is none; IM_Update_Group renames the group (GroupName), IM_Group_Add_Member adds
     * the members it names (Member), IM_Group_Delete_Member drops Member_Id, IM_Group_Quit drops
     * the sender and IM_Group_Dissolve drops the group, or each answers 30004.
     */
    private JsonObject onGroup(String cmd, JsonObject data) {
        JsonObject result = new JsonObject();
        JsonObject res = new JsonObject();
        res.addProperty("result_id", 10000);
        res.addProperty("result_msg", "ok");
        JsonObject resultData = new JsonObject();
        if ("IM_Create_Group".equals(cmd)) {
            String id = "G_" + state.newToken();
            String creator = str(data, "CurUserId");
            JsonObject group = new JsonObject();
            group.addProperty("_id", id);
            group.addProperty("GroupName", str(data, "GroupName"));
            group.addProperty("CreatUserId", creator);
            JsonArray members = new JsonArray();
            members.add(groupMember(creator, "owner"));
            if (data.has("Member") && data.get("Member").isJsonArray()) {
                for (JsonElement m : data.getAsJsonArray("Member")) members.add(groupMember(m.getAsString(), "user"));
            }
            group.add("Member", members);
            state.groups.put(id, group);
            resultData.addProperty("groupt_id", id);
        } else {
            JsonObject group = state.groups.get(str(data, "Group_Id"));
            if (group == null) {
                res.addProperty("result_id", 30004);
                res.addProperty("result_msg", "no such group");
            } else {
                if ("IM_Update_Group".equals(cmd)) group.addProperty("GroupName", str(data, "GroupName"));
                JsonArray members = group.getAsJsonArray("Member");
                if ("IM_Group_Add_Member".equals(cmd) && data.has("Member")) {
                    for (JsonElement m : data.getAsJsonArray("Member")) {
                        boolean in = false;
                        for (JsonElement e : members) in |= m.getAsString().equals(str(e.getAsJsonObject(), "UserId"));
                        if (!in) members.add(groupMember(m.getAsString(), "user"));
                    }
                }
                String leaving = "IM_Group_Delete_Member".equals(cmd) ? str(data, "Member_Id") : "IM_Group_Quit".equals(cmd) ? str(data, "CurUserId") : null;
                if (leaving != null) {
                    for (Iterator<JsonElement> it = members.iterator(); it.hasNext(); ) {
                        if (leaving.equals(str(it.next().getAsJsonObject(), "UserId"))) it.remove();
                    }
                }
                if ("IM_Group_Dissolve".equals(cmd)) state.groups.remove(str(data, "Group_Id"));
                resultData = group.deepCopy();
            }
        }
        result.add("result", res);
        result.add("result_data", resultData);
        return result;
    }

    private static JsonObject groupMember(String userId, String role) {
        JsonObject m = new JsonObject();
        m.addProperty("UserId", userId);
        m.addProperty("RoleName", role);
        m.addProperty("State", 0);
        return m;
    }

    private static String firstNonEmpty(JsonObject o, String... keys) {
        for (String k : keys) {
            String v = str(o, k);
            if (!v.isEmpty()) return v;
        }
        return "";
    }

    /** An SDK push (data {"result_data": ...}) from the IM server to a watch (D_<serial>) or to every app client of a login. */
    void pushIm(String id, String cmd, JsonObject data) {
        if (id.startsWith("D_")) {
            publish(id, envelope(null, SERVER_TOPIC, id, cmd, "ITD", data.toString()));
            return;
        }
        for (String c : appClients.getOrDefault(id, new LinkedHashSet<>())) {
            publish(c, envelope(null, SERVER_TOPIC, c, cmd, "ITU", data.toString()));
        }
    }

    /**
     * Delivers a chat message (the sender's msgContext: from, to, content, type) to a watch
     * (to D_<serial>), to every app client of a user (to U_<login> or <login>), or for a group
     * message to the group's members but the sender, as the push
     * Message_User / Message_Group whose result_data is the message (PushMessageHandler).
     */
    private boolean relayChat(JsonObject context, String msgId, boolean group) {
        String to = str(context, "to");
        JsonObject chat = context.deepCopy();
        chat.addProperty("msgId", msgId == null || msgId.isEmpty() ? UUID.randomUUID().toString() : msgId);
        JsonObject data = new JsonObject();
        data.add("result_data", chat);
        String cmd = group ? "Message_Group" : "Message_User";
        if (group) {
            // to names the group (groupid, as TGroupChatMessage sends it): each other member gets it
            JsonObject g = state.groups.get(firstNonEmpty(context, "groupid", "to"));
            if (g == null || !g.has("Member")) return false;
            for (JsonElement m : g.getAsJsonArray("Member")) {
                String member = str(m.getAsJsonObject(), "UserId");
                if (!member.equals(str(context, "from"))) deliverIm(member, cmd, data);
            }
            return true;
        }
        return deliverIm(to, cmd, data);
    }

    /** Publishes an IM push (chat, system, VoIP) to a watch (D_<serial>) or to every app client of a user (U_<login> or <login>). */
    private boolean deliverIm(String to, String cmd, JsonObject data) {
        if (to.startsWith("D_")) {
            if (!state.devices.containsKey(to.substring(2))) return false;
            publish(to, envelope(null, SERVER_TOPIC, to, cmd, "ITD", data.toString()));
            return true;
        }
        String login = to.startsWith("U_") ? to.substring(2) : to;
        if (!state.users.containsKey(login)) return false;
        for (String c : appClients.getOrDefault(login, new LinkedHashSet<>())) {
            publish(c, envelope(null, SERVER_TOPIC, c, cmd, "ITU", data.toString()));
        }
        return true;
    }

    /**
     * Delivers a system message (backup requests and reports: the sender's msgContext from, to,
     * content, type) to a watch (to D_<serial>) or to every app client of a user (to U_<login>),
     * as the push Message_System whose result_data is the message.
     */
    private boolean relaySystem(JsonObject context, String msgId) {
        String to = str(context, "to");
        JsonObject m = context.deepCopy();
        m.addProperty("msgId", msgId == null || msgId.isEmpty() ? UUID.randomUUID().toString() : msgId);
        JsonObject data = new JsonObject();
        data.add("result_data", m);
        return deliverIm(to, "Message_System", data);
    }

    /**
     * Delivers a VoIP signal (Voip_Call, Voip_Call_Agree, the rejects, Voip_Call_Cancel,
     * Voip_Call_End: the sender's message, from the side acting to its peer) to a watch (to
     * D_<serial>) or to every app client of a user (to U_<login>), as the push Message_Voip whose
     * result_data is the message.
     */
    private boolean relayVoip(JsonObject data, String msgId) {
        JsonObject voip = data.deepCopy();
        String to = str(voip, "to");
        if (str(voip, "msgId").isEmpty()) voip.addProperty("msgId", msgId == null || msgId.isEmpty() ? UUID.randomUUID().toString() : msgId);
        JsonObject push = new JsonObject();
        push.add("result_data", voip);
        return deliverIm(to, "Message_Voip", push);
    }

    private void fromWatch(String serial, String cmd, JsonObject msg) {
        JsonObject data = json(str(msg, "data"));
        switch (cmd) {
            case "Device_Login": {
                state.registerWatch(serial, str(data, "IMEI"), data.has("DeviceTypeID") ? data.get("DeviceTypeID").getAsInt() : 60,
                        str(data, "TosVersion"), str(data, "TelPhoneNum"), str(data, "DeviceName"));
                state.onlineWatches.add(serial);
                JsonObject d = new JsonObject();
                d.addProperty("Serialnumber", serial);
                pushToUsers(serial, "DeviceOnline", d);
                publish("D_" + serial, envelope(str(msg, "Msg_Id"), SERVER_TOPIC, "D_" + serial, "Device_Login_Rev", "STD", "{\"result_id\":10000}"));
                break;
            }
            case "User_Friend_Invitation":
                new WatchFriends(state, this).invite("D_" + serial, str(data, "Friend_Id"));
                break;
            case "Device_Offline":
                state.onlineWatches.remove(serial);
                break;
            case "DevBind_Confirm":
                new Handlers(state, this).onWatchConfirmedBinding(serial, str(data, "LoginName"),
                        !data.has("Agree") || data.get("Agree").getAsBoolean());
                break;
            case "Location_Report":
                onLocation(serial, data);
                break;
            case "Pedometer_Report":
                onSteps(serial, data);
                break;
            case "SMS_Report": {
                JsonObject r = record(serial, data, "Type", "TelNo", "SMS_Context");
                r.addProperty("ReadUsers", "");
                state.list(state.sms, serial).add(r);
                pushToUsers(serial, "New_Device_SMS", r);
                break;
            }
            case "CallLog_Report": {
                JsonObject r = record(serial, data, "Type", "TelNo", "Duration_Second");
                state.list(state.calls, serial).add(r);
                pushToUsers(serial, "New_Device_TelCall", r);
                break;
            }
            case "Backup_Report": {
                JsonObject r = new JsonObject();
                r.addProperty("_id", str(data, "BackUpId").isEmpty() ? state.newToken() : str(data, "BackUpId"));
                r.addProperty("Serialnumber", str(data, "Serialnumber").isEmpty() ? serial : str(data, "Serialnumber"));
                r.addProperty("Name", str(data, "Name"));
                r.addProperty("CreateTime", ServerState.date(System.currentTimeMillis()));
                r.addProperty("Android_Tos_Version", str(data, "Android_Tos_Version"));
                r.addProperty("Size", data.has("Size") ? data.get("Size").getAsLong() : 0L);
                state.list(state.backups, serial).add(r);
                break;
            }
            case "Voip_Call":
            case "Voip_Call_Agree":
            case "Voip_Call_Reject":
            case "Voip_Call_Cancel":
            case "Voip_Call_End":
                relayVoip(data, str(msg, "Msg_Id"));
                break;
            case "Send_System_Message":
                relaySystem(data.has("msgContext") ? data.getAsJsonObject("msgContext") : new JsonObject(), str(msg, "Msg_Id"));
                break;
            case "Send_User_Message":
            case "Send_Group_Message": {
                JsonObject context = data.has("msgContext") ? data.getAsJsonObject("msgContext") : new JsonObject();
                relayChat(context, str(msg, "Msg_Id"), "Send_Group_Message".equals(cmd));
                break;
            }
            default:
                if (SnsFeed.handles(cmd)) new SnsFeed(state, this).request("D_" + serial, cmd, data, str(msg, "Msg_Id"), "D_" + serial, "D_" + serial);
                if (WatchFriends.handles(cmd)) {
                    publish("D_" + serial, envelope(str(msg, "Msg_Id"), SERVER_TOPIC, "D_" + serial, cmd + "_Rev", "ITD",
                            new WatchFriends(state, this).request(cmd, data).toString()));
                }
                // acknowledgements of commands (Command_Rev) need no answer
                break;
        }
    }

    private JsonObject record(String serial, JsonObject data, String... keys) {
        JsonObject r = new JsonObject();
        r.addProperty("_id", state.newToken());
        r.addProperty("SerialNumber", serial);
        for (String k : keys) if (data.has(k)) r.add(k, data.get(k));
        r.addProperty("CreateTime", ServerState.date(data.has("Time") ? data.get("Time").getAsLong() : System.currentTimeMillis()));
        return r;
    }

    private void onLocation(String serial, JsonObject data) {
        JsonObject dev = state.devices.get(serial);
        if (dev == null) return;
        long time = data.has("Time") ? data.get("Time").getAsLong() : System.currentTimeMillis();
        JsonObject last = new JsonObject();
        last.addProperty("Serialnumber", serial);
        last.add("Lat", data.get("Lat"));
        last.add("Lng", data.get("Lng"));
        last.addProperty("LocationType", data.has("LocationType") ? data.get("LocationType").getAsInt() : 1);
        last.addProperty("Accuracy", data.has("Accuracy") ? data.get("Accuracy").getAsInt() : 10);
        last.addProperty("Address", str(data, "Address"));
        last.addProperty("CreateTime", ServerState.date(time));
        // the device's LastLocation under the names entity/LastLocation reads
        JsonObject seen = last.deepCopy();
        seen.add("offsetLat", seen.remove("Lat"));
        seen.add("offsetLng", seen.remove("Lng"));
        seen.add("A_Desc", seen.remove("Address"));
        seen.addProperty("gpsTime", ServerState.date(time));
        dev.add("LastLocation", seen);
        dev.addProperty("ActivityTime", ServerState.date(time));
        JsonObject point = last.deepCopy();
        state.list(state.traces, serial).add(point);
        JsonObject push = last.deepCopy();
        push.addProperty("LTy", push.get("LocationType").getAsInt());
        pushToUsers(serial, "RD_Device_LocationChange", push);
    }

    /** Steps the watch counted: today's total and one detail record; the users see the new state. */
    private void onSteps(String serial, JsonObject data) {
        long now = data.has("Time") ? data.get("Time").getAsLong() : System.currentTimeMillis();
        int steps = data.get("Steps").getAsInt();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        String today = day.format(new Date(now));
        JsonObject todayRecord = null;
        for (JsonObject r : state.list(state.pedometerDays, serial)) {
            if (today.equals(day.format(new Date(Handlers.timeOf(r))))) todayRecord = r;
        }
        if (todayRecord == null) {
            todayRecord = new JsonObject();
            todayRecord.addProperty("_id", state.newToken());
            todayRecord.addProperty("Serialnumber", serial);
            todayRecord.addProperty("steps_today", 0);
            todayRecord.addProperty("sport_time_today", 0);
            todayRecord.addProperty("Calorie", 0);
            todayRecord.addProperty("date", ServerState.date(Handlers.parseTime(today, false)));
            todayRecord.addProperty("DateTime_Start", ServerState.date(now));
            state.list(state.pedometerDays, serial).add(todayRecord);
        }
        todayRecord.addProperty("steps_today", todayRecord.get("steps_today").getAsInt() + steps);
        todayRecord.addProperty("sport_time_today", todayRecord.get("sport_time_today").getAsInt()
                + (data.has("Duration") ? data.get("Duration").getAsInt() : 0));
        todayRecord.addProperty("Calorie", todayRecord.get("Calorie").getAsInt() + (data.has("Calorie") ? data.get("Calorie").getAsInt() : steps / 25));
        JsonObject detail = new JsonObject();
        detail.addProperty("_id", state.newToken());
        detail.addProperty("Serialnumber", serial);
        detail.addProperty("Steps", steps);
        detail.addProperty("date", ServerState.date(now));
        state.list(state.pedometerDetails, serial).add(detail);
        JsonObject push = todayRecord.deepCopy();
        push.addProperty("IsOpen", true);
        pushToUsers(serial, "PedometerStatus_Res", push);
        pushToUsers(serial, "Pedometer_Task_Ok", push);
    }

    // ------------------------------------------------------------------ outgoing

    /** Sends a push to every app client of the watch's enabled users. */
    void pushToUsers(String serial, String cmd, JsonObject data) {
        for (String login : state.usersOf(serial)) pushToUser(login, cmd, data);
    }

    void pushToUser(String login, String cmd, JsonObject data) {
        for (String c : appClients.getOrDefault(login, new LinkedHashSet<>())) {
            publish(c, envelope(null, IOT_SENDER, c, cmd, "STU", data.toString()));
        }
    }

    void sendToWatch(String serial, String cmd, JsonObject params) {
        publish("D_" + serial, envelope(null, SERVER_TOPIC, "D_" + serial, cmd, "STD", params.toString()));
    }

    void askWatchToConfirmBinding(String serial, String loginName) {
        JsonObject d = new JsonObject();
        d.addProperty("Serialnumber", serial);
        d.addProperty("LoginName", loginName);
        JsonObject user = state.users.get(loginName);
        d.addProperty("Username", user == null ? loginName : str(user, "Username"));
        sendToWatch(serial, "DevBind_Req", d);
    }

    void pushBindChange(JsonObject binding, String optUser, String opt) {
        pushBindChange(binding, optUser, opt, true);
    }

    /** DevBind_Change as ZenvaFenApplication.filterMqttMessage reads it, to the watch's users and the user concerned. */
    void pushBindChange(JsonObject binding, String optUser, String opt, boolean ok) {
        String serial = str(binding, "Serialnumber");
        String login = str(binding, "LoginName");
        JsonObject d = new JsonObject();
        d.addProperty("LoginName", login);
        d.addProperty("Serialnumber", serial);
        d.addProperty("opt_User", optUser);
        d.addProperty("State", ok);
        d.addProperty("opt", opt);
        d.addProperty("IsMain", binding.has("IsMain") && binding.get("IsMain").getAsBoolean());
        Set<String> to = new LinkedHashSet<>(state.usersOf(serial));
        to.add(login);
        for (String u : to) pushToUser(u, "DevBind_Change", d);
    }
}
