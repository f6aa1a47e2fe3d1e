/*
 * Links one account to one device. It stores the login name, enable and main flags, the display
 * name, the device itself, extension entries and user info. Equality and hashing use Serialnumber
 * plus LoginName, so both must be non-null before either is called. getPermissions turns the raw
 * authorization string and the two flags into a Permissions object and caches it in a transient
 * field. setUserAuthorizationP drops that cache when the string changes. Parceling writes the raw
 * string but not the cache, and writes neither BindTime nor the cache. A received copy therefore
 * rebuilds permissions on first use.
 */
package com.jalvifen.zenvafen3.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jalvifen.zenvafen3.config.DeviceBindUserAuthorizationSettings;

import java.io.Serializable;
import java.util.Date;

public class Device_Bind implements Parcelable ,Serializable{

	//设备ID
	public String Serialnumber;

	public String IMEI = "";

	/**
	 * Raw authorization text, parsed lazily by getPermissions. Change it only through
	 * setUserAuthorizationP so the cached result is invalidated.
	 */
	private String UserAuthorizationP;
	/**
	 * 用户权限，由 UserAuthorizationP 解析后缓存
	 */
	private transient DeviceBindUserAuthorizationSettings.UserAuthorization.Permissions permissions;

	//绑定的账号
	public String LoginName;

	//是否启用
	public boolean IsEnable;

	//是否为主绑定
	public boolean IsMain;

	//添加成功后设备名称
	public String Name;

	//绑定时间
	public Date BindTime;

	//设备信息
	public Device Dev;

	//配置管理员登录用户名
	public String DeviceMaster;

	public Device_extend[] Dev_extend;

	public SimpleUserInfo Userinfo;


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.Serialnumber);
		dest.writeString(this.IMEI);
		dest.writeString(this.UserAuthorizationP);
		dest.writeString(this.LoginName);
		dest.writeByte(this.IsEnable ? (byte) 1 : (byte) 0);
		dest.writeByte(this.IsMain ? (byte) 1 : (byte) 0);
		dest.writeString(this.Name);
		dest.writeParcelable(this.Dev, flags);
		dest.writeString(this.DeviceMaster);
		// Writes a null array as a length marker, so createTypedArray on the reader side gives
		// back null rather than an empty array.
		dest.writeTypedArray(this.Dev_extend, flags);
		dest.writeParcelable(this.Userinfo, flags);
	}

	protected Device_Bind(Parcel in) {
		this.Serialnumber = in.readString();
		this.IMEI = in.readString();
		// Assigned directly here because the new object's permission cache is already null.
		this.UserAuthorizationP = in.readString();
		this.LoginName = in.readString();
		this.IsEnable = in.readByte() != 0;
		this.IsMain = in.readByte() != 0;
		this.Name = in.readString();
		this.Dev = in.readParcelable(com.jalvifen.zenvafen3.entity.Device.class.getClassLoader());
		this.DeviceMaster = in.readString();
		this.Dev_extend = in.createTypedArray(Device_extend.CREATOR);
		this.Userinfo = in.readParcelable(SimpleUserInfo.class.getClassLoader());
	}

	public static final Parcelable.Creator<Device_Bind> CREATOR = new Parcelable.Creator<Device_Bind>() {
		@Override
		public Device_Bind createFromParcel(Parcel source) {
			return new Device_Bind(source);
		}

		@Override
		public Device_Bind[] newArray(int size) {
			return new Device_Bind[size];
		}
	};

	public Date getBindTime() {
		return BindTime;
	}

	public Device getDev() {
		return Dev;
	}

	public String getDeviceMaster() {
		return DeviceMaster;
	}

	public boolean getIsEnable() {
		return IsEnable;
	}

	public boolean getIsMain()
	{
		return IsMain;
	}

	public String getLoginName() {
		return LoginName;
	}

	public String getName() {
		return Name;
	}

	public String getSerialnumber() {
		return Serialnumber;
	}

	public String getUserAuthorizationP() {
		return UserAuthorizationP;
	}

	/**
	 * 值改变时清除已缓存的权限
	 */
	public void setUserAuthorizationP(String value) {
		// Setting the same non-null text keeps the cache. A different value, or null, clears it so
		// the next getPermissions call recomputes.
		if(value ==null || !value.equals(UserAuthorizationP))
			permissions = null;
		UserAuthorizationP =value;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Device_Bind)) return false;

		Device_Bind bind = (Device_Bind) o;

		// Both this object's Serialnumber and LoginName must be non-null; a null throws instead of
		// returning false.
		if (!Serialnumber.equals(bind.Serialnumber)) return false;
		return LoginName.equals(bind.LoginName);
	}

	public DeviceBindUserAuthorizationSettings.UserAuthorization.Permissions getPermissions(){

		// With no authorization text, the result comes only from the flags. If neither flag is
		// set, the result is null. Otherwise base and greeting-card rights are granted, and full
		// rights only when IsMain is true. For example, IsEnable true with IsMain false gives
		// hasBase true, hasGreetingCard true and hasAll false.
		if(TextUtils.isEmpty(UserAuthorizationP)){
			//没有权限字符串时按启用/主绑定状态生成权限
			if(!IsEnable && !IsMain){
				permissions = null;
			}
			else{
				if(permissions == null){
					permissions = new DeviceBindUserAuthorizationSettings.UserAuthorization.Permissions();
				}
				permissions.hasBase = true;
				permissions.hasGreetingCard = true;
				// The cached object is updated on every call in this branch, so a later flag
				// change shows up at once.
				permissions.hasAll = IsMain;
			}
		}
		else{
			// In this branch the result is cached after the first success. Later changes to
			// IsEnable or IsMain are not seen until setUserAuthorizationP clears the cache.
			if(permissions == null){
				//解析权限字符串
				DeviceBindUserAuthorizationSettings.UserAuthorization authorization = DeviceBindUserAuthorizationSettings.findAuthorization(
						"com_jalvifen_zenvafen3",
						DeviceBindUserAuthorizationSettings.parseAuthorizations(UserAuthorizationP));
				// If no entry exists for this app's key, permissions stays null. The text is then
				// parsed again on every call.
				if(authorization!=null) {
					if(authorization.permissions == null){
						// An entry without explicit permissions grants full rights, including
						// hasAll, to any enabled or main binding. This differs from the
						// empty-string branch, which grants hasAll only to the main binding.
						if (!IsEnable && !IsMain) {
							permissions = null;
						}
						else {
							permissions = new DeviceBindUserAuthorizationSettings.UserAuthorization.Permissions();
							permissions.hasBase = true;
							permissions.hasGreetingCard = true;
							permissions.hasAll = true;
						}
					}else
						permissions = authorization.permissions;
				}
			}
		}
		return permissions;
	}
	public void setBindTime(Date bindTime) {
		BindTime = bindTime;
	}

	public void setDev(Device dev) {
		Dev = dev;
	}

	public void setDeviceMaster(String deviceMaster) {
		DeviceMaster = deviceMaster;
	}

	public void setIsEnable(boolean isEnable) {
		IsEnable = isEnable;
	}

	public void setIsMain(boolean isMain) {
		IsMain = isMain;
	}

	public void setLoginName(String loginName) {
		LoginName = loginName;
	}

	public void setName(String name) {
		Name = name;
	}

	public void setSerialnumber(String serialnumber) {
		Serialnumber = serialnumber;
	}

	@Override
	public int hashCode() {
		// Mixes the same two fields equals compares, so equal bindings always hash alike.
		int result = Serialnumber.hashCode();
		result = 31 * result + LoginName.hashCode();
		return result;
	}
}
