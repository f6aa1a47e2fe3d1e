/*
 * Maps each MQTT command to the cmd string sent as a request and the cmd string expected in reply.
 * An empty request string marks entries that this code only receives and never sends.
 */
package com.jalvifen.zenvafen3.iot;

public enum MqttApi {
    /**
     * 获取闹钟
     */
    Dev_GetClock_List_Req("Dev_GetClock_List_Req", "Dev_GetClock_List_Rep"),

    /**
     * 设置闹钟
     */
    Dev_SetClock_List_Req("Dev_SetClock_List_Req", "Dev_SetClock_List_Rep"),

    /**
     * 位置变化
     */
    RD_Device_LocationChange("", "RD_Device_LocationChange"),
    /**
     *设备绑定变化
     */
    DevBind_Change("", "DevBind_Change"),
    /**
     *设备主次卡不一致
     */
    DevBind_FirstAndMain_DisAgree("", "DevBind_FirstAndMain_DisAgree"),
    /**
     *获取设备群成员信息
     */
    Get_YunIm_Group_Member_Info("R_R_GetUserInfo_Entity_Req", "Get_YunIm_Group_Member_Info_Rep"),
    /**
     *扩展属性变化（锁屏、开机密码等）
     */
    Dev_extend_Change("", "Dev_extend_Set_Rep"),
    /**
     * Mqtt设备在线
     */
    MQTT_DeviceOnline("", "DeviceOnline"),
    /**
     * 获取计步
     */
    Pedometer_Task_Ok_Req("", "Pedometer_Task_Ok"),
    /**
     * 计步配置信息返回
     */
    PedometerStatus_Res("", "PedometerStatus_Res"),
    /**
     * 锁屏通知
     */
    TouchPasswordLockNotification("", "TouchPasswordLockNoti_Req");

    /**
     * These empty defaults are always overwritten by the constructor arguments.
     */
    private String req = "";//发送的命令

    private String resp = "";//接收的命令
    /**
     * The request and response strings can differ from the constant's name, as with
     * Get_YunIm_Group_Member_Info, so take cmd strings from the getters rather than from name().
     */
    MqttApi(String req, String resp){
        this.req = req;
        this.resp = resp;
    }
    public String getReq() {
        return req;
    }

    public String getResp() {
        return resp;
    }
}
