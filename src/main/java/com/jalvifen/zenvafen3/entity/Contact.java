/*
 * Holds a contact's name, number and two icons, each twinned by an identically valued field (Name,
 * PL, Icon, Icon2). The twins give other code a second spelling of each value. Only the
 * constructors and clear() write both twins together; assigning one field directly leaves its twin
 * unchanged.
 */
package com.jalvifen.zenvafen3.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class Contact implements Parcelable {

    // 大写字段与对应的小写字段保持同值，PL 与 number 同值
    public String icon;
    public String Icon;
    public String icon2;
    public String Icon2;
    public String name;
    public String Name;

    public String number;
    public String PL;


    public void clear()
    {
        // Sets every field to an empty string, not null.
        name = "";
        Name = "";
        number = "";
        PL = "";
        icon = "";
        Icon = "";
        icon2 = "";
        Icon2 = "";
    }
    public Contact(){}

    public Contact(String name, String number, String icon, String icon2) {
        this.name = name;
        this.Name = name;
        this.number = number;
        this.PL = number;
        this.icon = icon;
        this.Icon = icon;
        this.icon2 = icon2;
        this.Icon2 = icon2;
    }

    /**
     * Reads in the order writeToParcel wrote: name, icon, icon2, number. It then copies each value
     * into its twin, because the twins are never written to the parcel.
     */
    protected Contact(Parcel in) {
        name = in.readString();
        icon = in.readString();
        icon2 = in.readString();
        number = in.readString();
        PL = number;
        Name = name;
        Icon = icon;
        Icon2 = icon2;
    }

    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Only the four lowercase fields are written. The read order in Contact(Parcel) must match
        // this order exactly, or values land in the wrong fields.
        parcel.writeString(name);
        parcel.writeString(icon);
        parcel.writeString(icon2);
        parcel.writeString(number);
    }

}
