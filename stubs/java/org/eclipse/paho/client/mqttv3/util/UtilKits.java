/*
 * Stand-in for the MQTT client fork's UtilKits: the slot holding the last ClientComms a client
 * created, which the app takes over to force-close it. The served client never fills it, so it
 * stays null unless something sets it.
 */
package org.eclipse.paho.client.mqttv3.util;

import org.eclipse.paho.client.mqttv3.internal.ClientComms;

public final class UtilKits {
    public static volatile ClientComms currentClientComms;

    private UtilKits() {
    }
}
