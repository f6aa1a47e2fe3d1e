/*
 * Models one alarm clock, timer or reminder entry: its date, time, repeat code, bell, reminder
 * type pair and label, plus the week-day bits and index it gets from WeekMode. getProtocolData
 * turns an entry into the bytes of one of two packet layouts, and isAlarmClock picks which one.
 * Display names and drawable ids of reminder types come from static tables that loadResource fills
 * once from string arrays and releaseResource clears. The getReminder lookups refill those tables
 * on demand. Entries travel between components as Parcels, written and read in one fixed order
 * after the WeekMode fields.
 */
package com.jalvifen.zenvafen3.entity;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jalvifen.zenvafen3.R;
import com.jalvifen.zenvafen3.utils.ByteUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;

/**
 * 计时器和闹钟(含提醒)
 */
public class TimerReminder extends WeekMode implements Serializable
{
    public int year; //年
    public int month; //月
    public int day; //日
    public int hour; //时
    public int min; //分
    public int repeat; //重复模式
    public int bell; //提示音
    /**
     * Pair of type row and item within that row, used to index the static tables; the pair (-1,-1)
     * marks an alarm clock and (-2,-2) a text reminder.
     */
    public int[] reminder; //提醒事儿
    public String label; //标签
    public String remark; // 备注
    /**
     * Shared by all instances and indexed by reminder type, then by item; null until loadResource
     * runs and null again after releaseResource.
     */
    private static String[][] ReminderNameArray;
    private static int[][] ReminderIconArray;

    /**
     * Builds both tables once. The row count is the length of arr_reminder_type_en, and rows 0 to
     * 4 each get a name array and an icon array. The icon array's drawable names are turned into
     * ids with getIdentifier, which gives 0 for a name with no drawable. Rows past 4 stay null.
     * The null check makes later calls do nothing until releaseResource.
     */
    public static void loadResource(Context context)
    {
        if (ReminderNameArray == null)
        {
            Resources res = context.getResources();
            String[] args = res.getStringArray(R.array.arr_reminder_type_en);
            ReminderNameArray = new String[args.length][];
            ReminderIconArray = new int[args.length][];

            String packageName = context.getPackageName();
            String[] stringArray = null;
            for (int i = 0, resId; i < args.length; i++) {
                resId = 0;
                stringArray = null;
                switch (i) {
                    case 0:
                        resId = R.array.arr_reminder_rt;
                        stringArray = res.getStringArray(R.array.arr_reminder_rt_en);
                        break;
                    case 1:
                        resId = R.array.arr_reminder_mc;
                        stringArray = res.getStringArray(R.array.arr_reminder_mc_en);
                        break;
                    case 2:
                        resId = R.array.arr_reminder_tt;
                        stringArray = res.getStringArray(R.array.arr_reminder_tt_en);
                        break;
                    case 3:
                        resId = R.array.arr_reminder_ai;
                        stringArray = res.getStringArray(R.array.arr_reminder_ai_en);
                        break;
                    case 4:
                        resId = R.array.arr_reminder_ct;
                        stringArray = res.getStringArray(R.array.arr_reminder_ct_en);
                        break;
                }
                // A resId of 0 means the row index had no case in the switch, so that row is left
                // null.
                if (resId != 0) {
                    ReminderNameArray[i] = res.getStringArray(resId);
                }
                if (stringArray != null) {
                    ReminderIconArray[i] = new int[stringArray.length];
                    for (int j = 0; j < stringArray.length; j++) {
                        ReminderIconArray[i][j] = res.getIdentifier(stringArray[j],
                                "drawable", packageName);
                    }
                }
            }
        }
    }

    public static void releaseResource(){
        ReminderNameArray = null;
        ReminderIconArray = null;
    }


    public TimerReminder()
	{

	}

    public int getBell() {
        return bell;
    }

    public int getHour() {
        return hour;
    }

    public String getLabel() {
        return label;
    }

    public int getMin() {
        return min;
    }


    /**
     * 1.闹钟
     * 数据包：Index(1byte)+NameLength(1)+Name(…byte)+HH(1)+mm(1)+Mode(1)+Bell(1)
     * 2.计时器和提醒事儿
     * 数据包：index(1byte)+Mode(1byte)+Hour(1byte)+Minute(1byte)+ReminderType(1byte)+D(1byte)
     */
    @Override
    public byte[] getProtocolData() {
        // Alarm layout: for label "AB" the packet is index, 2, 'A', 'B', hour, min, mode, bell,
        // which is 8 bytes in all. Each cast to byte keeps only the low 8 bits, so mode fits
        // because WeekMode's setters keep it within 0..255.
        if (isAlarmClock()) //闹钟
        {
            // An empty or null label is sent as one zero byte, so its length byte is 1, not 0.
            byte[] label = {0}; //默认为空标签
            if (!TextUtils.isEmpty(this.label)) {
                try {
                    label = this.label.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            byte[] indexArr = {index}; //index
            byte[] lableLength = {(byte) label.length}; //lable length
            byte[] params = {(byte) hour, (byte) min, (byte) mode, (byte) bell};
            return ByteUtils.concatBytes(indexArr, lableLength, label, params);
        } else {//计时器和提醒事儿

            // Timer and reminder layout is always 6 bytes, and it needs reminder to hold at least
            // two elements, else indexing throws.
            byte[] data = new byte[6];
            data[0] = index;
            data[1] = (byte) mode;
            data[2] = (byte) hour;
            data[3] = (byte) min;
            data[4] = (byte) reminder[0];
            data[5] = (byte) reminder[1];

            return data;
        }
    }

    public int[] getReminder() {
        return reminder;
    }

    public Date getReminderDateTime() {
        // getInstance starts from the current moment, so fields not set here, such as
        // milliseconds, keep the current time's values.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        // month is stored 1-based while Calendar months start at 0, so a month of 3 maps to March.
        calendar.set(Calendar.MONTH, (month - 1));
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTime();
    }

    /**
     * Returns 0 when no reminder pair is set or the pair marks an alarm clock or text reminder.
     * Otherwise it loads the tables if needed and reads the drawable id at the type and item; any
     * other negative or out-of-range pair throws here.
     */
    public int getReminderIconRes(Context context){
        if(reminder!=null && reminder.length>0 && !isAlarmClock() && !isTextReminder()){
            if(ReminderIconArray==null){
                loadResource(context);
            }
            return ReminderIconArray[reminder[0]][reminder[1]];
        }
        return 0;
    }

    /**
     * 获取提醒事儿名字
     */
    public String getReminderName(Context context) {
        // Any lookup failure, such as the negative alarm or text pairs indexing the table, is
        // caught and gives an empty name.
        try {
            if (reminder != null && reminder.length > 0) {
                if (ReminderNameArray == null) {
                    loadResource(context);
                }
                return ReminderNameArray[reminder[0]][reminder[1]];
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 根据类型获取该类型的提醒事儿名单
     */
    public String[] getReminderNameByType(Context context) {
        // Returns the whole name row for the entry's type, or null when no reminder pair is set.
        if (reminder != null && reminder.length > 0) {
            if (ReminderNameArray == null) {
                loadResource(context);
            }
            return ReminderNameArray[reminder[0]];
        }
        return null;
    }

    public String getRepeatMode(Context context)
    {
        // Maps the repeat code to a display string: -1 once, 1 every day, 2 workdays, 3 weekend, 4
        // custom; 0 and any other code give an empty string.
        switch (repeat)
        {
            case -1:
                return context.getString(R.string.stop_watch_repeat_once);
            case 1:
                return context.getString(R.string.stop_watch_repeat_everyday);
            case 2:
                return context.getString(R.string.stop_watch_repeat_workday);
            case 3:
                return context.getString(R.string.stop_watch_repeat_weekend);
            case 4:
                return context.getString(R.string.stop_watch_repeat_custom);
        }
        return "";
    }

    /**
     * 是否是闹钟
     */
    public boolean isAlarmClock() {
        // These marker pairs decide which packet layout getProtocolData builds.
        return reminder != null && reminder.length == 2 && reminder[0] == -1 && reminder[1] == -1;
    }

    /**
     * 是否是文本提醒
     */
    public boolean isTextReminder(){
        return reminder != null && reminder.length == 2 && reminder[0] == -2 && reminder[1] == -2;
    }

    public void setBell(int bell) {
        this.bell = bell;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public void setReminder(int[] reminder) {
        this.reminder = reminder;
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass fields go first, then these fields in the exact order the Parcel
        // constructor reads them; changing only one side shifts every later value.
        super.writeToParcel(dest, flags);
        dest.writeInt(this.year);
        dest.writeInt(this.month);
        dest.writeInt(this.day);
        dest.writeInt(this.hour);
        dest.writeInt(this.min);
        dest.writeInt(this.repeat);
        dest.writeIntArray(this.reminder);
        dest.writeString(this.label);
        dest.writeString(this.remark);
        dest.writeInt(this.bell);
    }

    protected TimerReminder(Parcel in) {
        super(in);
        this.year = in.readInt();
        this.month = in.readInt();
        this.day = in.readInt();
        this.hour = in.readInt();
        this.min = in.readInt();
        this.repeat = in.readInt();
        // createIntArray gives null when a null array was written, so a null reminder stays null
        // after the round trip.
        this.reminder = in.createIntArray();
        this.label = in.readString();
        this.remark = in.readString();
        this.bell = in.readInt();
    }

    /**
     * Required by the Parcelable contract to rebuild entries, and arrays of them, from a Parcel.
     */
    public static final Creator<TimerReminder> CREATOR = new Creator<TimerReminder>() {
        @Override
        public TimerReminder createFromParcel(Parcel source) {
            return new TimerReminder(source);
        }

        @Override
        public TimerReminder[] newArray(int size) {
            return new TimerReminder[size];
        }
    };
}
