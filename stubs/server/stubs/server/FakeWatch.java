/*
 * Stand-in for the child's watch: a Paho MQTT client with client id and topic D_<serial> on the
 * broker the server-area list names. It announces itself to the server (Device_Login, with a
 * Device_Offline will), confirms binding requests as the child would by tapping "agree", and
 * answers the commands the app sends through the server: locate now, pedometer status, super-hear
 * (the watch calls the number, which lands in its call log), factory reset, data copy (a backup),
 * a parent's backup and sync requests (it backs up, or takes a backup, reporting each step), and
 * applies settings. It answers a parent's call (VoIP signals), calls a parent, and hangs up or is hung up. It
 * replies to chat messages (in the group for a group message; keeping a parent's texts as its quick replies), and its owner (a test,
 * the start command) can make it move, count steps, receive SMS or calls, write to a parent (a text or a voice take), ask
 * another watch to be friends, and comment on or praise a post of the family feed.
 *
 *   FakeWatch watch = FakeWatch.start(ApiServer.shared().brokerUrl(), "860000000000001");
 */
package stubs.server;

import com.google.gson.JsonObject;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FakeWatch implements MqttCallback {
    /** ZenvaFen 4 (AppConfig.SupportDeviceType.ZenvaFen_4G_Watch_4), firmware that can confirm a binding. */
    public static final int DEFAULT_TYPE = 60;
    public static final String DEFAULT_TOS = "TOS 4.4.4";

    public final String serial;
    public final String topic;
    private final MqttClient client;
    private final int deviceTypeId;
    private final String tosVersion;
    private volatile boolean confirmBindings = true;
    private volatile boolean answerCalls = true;
    /** The parent's IM user id on the call the watch is in, null when there is none. */
    private String callPeer;
    private boolean callVideo;
    private double lat = 40.7128;
    private double lng = -74.0060;
    /** Settings the watch has applied, by command name. */
    public final Map<String, JsonObject> applied = new LinkedHashMap<>();
    /** Chat messages received, as their msgContext objects. */
    public final List<JsonObject> chats = new ArrayList<>();

    private FakeWatch(String brokerUrl, String serial, int deviceTypeId, String tosVersion) throws MqttException {
        this.serial = serial;
        this.topic = "D_" + serial;
        this.deviceTypeId = deviceTypeId;
        this.tosVersion = tosVersion;
        client = new MqttClient(brokerUrl, topic, new MemoryPersistence());
        client.setCallback(this);
    }

    public static FakeWatch start(String brokerUrl, String serial) throws MqttException {
        return start(brokerUrl, serial, DEFAULT_TYPE, DEFAULT_TOS);
    }

    public static FakeWatch start(String brokerUrl, String serial, int deviceTypeId, String tosVersion) throws MqttException {
        FakeWatch watch = new FakeWatch(brokerUrl, serial, deviceTypeId, tosVersion);
        watch.connect();
        return watch;
    }

    private void connect() throws MqttException {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        JsonObject will = new JsonObject();
        will.addProperty("Serialnumber", serial);
        options.setWill(ServerLink.SERVER_TOPIC, message("Device_Offline", will).toString().getBytes(StandardCharsets.UTF_8), 1, false);
        client.connect(options);
        client.subscribe(topic, 1);
        JsonObject hello = new JsonObject();
        hello.addProperty("Serialnumber", serial);
        hello.addProperty("IMEI", "35" + serial.substring(Math.max(0, serial.length() - 13)));
        hello.addProperty("DeviceTypeID", deviceTypeId);
        hello.addProperty("TosVersion", tosVersion);
        hello.addProperty("TelPhoneNum", "555" + serial.substring(Math.max(0, serial.length() - 7)));
        hello.addProperty("DeviceName", "Watch " + serial.substring(Math.max(0, serial.length() - 4)));
        send("Device_Login", hello);
    }

    public void stop() {
        try {
            JsonObject bye = new JsonObject();
            bye.addProperty("Serialnumber", serial);
            send("Device_Offline", bye);
            client.disconnect();
            client.close();
        } catch (MqttException ignored) {
            // already gone
        }
    }

    /** Whether the child agrees to binding requests (default true). */
    public void setConfirmBindings(boolean confirm) {
        this.confirmBindings = confirm;
    }

    private JsonObject message(String cmd, JsonObject data) {
        return ServerLink.envelope(null, topic, ServerLink.SERVER_TOPIC, cmd, "DTS", data.toString());
    }

    private void send(String cmd, JsonObject data) {
        try {
            MqttMessage m = new MqttMessage(message(cmd, data).toString().getBytes(StandardCharsets.UTF_8));
            m.setQos(1);
            client.publish(ServerLink.SERVER_TOPIC, m);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    // ------------------------------------------------------------------ what happens to the watch

    public synchronized void moveTo(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
        reportLocation();
    }

    public synchronized void reportLocation() {
        JsonObject d = new JsonObject();
        d.addProperty("Serialnumber", serial);
        d.addProperty("Lat", lat);
        d.addProperty("Lng", lng);
        d.addProperty("LocationType", 1);
        d.addProperty("Accuracy", 15);
        d.addProperty("Time", System.currentTimeMillis());
        send("Location_Report", d);
    }

    public void walk(int steps) {
        JsonObject d = new JsonObject();
        d.addProperty("Serialnumber", serial);
        d.addProperty("Steps", steps);
        d.addProperty("Duration", Math.max(1, steps / 100));
        d.addProperty("Calorie", steps / 25);
        d.addProperty("Time", System.currentTimeMillis());
        send("Pedometer_Report", d);
    }

    /** An SMS the watch received (type 1) or sent (type 2). */
    public void sms(String telNo, String text, int type) {
        JsonObject d = new JsonObject();
        d.addProperty("Type", type);
        d.addProperty("TelNo", telNo);
        d.addProperty("SMS_Context", text);
        d.addProperty("Time", System.currentTimeMillis());
        send("SMS_Report", d);
    }

    /** A call the watch took (type 1), made (type 2) or missed (type 3). */
    public void call(String telNo, int type, int seconds) {
        JsonObject d = new JsonObject();
        d.addProperty("Type", type);
        d.addProperty("TelNo", telNo);
        d.addProperty("Duration_Second", seconds);
        d.addProperty("Time", System.currentTimeMillis());
        send("CallLog_Report", d);
    }

    /** The child asks another watch to be friends (the server waits for that watch's administrator). */
    public void addFriend(String otherSerial) {
        JsonObject d = new JsonObject();
        d.addProperty("Child_Id", topic);
        d.addProperty("Friend_Id", "D_" + otherSerial);
        send("User_Friend_Invitation", d);
    }

    /** A text chat message from the watch to a user (his IM user id). */
    public void chat(String toUserId, String text) {
        sendToUser(toUserId, "Text", text);
    }

    /** A chat message of that type and content from the watch to a user, as the watch's SDK sends one. */
    private void sendToUser(String toUserId, String type, String content) {
        JsonObject context = new JsonObject();
        context.addProperty("from", topic);
        context.addProperty("to", toUserId);
        context.addProperty("content", content);
        context.addProperty("type", type);
        JsonObject d = new JsonObject();
        d.add("msgContext", context);
        send("Send_User_Message", d);
    }

    /** A voice message from the watch to a user, sent as the watch's SDK sends one: the AMR take uploaded, then a Voice chat message whose content is "<file id>,<seconds>". */
    public void voice(String toUserId, byte[] amr, int seconds) throws IOException {
        HttpURLConnection upload = (HttpURLConnection) new URL(String.format(ServerSettings.UPLOAD_SERVICE, ServerSettings.HOST) + "file").openConnection();
        upload.setRequestMethod("POST");
        upload.setDoOutput(true);
        upload.setRequestProperty("Content-Type", "application/octet-stream");
        try (OutputStream out = upload.getOutputStream()) {
            out.write(amr);
        }
        String fileId;
        try (InputStream in = upload.getInputStream()) {
            fileId = ServerLink.str(ServerLink.json(new String(in.readAllBytes(), StandardCharsets.UTF_8)), "uuid");
        }
        sendToUser(toUserId, "Voice", fileId + "," + seconds);
    }

    /** A greeting card from the child to a user, sent as the watch's SDK sends one: a chat message of type GreetingCard whose content is the card. */
    public void greetingCard(String toUserId, String title, String message, String signature, String themeId) {
        JsonObject card = new JsonObject();
        card.addProperty("ThemeId", themeId);
        card.addProperty("Title", title);
        card.addProperty("Message", message);
        card.addProperty("Signature", signature);
        card.addProperty("Time", System.currentTimeMillis());
        sendToUser(toUserId, "GreetingCard", card.toString());
    }

    /** The child writes to a chat group it is in, as the watch's SDK sends a group message (to and groupid name the group). */
    public void chatGroup(String groupId, String text) {
        JsonObject context = new JsonObject();
        context.addProperty("groupid", groupId);
        context.addProperty("from", topic);
        context.addProperty("to", groupId);
        context.addProperty("content", text);
        context.addProperty("type", "Text");
        JsonObject d = new JsonObject();
        d.add("msgContext", context);
        send("Send_Group_Message", d);
    }

    /** The child comments on a post of the family feed, as the watch's SDK sends it (SNS_New_Comment). */
    public void snsComment(String snsId, String text) {
        JsonObject comm = new JsonObject();
        comm.addProperty("Content", text);
        comm.addProperty("ToUserId", "");
        comm.addProperty("Comment_id", "");
        comm.add("Media_List", new com.google.gson.JsonArray());
        JsonObject d = new JsonObject();
        d.addProperty("CurUserId", topic);
        d.addProperty("SNS_id", snsId);
        d.add("comm", comm);
        send("SNS_New_Comment", d);
    }

    /** The child praises a post of the family feed (SNS_Praise). */
    public void snsPraise(String snsId) {
        JsonObject d = new JsonObject();
        d.addProperty("CurUserId", topic);
        d.addProperty("SNS_id", snsId);
        send("SNS_Praise", d);
    }

    /** A system message (a backup report) from the watch to a parent's IM user id. */
    private void system(String toUser, String type, JsonObject content) {
        JsonObject context = new JsonObject();
        context.addProperty("from", topic);
        context.addProperty("to", toUser);
        context.addProperty("content", content.toString());
        context.addProperty("type", type);
        JsonObject d = new JsonObject();
        d.add("msgContext", context);
        send("Send_System_Message", d);
    }

    private static JsonObject progress(boolean isSync, int step, int percentage) {
        JsonObject c = new JsonObject();
        c.addProperty("Percentage", percentage);
        c.addProperty("Step", step);
        c.addProperty("isSync", isSync);
        return c;
    }

    private static void pause() {
        try {
            Thread.sleep(400);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /** Backs its data up as the parent allowed: packs, uploads (the server keeps the snapshot), reports. */
    private void backup(String user) {
        String id = java.util.UUID.randomUUID().toString().replace("-", "");
        JsonObject start = new JsonObject();
        start.addProperty("isSync", false);
        pause();
        system(user, "DeviceBackUp_Dev_Start", start);
        pause();
        system(user, "DeviceBackUp_Dev_UploadState", progress(false, 1, 40));
        pause();
        JsonObject snapshot = new JsonObject();
        snapshot.addProperty("BackUpId", id);
        snapshot.addProperty("Serialnumber", serial);
        snapshot.addProperty("Name", "Watch " + serial.substring(Math.max(0, serial.length() - 4)));
        snapshot.addProperty("Android_Tos_Version", tosVersion);
        snapshot.addProperty("Size", applied.size() + chats.size() + 1);
        send("Backup_Report", snapshot);
        system(user, "DeviceBackUp_Dev_UploadState", progress(false, 2, 100));
        JsonObject done = new JsonObject();
        done.addProperty("BackUpId", id);
        done.addProperty("isSync", false);
        system(user, "DeviceBackUp_Dev_Complete", done);
    }

    /** Takes the backup the parent named (downloads it) and reports each step as a sync. */
    private void restore(String user, String backupId) {
        JsonObject start = new JsonObject();
        start.addProperty("isSync", true);
        pause();
        system(user, "DeviceBackUp_Dev_Start", start);
        pause();
        system(user, "DeviceBackUp_Dev_UploadState", progress(true, 3, 100));
        pause();
        JsonObject done = new JsonObject();
        done.addProperty("BackUpId", backupId);
        done.addProperty("isSync", true);
        system(user, "DeviceBackUp_Dev_Complete", done);
    }

    /** Whether the child answers a parent's call (default true). */
    public void setAnswerCalls(boolean answer) {
        this.answerCalls = answer;
    }

    /** The child calls a parent (the parent's IM user id, U_<login>), by voice or by video. */
    public void call(String parentUserId, boolean video) {
        synchronized (this) {
            callPeer = parentUserId;
            callVideo = video;
        }
        voip("Voip_Call");
    }

    /** The child hangs up the call in progress. */
    public void hangUp() {
        voip("Voip_Call_End");
        synchronized (this) {
            callPeer = null;
        }
    }

    /** The child cancels the call it placed before the parent answers. */
    public void cancel() {
        voip("Voip_Call_Cancel");
        synchronized (this) {
            callPeer = null;
        }
    }

    /**
     * A VoIP signal from the watch to the parent of the current call, as the app's SDK reads it:
     * the command also coded in extraDbType (VoipCmd's bit patterns, plus 0x0100_0000 for video).
     */
    private synchronized void voip(String cmd) {
        if (callPeer == null) return;
        long code;
        switch (cmd) {
            case "Voip_Call": code = 0x80000000L; break;
            case "Voip_Call_Cancel": code = 0xC0000000L; break;
            case "Voip_Call_Agree": code = 0xE0000000L; break;
            case "Voip_Call_Reject": code = 0xF0000000L; break;
            default: code = 0xF8000000L; // Voip_Call_End
        }
        JsonObject v = new JsonObject();
        v.addProperty("msgId", java.util.UUID.randomUUID().toString());
        v.addProperty("from", topic);
        v.addProperty("to", callPeer);
        v.addProperty("type", callVideo ? "Video" : "Voice");
        v.addProperty("createTime", System.currentTimeMillis());
        v.addProperty("cmd", cmd);
        v.addProperty("text_msg", "");
        v.addProperty("extraDbType", code | (callVideo ? 0x01000000L : 0L));
        send(cmd, v);
    }

    // ------------------------------------------------------------------ what the server sends

    @Override
    public void connectionLost(Throwable cause) {
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    @Override
    public void messageArrived(String t, MqttMessage message) {
        JsonObject msg = ServerLink.json(new String(message.getPayload(), StandardCharsets.UTF_8));
        String cmd = ServerLink.str(msg, "cmd");
        JsonObject data = ServerLink.json(ServerLink.str(msg, "data"));
        // Paho forbids publishing from its callback thread
        new Thread(() -> handle(cmd, data), "FakeWatch-" + serial).start();
    }

    private void handle(String cmd, JsonObject data) {
        switch (cmd) {
            case "Device_Login_Rev":
            case "IM_Add_Favorite_Rev":
            case "DevBind_Release":
                break;
            case "DevBind_Req": {
                JsonObject d = new JsonObject();
                d.addProperty("Serialnumber", serial);
                d.addProperty("LoginName", ServerLink.str(data, "LoginName"));
                d.addProperty("Agree", confirmBindings);
                send("DevBind_Confirm", d);
                break;
            }
            case "SHX520SigleAddressQuery":
                reportLocation();
                break;
            case "SHX520_Request_PedometerStatus":
                walk(0);
                break;
            case "SHX520SetListenNo":
                // the watch silently calls the number it was given
                call(ServerLink.str(data, "ListenNo"), 2, 0);
                break;
            case "SHX520Factory":
            case "SHX520Factory_V2":
                applied.clear();
                chats.clear();
                break;
            case "CopyAppData": {
                JsonObject d = new JsonObject();
                d.addProperty("Serialnumber", serial);
                d.addProperty("Name", ServerLink.str(data, "From_SerialNumber"));
                d.addProperty("Android_Tos_Version", tosVersion);
                d.addProperty("Size", data.toString().length());
                send("Backup_Report", d);
                break;
            }
            case "Message_System": {
                // backup requests from a parent: the message type names the request
                JsonObject m = data.has("result_data") ? data.getAsJsonObject("result_data") : new JsonObject();
                String type = ServerLink.str(m, "type");
                JsonObject content = ServerLink.json(ServerLink.str(m, "content"));
                synchronized (applied) {
                    applied.put(type, content);
                }
                if ("DeviceBackUp_App_Res".equals(type) && content.has("Result") && content.get("Result").getAsInt() == 1) {
                    backup(ServerLink.str(m, "from"));
                } else if ("DeviceSync_App_Req".equals(type)) {
                    restore(ServerLink.str(m, "from"), ServerLink.str(content, "BackUpId"));
                }
                break;
            }
            case "Message_Voip": {
                // a call signal from a parent: the watch rings and the child answers; a cancel or an end hangs up
                JsonObject voip = data.has("result_data") ? data.getAsJsonObject("result_data") : new JsonObject();
                String voipCmd = ServerLink.str(voip, "cmd");
                synchronized (applied) {
                    applied.put(voipCmd, voip);
                }
                if ("Voip_Call".equals(voipCmd)) {
                    synchronized (this) {
                        callPeer = ServerLink.str(voip, "from");
                        callVideo = "Video".equals(ServerLink.str(voip, "type"));
                    }
                    if (answerCalls) voip("Voip_Call_Agree");
                } else if ("Voip_Call_Cancel".equals(voipCmd) || "Voip_Call_End".equals(voipCmd)) {
                    synchronized (this) {
                        callPeer = null;
                    }
                }
                break;
            }
            case "Message_User":
            case "Message_Group": {
                JsonObject context = data.has("result_data") ? data.getAsJsonObject("result_data") : new JsonObject();
                synchronized (chats) {
                    chats.add(context);
                }
                String from = ServerLink.str(context, "from");
                if (!from.isEmpty() && !from.startsWith("D_") && "Text".equals(ServerLink.str(context, "type"))) {
                    // a parent's text is kept among the watch's quick replies
                    JsonObject favorite = new JsonObject();
                    favorite.addProperty("CurUserId", topic);
                    favorite.addProperty("UserId", topic);
                    favorite.addProperty("type", "Text");
                    favorite.addProperty("content", ServerLink.str(context, "content"));
                    send("IM_Add_Favorite", favorite);
                }
                if (!from.isEmpty() && !from.startsWith("D_")) {
                    // a group message is answered in the group
                    if ("Message_Group".equals(cmd)) chatGroup(ServerLink.str(context, "groupid"), "OK, got your message");
                    else chat(from, "OK, got your message");
                }
                break;
            }
            default: {
                synchronized (applied) {
                    applied.put(cmd, data);
                }
                JsonObject ack = new JsonObject();
                ack.addProperty("Serialnumber", serial);
                ack.addProperty("Command", cmd);
                send("Command_Rev", ack);
            }
        }
    }
}
