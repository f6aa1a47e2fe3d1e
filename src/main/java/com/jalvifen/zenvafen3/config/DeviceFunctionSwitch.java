/*
 * Defines the string keys that name a device's switchable functions, each formed as "Key" plus an
 * underscore and the function name.
 */
package com.jalvifen.zenvafen3.config;

public class DeviceFunctionSwitch {
    /**
     * For example, Key_Call911 resolves to "Key_Call911"; changing this prefix changes every key
     * value at once.
     */
    private static final String Key = "Key";
    public static final String Key_AirplaneMode = Key + "_AirplaneMode";
    public static final String Key_CellularData = Key + "_CellularData";
    public static final String Key_WifiAutoConnect = Key + "_WifiAutoConnect";
    public static final String Key_AddFriends = Key + "_AddFriends";
    public static final String Key_ParentManageChildAddFriends = Key + "_ParentManageChildAddFriends";
    public static final String Key_Call911 = Key + "_Call911";
    public static final String Key_SoundMode = Key + "_SoundMode";
    public static final String Key_Languages = Key + "_Languages";
    public static final String Key_DateTimeSettings = Key + "_DateTimeSettings";
    public static final String Key_Reset = Key + "_Reset";
}
