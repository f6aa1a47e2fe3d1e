/*
 * Integer result codes for the messaging service, plus a lookup from a code to the name of its
 * constant. A static initializer walks this class's declared fields by reflection and puts each
 * int field's value and name into a SparseArray. parseResponseCode then answers from that array,
 * so 10000 gives "Result_OK" and an unmapped code gives "UnKnownErrorCode". Negative values name
 * sending and connection states; positive values are grouped by their leading digit.
 */
package com.zenvafen.timsdk;

import android.util.SparseArray;

import java.lang.reflect.Field;

public class ResponseCode {
    /**
     * Values must stay unique. The cache is keyed on value, so if two constants share a value,
     * only one name survives, depending on the order reflection returns them.
     */
    public static final int Result_Disconnected = -1;
    public static final int Result_Sending = -2;
    public static final int Result_Sent = -3;
    public static final int Result_Send_Fail = -4;
    public static final int Result_Unknown_Error = -5;
    public static final int Result_Error_Time_Out = -6;
    public static final int Result_Params_Error = -7;
    public static final int Result_No_Login = -8;
    public static final int Result_OnLoging = -9;
    public static final int Result_OK = 10000;
    public static final int Result_PackageData_Error = 10001;
    public static final int Result_Server_Error = 10002;
    public static final int Result_No_Permission_Access = 10003;
    public static final int Result_Unknow_Cmd = 10004;
    public static final int Result_Missing_Params = 10005;
    public static final int Result_Oauth_Id_Not_Exists = 10006;
    public static final int Result_Friend_Not_Be_Add = 10011;
    public static final int Result_User_Not_Exist = 20001;
    public static final int Result_Friend_Not_Exist = 20002;
    public static final int Result_Can_Not_Add_Self_To_Friend = 20003;
    public static final int Result_You_In_The_BlackList_Of_Friend = 20004;
    public static final int Result_Repeat_Adding_Friends = 20005;
    public static final int Result_No_Exsit_Friend_Request = 20006;
    public static final int Result_No_Exsit_Friend_Relationship = 20007;
    public static final int Result_FriendLostFlags = 20009;
    public static final int Result_SelfNoBind = 20010;
    public static final int Result_SelfBindLostFlags = 20011;
    public static final int Result_FriendNoBind = 20012;
    public static final int Result_FriendBindLostFlags = 20013;
    public static final int Result_Self_Bind_Black = 20014;
    public static final int Result_Self_Bind_Shield = 20015;
    public static final int Result_Friend_Bind_Shield = 20016;
    public static final int Result_Friend_Shield = 20017;
    /**
     * 30002 is declared before 30001. Order does not matter here because lookup is by value.
     */
    public static final int Result_The_Operate_Only_Support_Admin = 30002;
    public static final int Result_Admin_Can_Not_Remove_From_ChatGroup = 30001;
    public static final int Result_Admin_Can_Not_Exit_ChatGroup = 30003;
    public static final int Result_ChatGroup_Not_Exist = 30004;
    public static final int Result_You_Are_Not_Member_In_ChatGroup = 30005;
    /**
     * This must stay declared above the static block. Static initializers run in text order, so
     * the map has to exist before the loop fills it.
     */
    private static final SparseArray<String> cache = new SparseArray<>();

    /**
     * Example: -6 gives "Result_Error_Time_Out" and 42 gives the default. The map is filled once,
     * so lookups need no reflection.
     */
    public static String parseResponseCode(int code) {
        return cache.get(code, "UnKnownErrorCode");
    }

    public ResponseCode() {
    }

    static {
        // The field list also contains cache itself. The int type check skips it. Every int field
        // here is static, which getInt(null) relies on.
        Field[] fields = ResponseCode.class.getDeclaredFields();
        int count = fields.length;

        for(int index = 0; index < count; ++index) {
            Field field = fields[index];

            try {
                // Integer.TYPE is the primitive int type, so fields boxed as Integer or of any
                // other type are not cached.
                if (field.getType() == Integer.TYPE) {
                    cache.put(field.getInt(null), field.getName());
                }
            } catch (IllegalAccessException e) {
                // If reading fails, the error is printed and that field is left out, so its code
                // then maps to the default name.
                e.printStackTrace();
            }
        }

    }
}
