/*
 * Holds an entry's index and its mode byte, where bits 6 down to 0 mark Monday through Sunday and
 * bit 7 is the on/off switch. The per-day getters and setters read or change one bit through
 * ExpandProtocol_582, and getDaysDescribe turns the seven day bits into a localized label.
 * Subclasses add their own fields, override getProtocolData and chain their Parcel writing and
 * reading onto the two fields written here.
 */
package com.jalvifen.zenvafen3.entity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.jalvifen.zenvafen3.R;
import com.jalvifen.zenvafen3.config.AppConfig;
import com.jalvifen.zenvafen3.config.Constant;
import com.jalvifen.zenvafen3.config.ExpandProtocol_582;

/**
 * 基本数据
 */

public class WeekMode implements Parcelable
{
    public byte index; //索引号
    /**
     * Kept within 0..255: the setters add 256 when a bit update gives a negative value, and the
     * byte casts in the getters drop anything above bit 7.
     */
    public int mode; //每一个bit代表一个星期选项，最高位是开关

    public static final int Option_NotDisturb = 0x3e8;
    public static final int Option_SuperAlarmClock = 0x3e9;
    public static final int Option_Reminder = 0x3ea;
    public static final String OPTION = "Key_WeekMode_Option__hpegof1548wn46416fagqt";


    public WeekMode()
    {

    }

    public String getDaysDescribe(Context context)
    {
        String workday = context.getString(R.string.workday);
        String weekend = context.getString(R.string.weekend);
        String everyday = context.getString(R.string.everyday);
        // Day masks: 127 is all seven bits, 3 is Saturday and Sunday (bits 1 and 0), and 124 is
        // Monday to Friday (bits 6 to 2).
        int everydayValue = 127;
        int weekendValue = 3;
        int workdayValue = 124;

        //选中的星期项
        int day = mode & 127; //0b01111111

        // Only an exact match of the seven day bits picks a group name. The switch bit is masked
        // off first, so a mode of 255 still reads as every day.
        if(day == everydayValue){ //每天
            return everyday;
        } else if(day == weekendValue){ //周末
            return weekend;
        } else if(day == workdayValue){ //工作日
            return workday;
        }

        boolean isSunSelect = (day & 0x1) == 1;
        String[] arrDayNames = context.getResources().getStringArray(R.array.weekdays);
        StringBuilder sbDays = new StringBuilder();
        // Outside the ZH_CN locale Sunday is listed first; in ZH_CN it comes last, as index 6 of
        // the names array.
        boolean isZh = Constant.LOCALE_ZH_CN == AppConfig.getLocale(context);
        //如果选择项包括周日并且语言不是ZH_CN，则先取周日
        if (isSunSelect && !isZh) {
            sbDays.append(arrDayNames[6]); //将星期天放在最前面
            // When Sunday is the only day selected (day equals 1), no separator follows it.
            if (day != 1) {
                sbDays.append(" ");
            }
        }
        //逐个取剩余的日期选择项，非ZH_CN时星期天已在前面取过
        for (int i = 0; i < arrDayNames.length; i++)
        {
            // Loop index i maps to bit 6 - i, so i = 0 is Monday and i = 6 is Sunday, which is
            // skipped here once it has already been added. Example, non-ZH_CN with Sunday and
            // Monday (day 65): the result is the name at 6 and then the name at 0, each followed
            // by a space.
            if(i == 6 && !isZh) break;
            if (isWeekDaySelected(i))
            {
                sbDays.append(arrDayNames[i]);
                sbDays.append(" ");
            }
        }
        return sbDays.length() == 0?"":sbDays.toString();
    }

    public byte getIndex() {
        return index;
    }

    public int getMode() {
        return mode;
    }

    //mode & 0111 1111，判断是否选中了星期
    public boolean hasWeekDaySelected(){
        return (mode & 0x7f) != 0;
    }

    public boolean isFriSelected() {
        return ExpandProtocol_582.getBitValue((byte) mode, 2) == 1;
    }

    public boolean isMonSelected() {
        return ExpandProtocol_582.getBitValue((byte) mode, 6) == 1;
    }

    public boolean isStaSeleted() {
        return ExpandProtocol_582.getBitValue((byte) mode, 1) == 1;
    }

    public boolean isSunSelected() {
        return ExpandProtocol_582.getBitValue((byte) mode, 0) == 1;
    }

    public boolean isSwitchOpened() {
        return ExpandProtocol_582.getBitValue((byte) mode, 7) == 1;
    }

    public boolean isThuSelected() {
        return ExpandProtocol_582.getBitValue((byte) mode, 3) == 1;
    }

    public boolean isTueSelected(){
        return ExpandProtocol_582.getBitValue((byte) mode, 5) == 1;
    }

    public boolean isWedSelected(){
        return ExpandProtocol_582.getBitValue((byte) mode, 4) == 1;
    }

    public boolean isWeekDaySelected(int index){
        return ExpandProtocol_582.getBitValue((byte) mode,(6 - index)) == 1;
    }

    public void setFri(int fri) {
        mode = ExpandProtocol_582.changeBitValue((byte) mode, 2, fri);
        // A negative result, which means bit 7 was read as a signed byte, gets 256 added to bring
        // back the unsigned value; for example -128 becomes 128 when only the switch bit is set.
        if(mode<0)mode += 256;
    }

    public void setIndex(byte index) {
        this.index = index;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setMon(int mon) {
        mode = ExpandProtocol_582.changeBitValue((byte) mode, 6, mon);
        if(mode<0)mode += 256;
    }

    public void setSta(int sta) {
        mode = ExpandProtocol_582.changeBitValue((byte) mode, 1, sta);
        if(mode<0)mode += 256;
    }

    public void setSun(int sun) {
        mode = ExpandProtocol_582.changeBitValue((byte) mode, 0, sun);
        if(mode<0)mode += 256;
    }

    public void setSwitch(int sw) {
        mode = ExpandProtocol_582.changeBitValue((byte) mode, 7, sw);
        if(mode<0)mode += 256;
    }

    public void setThu(int thu) {
        mode = ExpandProtocol_582.changeBitValue((byte) mode, 3, thu);
        if(mode<0)mode += 256;
    }

    public void setTue(int tue) {
        mode = ExpandProtocol_582.changeBitValue((byte) mode, 5, tue);
        if(mode<0)mode += 256;
    }

    public void setWed(int wed) {
        mode = ExpandProtocol_582.changeBitValue((byte) mode, 4, wed);
        if(mode<0)mode += 256;
    }

    public void setWeekdaySelected(int index, int flag){
        // Takes the same Monday-first index as isWeekDaySelected and treats any non-zero flag as
        // 1.
        mode = ExpandProtocol_582.changeBitValue((byte) mode, (6 - index), (flag!=0?1:0));
        if(mode<0)mode += 256;
    }

    /**
     * The default packet is a single zero byte; TimerReminder supplies its own layout.
     */
    public byte[] getProtocolData() {

        return new byte[1];
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * mode is written before index, which matches the read order of the Parcel constructor that
     * subclasses call first.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mode);
        dest.writeByte(this.index);
    }

    protected WeekMode(Parcel in) {
        this.mode = in.readInt();
        this.index = in.readByte();
    }

    public static final Parcelable.Creator<WeekMode> CREATOR = new Parcelable.Creator<WeekMode>() {
        @Override
        public WeekMode createFromParcel(Parcel source) {
            return new WeekMode(source);
        }

        @Override
        public WeekMode[] newArray(int size) {
            return new WeekMode[size];
        }
    };
}
