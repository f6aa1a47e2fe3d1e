/*
 * Stand-in for the child's watch: a Paho MQTT client with client id and topic D_<serial> on the
 * broker the server-area list names. It announces itself to the server (Device_Login, with a
 * Device_Offline will), confirms binding requests as the child would by tapping "agree", and
 * answers the commands the app sends through the server: locate now, pedometer status, super-hear
 * (the watch calls the number, which lands in its call log), factory reset, data copy (a backup),
 * and applies settings. It replies to chat messages, and its owner (a test, the start command) can
 * make it move, count steps, receive SMS or calls, and write to a parent.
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

    /** A text chat message from the watch to a user (his IM user id). */
    public void chat(String toUserId, String text) {
        JsonObject context = new JsonObject();
        context.addProperty("from", topic);
        context.addProperty("to", toUserId);
        context.addProperty("content", text);
        context.addProperty("type", "Text");
        JsonObject d = new JsonObject();
        d.add("msgContext", context);
        send("Send_User_Message", d);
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
            case "Message_User":
            case "Message_Group": {
                JsonObject context = data.has("result_data") ? data.getAsJsonObject("result_data") : new JsonObject();
                synchronized (chats) {
                    chats.add(context);
                }
                String from = ServerLink.str(context, "from");
                if (!from.isEmpty() && !from.startsWith("D_")) chat(from, "OK, got your message");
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
