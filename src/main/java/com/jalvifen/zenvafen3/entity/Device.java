/*
 * Holds one device's profile: serial, name, type, state, images, phone number, nested configs and
 * last location. It travels between Android components as a Parcelable and is also Serializable. A
 * private elapsed-realtime stamp, set by refreshUpdateTime, lets checkTheDataIsNewer tell whether
 * this copy is recent enough to reuse. writeToParcel and the Parcel constructor must handle the
 * same fields in the same order. The two Date fields are not part of that sequence.
 */
package com.jalvifen.zenvafen3.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import java.io.Serializable;
import java.util.Date;

public class Device implements Parcelable ,Serializable{

	//设备ID
	public String SerialNumber;

	//设备昵称
	public String DeviceName;

	//设备类型
	public String DeviceTypeStr;

	//使用人登录名
	public String UseLoginNamer;

	//设备状态值
	public int DeviceState;

	//设备类型头像
	public String DeviceIcon;

	//设备类型ID
	public int DeviceTypeID;

	//自定义设备图片地址
	public String DeviceImage;

	public String TelPhoneNum;


	//创建时间
	public Date CreateTime;

	//激活时间
	public Date ActivityTime;

	//SHX520设备配置
	public SHX520Device_Config SHX520Device_Config;

	//最近一次的位置
	public LastLocation LastLocation;

	//是否过滤LBS定位
	public boolean FilterLbs;

	//音乐配置
	public MusicConfig Music_Config;

	//计步配置
	public Pedometer_Config Pedometer_Config;

	/**
	 * Returns false if the stamp was never set, which is when it is still 0. Otherwise it compares
	 * the age against preferMillis, inclusive. For example, refreshed at 10000 with now 12500
	 * gives an age of 2500; with preferMillis 3000 that is true, and with 2000 it is false.
	 */
	public boolean checkTheDataIsNewer(int preferMillis)
	{
		if(lastUpdateTime==0)
			return false;
		// elapsedRealtime counts from boot and keeps running during sleep, so wall-clock changes
		// do not affect the age.
		long cu = SystemClock.elapsedRealtime();
		return cu-lastUpdateTime<=preferMillis;
	}

	public void refreshUpdateTime()
	{
		// Call this whenever the fields are filled from fresh data. Without it,
		// checkTheDataIsNewer keeps returning false.
		lastUpdateTime = SystemClock.elapsedRealtime();
	}

	/**
	 * Milliseconds of SystemClock.elapsedRealtime at the last refresh, where 0 means never. It is
	 * written to the parcel, so a copy keeps the original's freshness.
	 */
	private long lastUpdateTime;

	public Date getActivityTime() {
		return ActivityTime;
	}

	public Date getCreateTime() {
		return CreateTime;
	}

	public String getDeviceIcon() {
		return DeviceIcon;
	}

	public String getDeviceImage() {
		return DeviceImage;
	}

	public String getDeviceName() {
		return DeviceName;
	}

	public int getDeviceState() {
		return DeviceState;
	}

	public int getDeviceTypeID() {
		return DeviceTypeID;
	}

	public String getDeviceTypeStr() {
		return DeviceTypeStr;
	}

	public LastLocation getLastLocation() {
		return LastLocation;
	}

	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public SHX520Device_Config getSHX520Device_Config() {
		return SHX520Device_Config;
	}

	public String getSerialNumber() {
		return SerialNumber;
	}

	public String getTelPhoneNum() {
		return TelPhoneNum;
	}

	public String getUseLoginNamer() {
		return UseLoginNamer;
	}

	public boolean isFilterLbs() {
		return FilterLbs;
	}

	public void setActivityTime(Date activityTime) {
		ActivityTime = activityTime;
	}

	public void setCreateTime(Date createTime) {
		CreateTime = createTime;
	}

	public void setDeviceIcon(String deviceIcon) {
		DeviceIcon = deviceIcon;
	}

	public void setDeviceImage(String deviceImage) {
		DeviceImage = deviceImage;
	}

	public void setDeviceName(String deviceName) {
		DeviceName = deviceName;
	}

	public void setDeviceState(int deviceState) {
		DeviceState = deviceState;
	}

	public void setDeviceTypeID(int deviceTypeID) {
		DeviceTypeID = deviceTypeID;
	}

	public void setDeviceTypeStr(String deviceTypeStr) {
		DeviceTypeStr = deviceTypeStr;
	}

	public void setFilterLbs(boolean FilterLbs) {
		this.FilterLbs = FilterLbs;
	}

	public void setLastLocation(LastLocation lastLocation) {
		LastLocation = lastLocation;
	}

	public void setSHX520Device_Config(SHX520Device_Config SHX520Device_Config) {
		this.SHX520Device_Config = SHX520Device_Config;
	}

	public void setSerialNumber(String serialNumber) {
		SerialNumber = serialNumber;
	}

	public void setTelPhoneNum(String telPhoneNum) {
		TelPhoneNum = telPhoneNum;
	}

	public void setUseLoginNamer(String useLoginNamer) {
		UseLoginNamer = useLoginNamer;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is a contract with Device(Parcel). Adding a field means writing and reading
		// it at the same position in both places.
		dest.writeString(this.SerialNumber);
		dest.writeString(this.DeviceName);
		dest.writeString(this.DeviceTypeStr);
		dest.writeString(this.UseLoginNamer);
		dest.writeInt(this.DeviceState);
		dest.writeString(this.DeviceIcon);
		dest.writeInt(this.DeviceTypeID);
		// A boolean is stored as one byte, 1 or 0, and read back as any nonzero value meaning
		// true.
		dest.writeByte(this.FilterLbs ? (byte) 1 : (byte) 0);
		dest.writeString(this.DeviceImage);
		dest.writeString(this.TelPhoneNum);
		// Nested Parcelables are written with their class names. The reader passes each class's
		// own loader so they can be recreated.
		dest.writeParcelable(this.SHX520Device_Config, flags);
		dest.writeParcelable(this.LastLocation, flags);
		// CreateTime and ActivityTime are never written. After a round trip through a Parcel they
		// are null.
		dest.writeLong(this.lastUpdateTime);
		// The music and pedometer configs go through Java serialization rather than Parcelable.
		// The reader casts them back to their types.
		dest.writeSerializable(this.Music_Config);
		dest.writeSerializable(this.Pedometer_Config);
	}

	public Device() {
	}

	/**
	 * Mirrors writeToParcel field for field. Reading a type or position that differs from the
	 * writer shifts every later value.
	 */
	protected Device(Parcel in) {
		this.SerialNumber = in.readString();
		this.DeviceName = in.readString();
		this.DeviceTypeStr = in.readString();
		this.UseLoginNamer = in.readString();
		this.DeviceState = in.readInt();
		this.DeviceIcon = in.readString();
		this.DeviceTypeID = in.readInt();
		this.FilterLbs = in.readByte() != 0;
		this.DeviceImage = in.readString();
		this.TelPhoneNum = in.readString();
		this.SHX520Device_Config = in.readParcelable(com.jalvifen.zenvafen3.entity.SHX520Device_Config.class.getClassLoader());
		this.LastLocation = in.readParcelable(com.jalvifen.zenvafen3.entity.LastLocation.class.getClassLoader());
		this.lastUpdateTime = in.readLong();
		this.Music_Config = (MusicConfig) in.readSerializable();
		this.Pedometer_Config = (Pedometer_Config) in.readSerializable();
	}

	public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
		@Override
		public Device createFromParcel(Parcel source) {
			return new Device(source);
		}

		@Override
		public Device[] newArray(int size) {
			return new Device[size];
		}
	};
}
