package com.jalvifen.zenvafen3.ui

// Raised when accessing a device fails.
class AccessDeviceFailException (msg:String):RuntimeException(msg) {

}
