/*
 * Holds a user's account profile and login status and passes it between Android components as a
 * Parcelable. Most profile values are public fields with matching accessors, while internalId is
 * filled lazily from LoginName. writeToParcel and the Parcel constructor must list the same
 * fourteen values in the same order, and id, loginState and loginMsg are not among them.
 */
package com.jalvifen.zenvafen3.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.zenvafen.timsdk.TimSdk;
import com.jalvifen.zenvafen3.utils.ByteUtils;

@Keep
public class ZenvafenUser implements Parcelable {

    private Long id;

    public String LoginName;
    private String internalId;
    public String Username;
    public String Birthday;
    public String Sex;
    public String Phone;
    public String Address;
    public String Email;
    public String User_img_url;
    private String password;
    private boolean isLogined;
    public long lastLoginedTime;
    public String User_img;
    public int CountryCode;

    /**
     * These are not parceled: a copy rebuilt from a Parcel starts again with -1 and an empty
     * message, because the field initialisers run in that constructor.
     */
    public transient int loginState = -1;
    public transient String loginMsg = "";

    public String getAddress() {
        return Address;
    }

    public String getBirthday() {
        return Birthday;
    }

    public String getEmail() {
        return Email;
    }

    public Long getId() {
        return id;
    }

    public String getInternalId() {
        // The value is computed only when internalId is empty and LoginName is set. It comes from
        // LoginName's bytes in the platform default charset, passed through ByteUtils.bytesToHex,
        // and is then cached. For example, "ab" supplies the bytes 0x61 0x62. A later change to
        // LoginName does not refresh it, and when both fields are empty the stored null or empty
        // value is returned.
        if (TextUtils.isEmpty(internalId) && !TextUtils.isEmpty(LoginName)) {
            internalId = ByteUtils.bytesToHex(LoginName.getBytes());
        }
        return internalId;
    }

    public boolean getIsLogined() {
        return this.isLogined;
    }

    public long getLastLoginedTime() {
        return lastLoginedTime;
    }

    public String getLoginName() {
        return LoginName;
    }

    public String getPassword() {
        return password;
    }

    public String getPhone() {
        return Phone;
    }

    public String getSex() {
        return Sex;
    }

    public String getUser_img() {
        return User_img;
    }

    public String getUser_img_url() {
        return User_img_url;
    }

    public String getUsername() {
        return Username;
    }

    public void setAddress(String address) {
        Address = address;
    }

    public void setBirthday(String birthday) {
        Birthday = birthday;
    }

    public void setEmail(String email) {
        Email = email;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setInternalId(String internalId) {
        this.internalId = internalId;
    }

    public void setIsLogined(boolean logined) {
        // TimSdk.logCallerName is invoked only when the flag is cleared, before the new value is
        // stored.
        if (!logined) {
            TimSdk.logCallerName("setIsLogined");
        }
        isLogined = logined;
    }

    public void setLastLoginedTime(long lastLoginedTime) {
        this.lastLoginedTime = lastLoginedTime;
    }

    public void setLoginName(String loginName) {
        LoginName = loginName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPhone(String phone) {
        Phone = phone;
    }

    public void setSex(String sex) {
        Sex = sex;
    }

    public void setUser_img(String user_img) {
        User_img = user_img;
    }

    public void setUser_img_url(String user_img_url) {
        User_img_url = user_img_url;
    }

    public void setUsername(String username) {
        Username = username;
    }


    @Override
    public String toString() {
        // The label reads ManbuUser, and id, internalId, password, the image fields and the login
        // state are left out of the text.
        return "ManbuUser{" +
                "LoginName='" + LoginName + '\'' +
                ", Username='" + Username + '\'' +
                ", Birthday='" + Birthday + '\'' +
                ", Sex='" + Sex + '\'' +
                ", CountryCode=" + CountryCode +
                ", Phone='" + Phone + '\'' +
                ", Address='" + Address + '\'' +
                ", Email='" + Email + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.LoginName);
        dest.writeString(this.internalId);
        dest.writeString(this.Username);
        dest.writeString(this.Birthday);
        dest.writeString(this.Sex);
        dest.writeString(this.Phone);
        dest.writeString(this.Address);
        dest.writeString(this.Email);
        dest.writeString(this.User_img_url);
        dest.writeString(this.password);
        // isLogined travels as one byte, 1 for true and 0 for false, and the constructor treats
        // any non-zero byte as true.
        dest.writeByte(this.isLogined ? (byte) 1 : (byte) 0);
        dest.writeLong(this.lastLoginedTime);
        dest.writeString(this.User_img);
        dest.writeInt(this.CountryCode);
    }

    public ZenvafenUser() {
    }

    /**
     * Reads must match writeToParcel field for field; id is never written, so a parceled copy has
     * a null id.
     */
    protected ZenvafenUser(Parcel in) {
        this.LoginName = in.readString();
        this.internalId = in.readString();
        this.Username = in.readString();
        this.Birthday = in.readString();
        this.Sex = in.readString();
        this.Phone = in.readString();
        this.Address = in.readString();
        this.Email = in.readString();
        this.User_img_url = in.readString();
        this.password = in.readString();
        this.isLogined = in.readByte() != 0;
        this.lastLoginedTime = in.readLong();
        this.User_img = in.readString();
        this.CountryCode = in.readInt();
    }

    /**
     * Parcel consumers rebuild users through this creator, which calls the protected Parcel
     * constructor.
     */
    public static final Creator<ZenvafenUser> CREATOR = new Creator<ZenvafenUser>() {
        @Override
        public ZenvafenUser createFromParcel(Parcel source) {
            return new ZenvafenUser(source);
        }

        @Override
        public ZenvafenUser[] newArray(int size) {
            return new ZenvafenUser[size];
        }
    };
}
