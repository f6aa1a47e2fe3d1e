/*
 * Lists the extended protocol commands, each with its command byte and the key its data uses in
 * the backend (null when it has none). It also offers helpers that convert between ints and
 * big-endian bytes, and that set, clear and read single bits of a value.
 */
package com.jalvifen.zenvafen3.config;

public enum ExpandProtocol_582 {
    SendInfaredCode(0x01, null),
    SetNoDisturb(0x02, ("NoDisturbDuration")),//勿扰
    SavaRemoteControlData(0x03, ("RemoteControlData")),
    SetSleepCheck(0x04, ("SleepCheckSetting")),
    SetFallOffAlarm(0x05, ("FallOffAlarmSetting")),//设置防丢开关
    SetTimeZone(0x06, ("TimeZoneSetting")),//设置时区
    SetGameTime(0x07, ("GameTimeSetting")),//设置防止沉迷游戏开关
    SetDeviceBluetoothName(0x08, ("DeviceBluetoothNameSetting")),//设置设备蓝牙名称
    SetSuperAlarmClock(0x09, ("SuperAlarmClockSetting")),//设置超级闹钟开关
    SetNoDisturb2(0x0a, ("NoDisturbDurationSetting")),//勿扰
    SetTimerReminder(0x0b, ("TimerReminderSetting")),//设置计时提醒开关

    /**
     * 播放网页端教育资源指令
     */
    PlayEducationResource(0x0c,null),

    SetTimerReminderAndAlarmClock(0x0d, ("TimerReminderAndAlarmClockSetting")),;//设置计时提醒和闹钟开关

private int cmd;//表示命令字
    private String cloudDataKey;//表示后台要对应的key

    ExpandProtocol_582(int cmd, String cloudDataKey) {
        this.cmd = cmd;
        this.cloudDataKey = cloudDataKey;
    }

    /**
     * Reads up to 4 bytes as a big-endian int. Longer input keeps only the last 4 bytes and
     * shorter input is left-padded with zeros, so {0x01, 0x02} gives 258; null or empty input
     * returns null.
     */
    public static Integer bytesToInt(byte... bytes) {
        //整形4个字节
        if (bytes == null || bytes.length <= 0) return null;

        byte[] four_Bytes = bytes;

        int byte_Length = 4;

        if (bytes.length != byte_Length) {

            four_Bytes = new byte[byte_Length];

        }

        if (bytes.length > byte_Length) {

            System.arraycopy(bytes, bytes.length - four_Bytes.length, four_Bytes, 0, four_Bytes.length);

        } else if (bytes.length < byte_Length) {

            System.arraycopy(bytes, 0, four_Bytes, four_Bytes.length - bytes.length, bytes.length);

        }

        int result = 0;
        //将每个byte依次搬运到int相应的位置
        int base = 0;
        for (int i = four_Bytes.length - 1; i >= 0; i--) {

            // Maps the signed byte to 0..255 so sign bits do not spread into the higher bytes of
            // result.
            int bit = four_Bytes[i] < 0 ? four_Bytes[i] + 256 : four_Bytes[i];

            result = result | (bit << 8 * base++);

        }

        return result;
    }

    /**
     * Writes the low byteLength bytes of value in big-endian order, capped at 4. For example,
     * (258, 2) gives {0x01, 0x02}, and a length of 0 or less gives an empty array.
     */
    public static byte[] intToBytes(int value, int byteLength) {

        if (byteLength <= 0) return new byte[]{};

        if (byteLength > 4) byteLength = 4;

        byte[] result = new byte[byteLength];

        for (int i = result.length - 1, base = 0; i >= 0; i--, base++) {

            result[i] = (byte) (value >> (8 * base) & 0xFF);

        }

        return result;

    }
    

    public String getCloudDataKey() {
        return cloudDataKey;
    }



    public int getCmd() {
        return cmd;
    }

    /**
     * 1表示选中一个位（取第几位就是这个位变为1），0表示复位一个位，即选中第几位就把那一位变为0。
     *
     * @param value   老的值
     * @param cmd     要修改的位
     * @param isValid 当前值是否选择
     * @return 新的值
     */

    public static byte changeBitValue(byte value, int cmd, int isValid) {
        // Any isValid other than 1 clears the bit; cmd is a bit position, so setting bit 3 of 0x01
        // gives 0x09.
        if (isValid == 1) {//选中
            return (byte) ((value | (1 << cmd)) & 0xFF);
        } else {
            return (byte) ((value & ~(1 << cmd)) & 0xFF);
        }
    }

    /**
     * The set path masks 1 << cmd to 8 bits, so a cmd of 8 or more leaves value unchanged. The
     * clear path keeps only the low 8 bits of the result, so clearing bit 0 of 0x1FF gives 0xFE.
     */
    public static int changeBitValue(int value, int cmd, int isValid) {
        if (isValid == 1) {
            return value | ((1 << cmd) & 0xFF);
        } else {
            return (value & ~(1 << cmd)) & 0xFF;
        }
    }

    /**
     * Always yields 0 or 1, since the & 0x01 drops any sign bits the shift brings in.
     */
    public static byte getBitValue(byte value, int cmd) {
        return  (byte) ((value >> cmd) & 0x01) ;//>>有符号右移动,第一个操作数的位向右移动指定的位数,正数高位补0 负数高位补1 ,无符号右移不带符号右移位值不足的补0，都不会出现负底数
    }
    public static int getBitValue(int value, int cmd) {
        return  (value >> cmd) & 0x01 ;//>>有符号右移动,第一个操作数的位向右移动指定的位数,正数高位补0 负数高位补1 ,无符号右移不带符号右移位值不足的补0，都不会出现负底数
    }
}
