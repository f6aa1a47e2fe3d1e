/*
 * Holds one outgoing message (topic, id, payload) with a delivery state from the STATE_ constants
 * and the elapsedRealtime time it last entered PENDING or SENT. setState stamps that time and
 * turns SENT into CANCELLED once cancelRequested is set. checkTimeout moves any unfinished packet
 * to STATE_TIMEOUT, but only when someone calls it.
 */
package com.jalvifen.zenvafen3.iot;

import android.os.SystemClock;

public class PendingPacket {

    public static int STATE_PENDING = 0x01;
    public static int STATE_SENT = 0x02;
    public static int STATE_RETRYING = 0x03;
    public static int STATE_DONE = 0x04;
    public static int STATE_FAILED = 0x05;
    public static int STATE_TIMEOUT = 0x06;
    public static int STATE_CANCELLED = 0x07;


    private static long DEFAULT_TIMEOUT_MS = 5000;
    private String topic;
    int messageId;
    int qos;
    byte[] payload;
    MqttApi mqttApi;
    /**
     * Starts at 0, which matches no STATE_ constant, so checkTimeout ignores the packet until
     * setState is called.
     */
    private int state;
    private long lastSentTime;
    MqttMessageDispatcher.MessageListener callback;
    public Runnable timeoutAction = null;
    public boolean cancelRequested = false;

    public void setTimeoutMs(long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    /**
     * Zero or negative means unset; checkTimeout replaces it with DEFAULT_TIMEOUT_MS on first use.
     */
    private long timeoutMs = 0;

    public PendingPacket(String topic, int messageId, byte[] payload) {
        this.topic = topic;
        this.messageId = messageId;
        this.payload = payload;
    }


    public void checkTimeout() {
        if (state == PendingPacket.STATE_PENDING
                || state == PendingPacket.STATE_RETRYING
                || state == PendingPacket.STATE_SENT) {
            if (timeoutMs <= 0)
                timeoutMs = DEFAULT_TIMEOUT_MS;
            long now = SystemClock.elapsedRealtime();
            long diff = now - lastSentTime;
            // Example: sent at 10000 ms, checked at 15000 with the 5000 ms default gives diff
            // 5000, which already counts as timed out.
            if (diff >= timeoutMs) {
                state = STATE_TIMEOUT;
            }
        }
    }

    public long getLastSentTime() {
        return lastSentTime;
    }

    public int getState() {
        return state;
    }

    public String getTopic() {
        return topic;
    }

    public void setState(int state) {
        if (state == PendingPacket.STATE_SENT) {
            if (cancelRequested)
                state = PendingPacket.STATE_CANCELLED;
        }
        // A SENT turned into CANCELLED keeps its earlier lastSentTime, since only PENDING and SENT
        // refresh it.
        if (state == PendingPacket.STATE_PENDING || state == PendingPacket.STATE_SENT)
            lastSentTime = SystemClock.elapsedRealtime();
        this.state = state;
    }
}
