package com.jalvifen.zenvafen3.entity

/**
 * Holds mutable Boolean switches, one per kind of data to clear, all true by default. A new
 * instance therefore selects every item, and callers switch off only the ones to keep.
 */
class DeviceFactoryClearOptions {
    var IsClearPedometerDay = true
    var IsClearDevice_TelCall_history = true
    var IsClearDevice_SMS_history = true
    var IsClearUploadDeviceState_Req = true
    var IsClearSHX520PhoneBook = true
    var IsClearDeviceLog_Req = true
    var IsClearDevice_Function_Switch = true
    var IsClearDevice_extend = true
    var IsClearTCloud_Snapshot = true
    var IsClear_IM_Data = true
    var IsClearBirthday = true
    var IsClearPedometer_Config = true
    var IsClearMusic_Config = true
    var IsClearDashboard_id = true
    var IsClearLockState = true
}
