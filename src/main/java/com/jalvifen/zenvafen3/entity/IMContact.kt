/*
 * Holds a chat contact as a Room row and as a Parcelable passed between Android components. The
 * constructor fields plus isDevice and Nickname are stored. UserName, DeviceName and
 * Device_ext_childrenName are @Ignore, so they are never stored and only serve to fill Nickname in
 * initRightValues. The parcel constructor reads fields in the same order writeToParcel writes
 * them, and CREATOR routes unparcelling through it.
 */
package com.jalvifen.zenvafen3.entity

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

@Keep
@Entity(tableName = "IMContact")
class IMContact(
        @PrimaryKey var _id: String = "",         // contact Id
        var YIM_Id: String? = "",
        var Type: Int = 0,
        var ImageId: String? = "",         // Picture id
        ) : Parcelable {


    var isDevice = true
    @Ignore
    var UserName: String? = ""
    @Ignore
    var DeviceName: String? = ""
    @Ignore
    var Device_ext_childrenName: String? = ""
    var Nickname: String = ""

    @Ignore
    constructor() : this(
            "",
            "",
            0,
            "",
    )


    /**
     * Ensure the important fields are not empty
     */
    fun initRightValues() {
        // A null or blank YIM_Id copies _id, so _id "abc" gives YIM_Id "abc".
        if (YIM_Id.isNullOrBlank()) {
            YIM_Id = _id
        }

        // A Nickname that is already set is kept. Otherwise the first non-blank of UserName,
        // Device_ext_childrenName and DeviceName wins, so UserName "Ann" beats DeviceName "Watch",
        // and if all are blank Nickname stays blank.
        if (Nickname.isBlank()) {
            if (!UserName.isNullOrBlank()) {
                Nickname = UserName!!
            } else if (!Device_ext_childrenName.isNullOrBlank()) {
                Nickname = Device_ext_childrenName!!
            } else if (!DeviceName.isNullOrBlank()) {
                Nickname = DeviceName!!
            }
        }
    }

    @Ignore
    constructor(parcel: Parcel) : this(
            parcel.readString().orEmpty(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readString()
    ) {
        // The extra fields follow the four constructor values in write order, and a null Nickname
        // reads back as "".
        isDevice = parcel.readByte() != 0.toByte()
        UserName = parcel.readString()
        DeviceName = parcel.readString()
        Device_ext_childrenName = parcel.readString()
        Nickname = parcel.readString().orEmpty()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(_id)
        parcel.writeString(YIM_Id)
        parcel.writeInt(Type)
        parcel.writeString(ImageId)
        parcel.writeByte(if (isDevice) 1 else 0)
        parcel.writeString(UserName)
        parcel.writeString(DeviceName)
        parcel.writeString(Device_ext_childrenName)
        parcel.writeString(Nickname)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<IMContact> {
        override fun createFromParcel(parcel: Parcel): IMContact {
            return IMContact(parcel)
        }

        override fun newArray(size: Int): Array<IMContact?> {
            return arrayOfNulls(size)
        }
    }

}
