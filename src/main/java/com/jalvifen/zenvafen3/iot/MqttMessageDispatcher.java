/*
 * Routes incoming MQTT messages to listeners registered per cmd string. The private constructor
 * runs when the class loads; it converts each SDK message into the local MqttCustomMessage and
 * passes it to dispatch. dispatch may drop a message through PushMessageHandler's filter, then
 * calls each listener registered for its cmd. Every public method is static and synchronized on
 * the class, so registration and delivery never run at the same time on different threads.
 */
package com.jalvifen.zenvafen3.iot;

import android.app.Activity;
import android.app.Fragment;
import android.os.Build;

import androidx.annotation.Nullable;

import com.zenvafen.timsdk.PushMessageHandler;
import com.zenvafen.timsdk.CustomMessageListener;
import com.jalvifen.zenvafen3.config.AppConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MqttMessageDispatcher {
    /**
     * Created with the class, so the first use of the dispatcher hooks it to PushMessageHandler.
     */
    private static final MqttMessageDispatcher instance = new MqttMessageDispatcher();

    /**
     * 构造函数
     */
    private MqttMessageDispatcher() {
        PushMessageHandler.Companion.setMessageListener(new CustomMessageListener() {
            @Override
            public void onCustomMessage(com.zenvafen.timsdk.MqttCustomMessage customMessage, Date serverTime) {
                // Only the fields shown are copied. timeStr, Oauth_Id and IsSecret keep their
                // defaults, and the server time goes into the Date field time.
                MqttCustomMessage message = new MqttCustomMessage();
                message.cmd = customMessage.cmd;
                message.data = customMessage.getData();
                message.from = customMessage.from;
                message.to = customMessage.to;
                message.Msg_Id = customMessage.Msg_Id;
                message.Language = customMessage.Language;
                message.type = customMessage.type;
                message.time = serverTime;

                MqttMessageDispatcher.dispatch(message);
            }
        });
    }

    /**
     * 存储所有的消息监听者
     */
    private static final Map<String, List<MessageListener>> listeners = new HashMap<String, List<MessageListener>>();

    /**
     * MQTT 消息监听器
     */
    public interface MessageListener {
        void onMessage(@Nullable final MqttCustomMessage message);
    }

    /**
     * Registering a listener that is already in a non-empty list removes the old entry first, so
     * one entry remains, now at the end. The same pass drops Activities that are finishing or
     * destroyed and Fragments that are being removed or detached.
     */
    public synchronized static void addListener(final String cmd, final MessageListener listener) {
        List<MessageListener> list = listeners.get(cmd);

        if (list == null) {
            // 如果没有该 cmd 的监听队列，则创建
            list = new ArrayList<>();
            listeners.put(cmd, list);
        }
        else {
            // 如果监听队列中的 activity 或 fragment 被关闭了，则兑现干掉。
            if (list.size() > 0) {
                final List<MessageListener> removes = new ArrayList<>();
                removes.add(listener);

                for (MessageListener item : list) {
                    if (item instanceof Activity) {
                        final Activity activity = (Activity)item;
                        // isDestroyed exists only from API 17, so older versions check isFinishing
                        // alone.
                        if (activity.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                                && activity.isDestroyed())) {
                            removes.add(item);
                        }
                    }
                    else if (item instanceof Fragment) {
                        final Fragment fragment = (Fragment)item;
                        if (fragment.isRemoving() || fragment.isDetached()) {
                            removes.add(item);
                        }
                    }
                }

                list.removeAll(removes);
            }
        }

        list.add(listener);
    }

    public synchronized static void dispatch(final MqttCustomMessage message) {
        try {
            // The filter runs only when this config flag is true; it defaults to false.
            if ((boolean) AppConfig.get(AppConfig.ConfigKey.isCurrentAppUserWithoutValidateDevice, Boolean.class, false)) {
                SimpleDateFormat simpleDateFormat;
                // A 23-character time with a dot at index 19 consists of 19 characters of date and
                // time, the dot and three digits of milliseconds, so it gets the millisecond
                // format. Any other time uses the plain format.
                if (message.timeStr != null && message.timeStr.length() == 23
                        && message.timeStr.charAt(19) == '.') {
                    simpleDateFormat = AppConfig.dateTimeMillisFormat.get();
                }
                else {
                    simpleDateFormat = AppConfig.dateTimeFormat.get();
                }

                Date messageDate = simpleDateFormat.parse(message.timeStr);

                com.zenvafen.timsdk.MqttCustomMessage customMessage = new com.zenvafen.timsdk.MqttCustomMessage();
                customMessage.cmd = message.cmd;
                customMessage.setRawData(message.data);
                customMessage.from = message.from;
                customMessage.to = message.to;
                customMessage.Msg_Id = message.Msg_Id;
                customMessage.Language = message.Language;
                customMessage.type = message.type;
                customMessage.time = message.timeStr;

                // When the filter returns true, the message is dropped before any listener sees
                // it.
                if (PushMessageHandler.getMessageFilter(customMessage, messageDate)) {
                    return;
                }
            }
        }
        catch (ParseException ex) {
            ex.printStackTrace();
        }

        final List<MessageListener> list = listeners.get(message.cmd);
        if (list != null && list.size() > 0) {
            final List<MessageListener> removes = new ArrayList<>();

            // Listeners run while the class lock is held and the list is being iterated, so
            // onMessage must not add or remove listeners for this cmd.
            for (MessageListener item : list) {
                if (item == null) {
                    continue;
                }

                // 发送消息给监听者
                item.onMessage(message);
            }

            list.removeAll(removes);
        }
    }

    public synchronized static void notifyAndClear(final String cmd) {
        final List<MessageListener> list = listeners.get(cmd);
        if (list != null && list.size() > 0) {
            final List<MessageListener> removes = new ArrayList<>();

            for (MessageListener item : list) {
                if (item == null) {
                    continue;
                }

                item.onMessage(null);
            }

            list.removeAll(removes);
        }
    }

    /**
     * Removes only the first entry equal to listener. An unknown cmd or listener changes nothing.
     */
    public synchronized static void removeListener(String cmd, MessageListener listener) {
        List<MessageListener> list = listeners.get(cmd);
        if (list != null && list.size() > 0) {
            list.remove(listener);
        }
    }

    /**
     * Drops every listener for cmd. The next addListener for that cmd starts a new list.
     */
    public synchronized static void clearListeners(String cmd) {
        listeners.remove(cmd);
    }
}
