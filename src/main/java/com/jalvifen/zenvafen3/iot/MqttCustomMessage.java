/*
 * Holds one MQTT message and renders it as a JSON string in two forms. getEncryptedMsg switches on
 * IsSecret, writing data_Secret and its length in place of data. getString always writes the plain
 * data field. Only data passes through escapeJson; every other string field is placed between
 * quotes exactly as it is.
 */
package com.jalvifen.zenvafen3.iot;

import androidx.annotation.Keep;

import com.zenvafen.timsdk.MyKotlinExtensionsKt;

import java.util.Date;

@Keep
public class MqttCustomMessage {
    public static final String Type_DTS = "DTS";
    public static final String Type_DTU = "DTU";
    public static final String Type_UTD = "UTD";//：手机用户向设备发送的消息（手机用户->设备）
    public static final String Type_UTS = "UTS";//：手机用户向服务器发送的消息（手机用户->服务器）
    public static final String Type_STD = "STD";
    public static final String Type_STU = "STU";
    public static final String Type_UTU = "UTU";//：服务器转发手机用户之间的消息给某个用户（手机用户->服务器->手机用户）

    @Keep
    public String data;

    @Keep
    public String cmd;//命令字
    @Keep
    public String from;//发出消息方
    @Keep
    public String to;//接收消息方
    @Keep
    public String Msg_Id;//消息编号
    @Keep
    public String Language;//语言
    @Keep
    public String type;//类型：发出消息方 To 接收消息方
    @Keep
    public String timeStr;

    @Keep
    public String Oauth_Id;//除IM登录时的设备标识
    @Keep
    public boolean IsSecret;//是否加密
    @Keep
    public String data_Secret;//加密的
    @Keep
    public int data_Secret_Length;//data.getBytes("UTF-8").length
    @Keep
    public Date time;

    public String getEncryptedMsg() {
        String msg;
        if (IsSecret) {
            msg = "{\"Msg_Id\":\"%s\",\"from\":\"%s\",\"to\":\"%s\",\"cmd\":\"%s\",\"type\":\"%s\",\"time\":\"%s\",\"Language\":\"%s\",\"Oauth_Id\":\"%s\",\"IsSecret\":%s,\"data_Secret_Length\":%d,\"data_Secret\":\"%s\"}";
            // %s writes a null field as the text null inside the quotes, and IsSecret appears
            // unquoted as true or false.
            msg = String.format(msg, Msg_Id, from, to, cmd, type, timeStr, Language, Oauth_Id, IsSecret, data_Secret_Length, data_Secret);
        } else {
            msg = "{\"Msg_Id\":\"%s\",\"from\":\"%s\",\"to\":\"%s\",\"cmd\":\"%s\",\"type\":\"%s\",\"time\":\"%s\",\"Language\":\"%s\",\"Oauth_Id\":\"%s\",\"IsSecret\":%s,\"data\":\"%s\"}";
            msg = String.format(msg, Msg_Id, from, to, cmd, type, timeStr, Language, Oauth_Id, IsSecret, MyKotlinExtensionsKt.escapeJson(String.valueOf(data)));
        }
        return msg;
    }

    public String getString() {
        return String.format("{\"Msg_Id\":\"%s\",\"from\":\"%s\",\"to\":\"%s\",\"cmd\":\"%s\",\"type\":\"%s\",\"time\":\"%s\",\"Language\":\"%s\",\"Oauth_Id\":\"%s\",\"IsSecret\":%s,\"data\":\"%s\"}",
                Msg_Id, from, to, cmd, type, timeStr, Language, Oauth_Id, IsSecret, MyKotlinExtensionsKt.escapeJson(String.valueOf(data)));
    }

    /**
     * Starting data at "" keeps String.valueOf(data) from writing the text null when no payload
     * has been set.
     */
    public MqttCustomMessage() {
        this.data = "";
    }
}
