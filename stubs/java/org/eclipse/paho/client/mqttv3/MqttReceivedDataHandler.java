/*
 * Stand-in for the MQTT client fork's MqttReceivedDataHandler: keeps one task that is run each
 * time data from the broker reaches the app (dataReceived). The served client has no such hook,
 * so the app's client reports arrivals itself.
 */
package org.eclipse.paho.client.mqttv3;

public final class MqttReceivedDataHandler {
    private static volatile Runnable notifyTask;

    private MqttReceivedDataHandler() {
    }

    public static void setNotifyTask(Runnable task) {
        notifyTask = task;
    }

    public static void dataReceived() {
        Runnable task = notifyTask;
        if (task != null) {
            task.run();
        }
    }
}
