/*
 * Carries a user's basic profile as plain strings and makes it Parcelable. Every field starts as
 * "", and the no-arg constructor lets a caller build an empty instance and set fields afterwards.
 */
package com.jalvifen.zenvafen3.entity

import android.os.Parcel
import android.os.Parcelable

class SimpleUserInfo():Parcelable {
    var  User_img  = ""
    var  LoginName = ""
    var  Username = ""
    var  Birthday = ""
    var  Sex = ""
    var  Phone = ""
    var  ContactPerson = ""
    var  Address = ""
    var  Email = ""

    /**
     * Reads the nine strings in the same order writeToParcel writes them, so adding or moving a
     * field means changing both methods together. A null read becomes "".
     */
    constructor(parcel: Parcel) : this() {
        User_img = parcel.readString() ?: ""
        LoginName = parcel.readString() ?: ""
        Username = parcel.readString() ?: ""
        Birthday = parcel.readString() ?: ""
        Sex = parcel.readString() ?: ""
        Phone = parcel.readString() ?: ""
        ContactPerson = parcel.readString() ?: ""
        Address = parcel.readString() ?: ""
        Email = parcel.readString() ?: ""
    }

    /**
     * The order runs from User_img first to Email last, and any change here must be mirrored in
     * the parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(User_img)
        parcel.writeString(LoginName)
        parcel.writeString(Username)
        parcel.writeString(Birthday)
        parcel.writeString(Sex)
        parcel.writeString(Phone)
        parcel.writeString(ContactPerson)
        parcel.writeString(Address)
        parcel.writeString(Email)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SimpleUserInfo> {
        override fun createFromParcel(parcel: Parcel): SimpleUserInfo {
            return SimpleUserInfo(parcel)
        }

        override fun newArray(size: Int): Array<SimpleUserInfo?> {
            return arrayOfNulls(size)
        }
    }
}
