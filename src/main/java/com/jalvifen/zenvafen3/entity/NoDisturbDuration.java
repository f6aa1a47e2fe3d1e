/*
 * Describes one do-not-disturb time window, with a start and end hour and minute plus a label, on
 * top of the index and mode kept by WeekMode. getProtocolData packs the window into a six-byte
 * frame. writeToParcel and the Parcel constructor move the window between components, with
 * WeekMode's part first.
 */
package com.jalvifen.zenvafen3.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class NoDisturbDuration extends WeekMode implements Serializable {

    public String label;
    public int startH;
    public int startM;
    public int endH;
    public int endM;

    @Override
    public byte[] getProtocolData() {
        // The layout is fixed: index, startH, startM, endH, endM, mode. Each int is cast to a
        // byte, so only its low 8 bits survive, and label is never sent. A window from 22:30 to
        // 07:00 gives the bytes 22, 30, 7, 0 between index and mode.
        byte[] datas = new byte[6];
        datas[0] = (byte) index;
        datas[1] = (byte) startH;
        datas[2] = (byte) startM;
        datas[3] = (byte) endH;
        datas[4] = (byte) endM;
        datas[5] = (byte) mode;
        return datas;
    }

    public int getEndH() {
        return endH;
    }

    public int getEndM() {
        return endM;
    }

    public String getLabel() {
        return label;
    }

    public int getStartH() {
        return startH;
    }

    public int getStartM() {
        return startM;
    }

    public void setEndH(int endH) {
        this.endH = endH;
    }

    public void setEndM(int endM) {
        this.endM = endM;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setStartH(int startH) {
        this.startH = startH;
    }

    public void setStartM(int startM) {
        this.startM = startM;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass data must come first, because the Parcel constructor calls super(in)
        // before it reads these five values in the same order.
        super.writeToParcel(dest, flags);
        dest.writeString(this.label);
        dest.writeInt(this.startH);
        dest.writeInt(this.startM);
        dest.writeInt(this.endH);
        dest.writeInt(this.endM);
    }

    public NoDisturbDuration() {
    }

    protected NoDisturbDuration(Parcel in) {
        super(in);
        this.label = in.readString();
        this.startH = in.readInt();
        this.startM = in.readInt();
        this.endH = in.readInt();
        this.endM = in.readInt();
    }

    public static final Parcelable.Creator<NoDisturbDuration> CREATOR = new Parcelable.Creator<NoDisturbDuration>() {
        @Override
        public NoDisturbDuration createFromParcel(Parcel source) {
            return new NoDisturbDuration(source);
        }

        @Override
        public NoDisturbDuration[] newArray(int size) {
            return new NoDisturbDuration[size];
        }
    };
}
