/*
 * Stand-in for the MQTT client fork's NanoTimeUtils: the clock the client's timers read, which the
 * app can replace with a device clock (setDeviceNanoTimeHandler). Without one, System.nanoTime.
 */
package org.eclipse.paho.client.mqttv3.util;

public final class NanoTimeUtils {
    public interface DeviceNanoTimeHandler {
        long nanoTime();
    }

    private static volatile DeviceNanoTimeHandler handler;

    private NanoTimeUtils() {
    }

    public static void setDeviceNanoTimeHandler(DeviceNanoTimeHandler nanoTimeHandler) {
        handler = nanoTimeHandler;
    }

    public static long nanoTime() {
        DeviceNanoTimeHandler h = handler;
        return h != null ? h.nanoTime() : System.nanoTime();
    }
}
