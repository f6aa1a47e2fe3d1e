/*
 * A device's most recent position as the server reports it: the map-offset coordinates, the time
 * of the fix, whether the device was online, and the address text resolved for it. Parcelable to
 * travel inside Device, and Serializable because Device is.
 */
package com.jalvifen.zenvafen3.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Date;

public class LastLocation implements Parcelable, Serializable {
	private static final long serialVersionUID = 1L;

	public double offsetLat;
	public double offsetLng;
	public Date gpsTime;
	public boolean isOnline;
	public String A_Desc;

	public LastLocation() {
	}

	protected LastLocation(Parcel in) {
		this.offsetLat = in.readDouble();
		this.offsetLng = in.readDouble();
		long time = in.readLong();
		this.gpsTime = time == -1 ? null : new Date(time);
		this.isOnline = in.readByte() != 0;
		this.A_Desc = in.readString();
	}

	public double getOffsetLat() {
		return offsetLat;
	}

	public double getOffsetLng() {
		return offsetLng;
	}

	public boolean getIsOnline() {
		return isOnline;
	}

	public void setA_Desc(String a_Desc) {
		A_Desc = a_Desc;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(this.offsetLat);
		dest.writeDouble(this.offsetLng);
		dest.writeLong(this.gpsTime != null ? this.gpsTime.getTime() : -1);
		dest.writeByte(this.isOnline ? (byte) 1 : (byte) 0);
		dest.writeString(this.A_Desc);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<LastLocation> CREATOR = new Parcelable.Creator<LastLocation>() {
		@Override
		public LastLocation createFromParcel(Parcel source) {
			return new LastLocation(source);
		}

		@Override
		public LastLocation[] newArray(int size) {
			return new LastLocation[size];
		}
	};
}
