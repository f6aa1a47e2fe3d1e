/*
 * Message envelope with routing fields and a string payload. It travels between processes as a
 * Parcelable, and toString renders it as a JSON-shaped string. writeToParcel and readFromParcel
 * move the same nine strings in the same fixed order; timeout and forceMsgId are not carried.
 * setData escapes double quotes so the payload can sit inside the quoted data value, while the raw
 * setters store their input as given.
 */
package com.zenvafen.timsdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
public class MqttCustomMessage implements Parcelable {
    /**
     * Binder code rebuilds instances through this creator. createFromParcel goes through the
     * protected constructor, which calls readFromParcel.
     */
    public static final Creator<MqttCustomMessage> CREATOR = (new Creator<MqttCustomMessage>() {
        public MqttCustomMessage createFromParcel(Parcel in) {
            return new MqttCustomMessage(in);
        }

        public MqttCustomMessage[] newArray(int size) {
            return new MqttCustomMessage[size];
        }
    });
    public String cmd;
    public String Msg_Id;
    public String to;
    public String from;
    public String time;
    public String type;
    public String Language;
    /**
     * Oauth_Id and data start empty rather than null, so a new message prints empty strings for
     * them.
     */
    public String Oauth_Id = "";
    private String data = "";
    public int timeout;
    public String forceMsgId;

    public MqttCustomMessage() {
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        // Example: the text say "hi" is stored as say \"hi\". A null argument stays null.
        if (data != null)
            this.data = data.replaceAll("\"", "\\\\\"");
        else
            this.data = null;
    }

    /**
     * This must mirror writeToParcel field for field. A new field has to be added to both methods
     * at the same position.
     */
    public void readFromParcel(Parcel source) {
        this.cmd = source.readString();
        this.Msg_Id = source.readString();
        this.to = source.readString();
        this.from = source.readString();
        this.time = source.readString();
        this.type = source.readString();
        this.Language = source.readString();
        this.Oauth_Id = source.readString();
        this.data = source.readString();
    }

    public void setRawData(String raw) {
        this.data = raw;
    }

    public void setRawDataWrapInResultData(String rawWrapInKeyResultData) {
        // Example: the raw text {"a":1} becomes {"result_data":{"a":1}}. The argument is inserted
        // without quotes, so it must already be a JSON value.
        this.data = String.format("{\"result_data\":%s}", rawWrapInKeyResultData);
    }

    @Override
    public String toString() {
        // A null field prints as the text null inside quotes, because String.format renders null
        // arguments that way.
        return String.format("{\"cmd\":\"%s\", \"Msg_Id\":\"%s\", " +
                        "\"to\":\"%s\", \"from\":\"%s\", " +
                        "\"time\":\"%s\", \"type\":\"%s\"," +
                        "\"Language\":\"%s\",\"Oauth_Id\":\"%s\", " +
                        "\"data\":\"%s\"}",
                cmd, Msg_Id,
                to, from,
                time, type,
                Language, Oauth_Id,
                data);
    }

    /**
     * The parcel carries only strings and no file descriptors, so the result is 0.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * flags is ignored, and the same nine strings are written in every case.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.cmd);
        dest.writeString(this.Msg_Id);
        dest.writeString(this.to);
        dest.writeString(this.from);
        dest.writeString(this.time);
        dest.writeString(this.type);
        dest.writeString(this.Language);
        dest.writeString(this.Oauth_Id);
        dest.writeString(this.data);
    }

    protected MqttCustomMessage(Parcel in) {
        this.readFromParcel(in);
    }
}
