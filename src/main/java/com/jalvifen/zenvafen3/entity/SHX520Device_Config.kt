/*
 * Carries one device's feature switches, sync interval, mode and text settings between components,
 * either through an Android Parcel or through Java serialization. writeToParcel and the Parcel
 * constructor must use the same layout: seven booleans as bytes, then Interval and WorkMode as
 * ints, then TosVersion and TouchPassword as strings. CREATOR rebuilds instances from that layout.
 */
package com.jalvifen.zenvafen3.entity

import android.os.Parcel
import android.os.Parcelable

import java.io.Serializable

class SHX520Device_Config : Parcelable, Serializable
{
    var CanFaceTime: Boolean = false
    var CanFaceTimeOnlyWifi: Boolean = false
    var WorkMode: Int = 0
    var TosVersion: String = ""

    //设备是否笔记本模式
    var IsDeviceLock: Boolean = false
    ///计算器的开关状态
    var CalculatorState: Boolean = true

    ///防火墙
    var Fanghuoqiang: Boolean = false

    ///关机键显示开关，默认是发关机键
    var IsShowPoweroffButton: Boolean = true

    ///时间同步间隔，会经常弹出一条信息，只显示时间，不需要弹出窗口表示正确时间，如果间隔设置的为5分钟，则实际每个5分钟同步一次。
    ///刚开始时每5秒同步一次，一共同步5次，主要是在用ota升级完成后时间会不同步，目的是尽量让设备看到的时间是同步后的时间
    var Interval: Int = 0
    ///异常翻转密码
    var TouchPassword: String = ""

    ///异常翻转开锁
    var isTouchLockState: Boolean = false


    // Reads in exactly the order writeToParcel writes. A field added on only one side shifts every
    // later value. A null string is read as empty.
    constructor(parcel: Parcel) : this() {
        IsDeviceLock = parcel.readByte() != 0.toByte()
        CalculatorState = parcel.readByte() != 0.toByte()
        Fanghuoqiang = parcel.readByte() != 0.toByte()
        CanFaceTime = parcel.readByte() != 0.toByte()
        CanFaceTimeOnlyWifi = parcel.readByte() != 0.toByte()
        IsShowPoweroffButton = parcel.readByte() != 0.toByte()
        isTouchLockState = parcel.readByte() != 0.toByte()
        Interval = parcel.readInt()
        WorkMode = parcel.readInt()
        TosVersion = parcel.readString() ?: ""
        TouchPassword = parcel.readString() ?: ""
    }

    // Leaves the property defaults in place, so CalculatorState and IsShowPoweroffButton start
    // true and the rest start false, zero or empty.
    constructor()

    override fun writeToParcel(parcel: Parcel, flags: Int)
    {
        // Each boolean is written as 1 or 0. The reader treats any non-zero byte as true.
        parcel.writeByte(if (IsDeviceLock) 1 else 0)
        parcel.writeByte(if (CalculatorState) 1 else 0)
        parcel.writeByte(if (Fanghuoqiang) 1 else 0)
        parcel.writeByte(if (CanFaceTime) 1 else 0)
        parcel.writeByte(if (CanFaceTimeOnlyWifi) 1 else 0)
        parcel.writeByte(if (IsShowPoweroffButton) 1 else 0)
        parcel.writeByte(if (isTouchLockState) 1 else 0)
        parcel.writeInt(Interval)
        parcel.writeInt(WorkMode)
        parcel.writeString(TosVersion)
        parcel.writeString(TouchPassword)
    }

    override fun describeContents(): Int
    {
        return 0
    }

    // Android finds the parcel factory through this companion named CREATOR.
    companion object CREATOR : Parcelable.Creator<SHX520Device_Config>
    {
        override fun createFromParcel(parcel: Parcel): SHX520Device_Config
        {
            return SHX520Device_Config(parcel)
        }

        override fun newArray(size: Int): Array<SHX520Device_Config?>
        {
            // Array slots start as null until the caller fills them.
            return arrayOfNulls(size)
        }

    }
}
