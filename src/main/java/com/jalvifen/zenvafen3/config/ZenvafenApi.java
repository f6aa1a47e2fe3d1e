/*
 * Defines every remote endpoint of the app as a shared ApiRequest template, plus the callback base
 * class that all calls pass through. Callers take a fresh ZenvafenApiImpl copy from a template, or
 * from ApiService, give it a JSON body and send it with a ResultCallback. Before sending,
 * ResultCallback.onPrepareRequest adds client headers and the session cookie, logging in again
 * when the last response is too old. After the call, onResponseHeaders stores login cookies and
 * parseResult turns the {code,state,msg,d} envelope into a typed ApiResponse. Session state lives
 * in static fields here and in AppConfig: the cookie, the switched server's temporary cookie,
 * sessionExpired and pendingWebUrl. refreshServerList fetches a signed, encrypted server list and
 * switches the web and MQTT addresses.
 */
package com.jalvifen.zenvafen3.config;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.Keep;

import com.lorrerel.java.memoryleakfixer.InnerClassHelper;
import com.lorrerel.qutts.AbstractHttpRequest;
import com.lorrerel.qutts.ApiCall;
import com.lorrerel.qutts.HttpEngine;
import com.lorrerel.qutts.HttpEngineRegistry;
import com.lorrerel.qutts.HttpRequest;
import com.lorrerel.qutts.RequestSender;
import com.lorrerel.qutts.engine.UrlConnectionTask;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.zenvafen.timsdk.DateExtKt;
import com.zenvafen.timsdk.SystemTimeAdjuster;
import com.zenvafen.timsdk.TimSdkLog;
import com.zenvafen.timsdk.utils.Base64Cipher;
import com.jalvifen.zenvafen3.R;
import com.jalvifen.zenvafen3.ads.AppAdsManager;
import com.jalvifen.zenvafen3.config.AppConfig.ConfigKey;
import com.jalvifen.zenvafen3.entity.ServerArea;
import com.jalvifen.zenvafen3.entity.ServerInfo;
import com.jalvifen.zenvafen3.entity.ZenvafenUser;
import com.jalvifen.zenvafen3.iot.AesCrypto;
import com.jalvifen.zenvafen3.iot.MqttHelper;
import com.jalvifen.zenvafen3.ui.LoginActivity;
import com.jalvifen.zenvafen3.utils.ActivityStackUtils;
import com.jalvifen.zenvafen3.utils.AppExtensionsKt;
import com.jalvifen.zenvafen3.utils.DebugLog;
import com.jalvifen.zenvafen3.utils.KotlinExtensionsKt;
import com.jalvifen.zenvafen3.utils.NetworkConnectionMonitor;
import com.jalvifen.zenvafen3.utils.RetrofitHttpEngine;
import com.jalvifen.zenvafen3.utils.Schedulers;
import com.jalvifen.zenvafen3.utils.UploadFileHttpEngine;
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import network.HttpCallback;
import network.RequestTask;
import kotlin.jvm.functions.Function1;

/**
 * 远程接口的管理类。
 */
public class ZenvafenApi {
    /** Sentinel call: a device access check given it answers at once, sending nothing. */
    public static final ZenvafenApiImpl EMPTY_CALL = ZenvafenApiImpl.create2("", "GET", 0);

    /**
     * 注册
     */
    public static ApiRequest registerUser = ApiRequest.of(ZenvafenApiImpl.create2("R_registerUser_V1", "POST", 0));
    /**
     * Type 0 requests share the same service as type 1 ones, but equals in ZenvafenApiImpl still
     * tells them apart by type, so a type 0 and a type 1 request with the same name never match.
     */
    public static ApiRequest loginUserV2 = ApiRequest.of(ZenvafenApiImpl.create2("R_loginUser_V2", "POST", 0));
    public static ApiRequest loginUserV5 = ApiRequest.of(ZenvafenApiImpl.create2("R_loginUser_V5", "POST", 0));
    /**
     * Same API name and type as loginUserV5, so equals treats the two as one request. The
     * switchedServer flag makes copies of this one target the URL built from pendingWebUrl. It
     * also skips the cookie logic in onPrepareRequest and stores the returned cookie in tempCookie
     * instead of cookie.
     */
    public static ApiRequest loginUserV5Switched = ApiRequest.ofSwitched(ZenvafenApiImpl.create2("R_loginUser_V5", "POST", 0));
    //验证邮箱正确性
    public static ApiRequest verifyEmail = ApiRequest.of(ZenvafenApiImpl.create2("R_VailEmail_V2", "POST", 0));
    //验证手机号码正确性
    public static ApiRequest verifyTel = ApiRequest.of(ZenvafenApiImpl.create2("R_VailTel_V1", "POST", 0));
    //绑定设备
    static {
        ApiRequest.of(ZenvafenApiImpl.create2("R_BindDevice_V3", "POST", 0));
    }
    /**
     * ApiService.bindDevice sends this V4 request; the V3 request built in the static block above
     * is not kept in any field.
     */
    public static ApiRequest bindDeviceV4 = ApiRequest.of(ZenvafenApiImpl.create2("R_BindDevice_V4", "POST", 0));

    public static ApiRequest updateBindDeviceEnableV2 = ApiRequest.of(ZenvafenApiImpl.create2("R_UpdateBindDeviceEnable_V2", "POST", 0));
    public static ApiRequest updateBindDeviceEnableV3 = ApiRequest.of(ZenvafenApiImpl.create2("R_UpdateBindDeviceEnable_V3", "POST", 0));
    //找回密码
    static {
        ApiRequest.of(ZenvafenApiImpl.create2("R_FindPwdByLoginName_V2", "POST", 0));
    }
    //查询设备绑定用户
    public static ApiRequest getBindUsersBySerialNumber = ApiRequest.of(ZenvafenApiImpl.create2("R_GetBindUsersBySerialnumber_V1", "POST", 0));
    //解除绑定
    public static ApiRequest unbindDevice = ApiRequest.of(ZenvafenApiImpl.create2("R_UnBindDevice_V1", "POST", 0));
    static {
        ApiRequest.of(ZenvafenApiImpl.create2("R_UpdateBindDeviceEnable_V1", "POST", 0));
    }
    //修改用户信息
    public static ApiRequest updateUserInfoV2 = ApiRequest.of(ZenvafenApiImpl.create2("UpdateUserInfo_V2", "POST", 0));
    static {
        ApiRequest.of(ZenvafenApiImpl.create2("UpdateUserInfo_V3", "POST", 0));
        //设置设备云通userId
        ApiRequest.of(ZenvafenApiImpl.create2("Save_YunIM_Userid", "POST", 0));
    }

    //找回密码，根据Telephone
    public static ApiRequest findPwdByTel = ApiRequest.of(ZenvafenApiImpl.create2("R_FindPwdByLoginName_Tel_V3", "POST", 0));
    //找回密码，根据email
    public static ApiRequest findPwdByEmail = ApiRequest.of(ZenvafenApiImpl.create2("R_FindPwdByLoginName_Email_V3", "POST", 0));
    //通过登录名获取绑定的设备
    public static ApiRequest getBindDevicesByLoginName = ApiRequest.of(ZenvafenApiImpl.create2("R_GetBindDevicesByLoginName_V3", "POST", 0));
    //取得云视通指定群成员信息
    public static ApiRequest getYunImGroupMemberInfo = ApiRequest.of(ZenvafenApiImpl.create2("Get_YunIm_Group_Member_Info", "POST", 0));
    //判断用户是否存在
    public static ApiRequest isUserExists = ApiRequest.of(ZenvafenApiImpl.create2("R_UserIsExists", "POST", 0));
    //设置设备UI显示选项
    public static ApiRequest setUiOptions = ApiRequest.of(ZenvafenApiImpl.create2("Set_UI_options", "POST", 0));

    public static ApiRequest setDeviceCalculatorState = ApiRequest.of(ZenvafenApiImpl.create2("SHXSetDeviceCalculatorState", "POST", 0));

    public static ApiRequest setDeviceLock = ApiRequest.of(ZenvafenApiImpl.create2("SHXSetDeviceLock", "POST", 0));
    //获取APP广告内容 V3
    public static ApiRequest getAppAdvertisement = ApiRequest.of(ZenvafenApiImpl.create2("Get_APP_Advertisement_V3", "POST", 0));
    public static ApiRequest postAppAdvertisementReport = ApiRequest.of(ZenvafenApiImpl.create2("Post_APP_Advertisement_Report_V1", "POST", 0));
    //查询未通过APP隐私策略
    public static ApiRequest searchNotAgreePrivacyPolicy = ApiRequest.of(ZenvafenApiImpl.create2("Search_not_agree_PrivacyPolicy_V1", "POST", 0));
    public static ApiRequest agreePrivacyPolicy = ApiRequest.of(ZenvafenApiImpl.create2("Agree_PrivacyPolicy", "POST", 0));

    /**
     * 拉取隐私策略
     */
    public static ApiRequest searchPrivacyPolicy = ApiRequest.of(ZenvafenApiImpl.create2("Search_PrivacyPolicy_V3", "POST", 0));
    public static ApiRequest isEmailWithin24Hour = ApiRequest.of(ZenvafenApiImpl.create2("Is_Email_24Hour", "POST", 0));

    //家长同意，确认年龄为13岁以内的孩子可以使用
    public static ApiRequest parentConsent13YearOldEmail = ApiRequest.of(ZenvafenApiImpl.create2("R_ParentConsent_13YearOld_Email", "POST", 0));
    public static ApiRequest parentConsent13YearOldValid = ApiRequest.of(ZenvafenApiImpl.create2("R_ParentConsent_13YearOld_Valid", "POST", 0));
    public static ApiRequest parentConsentCollectInfoEmail = ApiRequest.of(ZenvafenApiImpl.create2("R_ParentConsent_CollectInfo_Email", "POST", 0));
    public static ApiRequest parentConsentCollectInfoValid = ApiRequest.of(ZenvafenApiImpl.create2("R_ParentConsent_CollectInfo_Valid", "POST", 0));
    //上传文件
    public static ApiRequest uploadFile = ApiRequest.of(ZenvafenApiImpl.create2("", "POST", 2).setEngineName("UploadFileHttpEngine"));
    //获取服务器，V1
    static {
        ApiRequest.of(ZenvafenApiImpl.create2("GetUrl", "POST", 3));
    }
    //获取服务器 V2
    public static ApiRequest getUrlV2 = ApiRequest.of(ZenvafenApiImpl.create2("GetUrl_V2", "POST", 3));
    //获取服务器 V3
    public static ApiRequest getUrlV3 = ApiRequest.of(ZenvafenApiImpl.create2("GetUrl_V3", "POST", 3));
    //获取服务器 V4
    public static ApiRequest getUrlV4 = ApiRequest.of(ZenvafenApiImpl.create2("GetUrl_V4", "POST", 3));

    /**
     * Type 1 selects the same service string as type 0 in the ZenvafenApiImpl constructor; the
     * type is still part of request equality.
     */
    public static ApiRequest setDeviceTouchLock = ApiRequest.of(ZenvafenApiImpl.create2("SHXSetDeviceTouchLock", "POST", 1));

    public static ApiRequest setListenNo520 = ApiRequest.of(ZenvafenApiImpl.create2("SHX520SetListenNo", "POST", 1));

    public static ApiRequest querySingleAddress520 = ApiRequest.of(ZenvafenApiImpl.create2("SHX520SigleAddressQuery", "POST", 1));
    //获取设备明细
    public static ApiRequest getDeviceDetail = ApiRequest.of(ZenvafenApiImpl.create2("GetDeviceDetial", "POST", 1));
    public static ApiRequest getUserInfo = ApiRequest.of(ZenvafenApiImpl.create2("GetUserInfo", "POST", 1));
    //工厂模式
    public static ApiRequest factory520 = ApiRequest.of(ZenvafenApiImpl.create2("SHX520Factory", "POST", 1));
    //修改用户密码
    public static ApiRequest updatePassword = ApiRequest.of(ZenvafenApiImpl.create2("UpdatePassword", "POST", 1));
    //远程设置设备的工作模式
    public static ApiRequest setWorkMode520 = ApiRequest.of(ZenvafenApiImpl.create2("SHX520SetWorkMode", "POST", 1));
    //设置防火墙
    public static ApiRequest setFireWallSetting520 = ApiRequest.of(ZenvafenApiImpl.create2("SHX520FireWallSetting", "POST", 1));
    //远程设置设备的电源开关
    public static ApiRequest remotePowerSet520 = ApiRequest.of(ZenvafenApiImpl.create2("SHX520RemotePowerSet", "POST", 1));
    public static ApiRequest setFaceTimeOptions = ApiRequest.of(ZenvafenApiImpl.create2("Set_FaceTimeOptions", "POST", 1));
    //远程获取设备的相关参数数据
    public static ApiRequest getDeviceCommandData = ApiRequest.of(ZenvafenApiImpl.create2("SHX_Get_Device_CommandData", "POST", 1));
    //远程设置设备的相关参数数据
    public static ApiRequest setDeviceCommandData = ApiRequest.of(ZenvafenApiImpl.create2("SHX_Set_Device_CommandData", "POST", 1));
    public static ApiRequest sendDeviceCommandV2520 = ApiRequest.of(ZenvafenApiImpl.create2("SHX520_Send_Device_Command_V2", "POST", 1));
    //远程设置设备的相关参数数据
    static {
        ApiRequest.of(ZenvafenApiImpl.create2("SHX_Set_Device_CommandData_V2", "POST", 1));
    }
    //修改设备名称
    public static ApiRequest updateDeviceName = ApiRequest.of(ZenvafenApiImpl.create2("UpdateDeviceName", "POST", 1));
    //获取电话本
    static {
        ApiRequest.of(ZenvafenApiImpl.create2("SHX520GetPhoneBook_V2", "POST", 1));
    }
    //获取电话本
    public static ApiRequest getPhoneBookV3520 = ApiRequest.of(ZenvafenApiImpl.create2("SHX520GetPhoneBook_V3", "POST", 1));
    //设置电话本
    public static ApiRequest setPhoneBookV2520 = ApiRequest.of(ZenvafenApiImpl.create2("SHX520SetPhoneBook_V2", "POST", 1));
    public static ApiRequest getDeviceTraceDataStrV2 = ApiRequest.of(ZenvafenApiImpl.create2("GetDeviceTraceDataStr_V2", "POST", 1));
    //设置设备的功能开关值
    public static ApiRequest setDeviceFunctionSwitch = ApiRequest.of(ZenvafenApiImpl.create2("Set_Device_function_Switch", "POST", 1));
    //读取设备的功能开关值
    public static ApiRequest getDeviceFunctionSwitch = ApiRequest.of(ZenvafenApiImpl.create2("Get_Device_function_Switch", "POST", 1));
    public static ApiRequest setDeviceTouchPassword = ApiRequest.of(ZenvafenApiImpl.create2("SHXSetDeviceTouchPassword", "POST", 1));
    //设置520音乐
    public static ApiRequest setMusicConfig520 = ApiRequest.of(ZenvafenApiImpl.create2("SHX520_Set_Music_Config", "POST", 1));
    //更换设备SerialNumber
    public static ApiRequest exchangeSn = ApiRequest.of(ZenvafenApiImpl.create2("Exchange_SN", "POST", 1));
    public static ApiRequest getAndroidDeviceSnapshotReq = ApiRequest.of(ZenvafenApiImpl.create2("Get_Android_Device_Snapshot_Req", "POST", 1));
    //数据拷贝
    public static ApiRequest copyAppData = ApiRequest.of(ZenvafenApiImpl.create2("CopyAppData", "POST", 1));
    //查询通话历史
    public static ApiRequest searchTelCallHistory = ApiRequest.of(ZenvafenApiImpl.create2("Search_Device_TelCall_history", "POST", 1));
    //清除通话历史
    public static ApiRequest clearTelCallHistory = ApiRequest.of(ZenvafenApiImpl.create2("Clear_Device_TelCall_history", "POST", 1));
    //查询短讯历史
    public static ApiRequest searchSmsHistory = ApiRequest.of(ZenvafenApiImpl.create2("Search_Device_SMS_history", "POST", 1));
    //清除短讯历史
    public static ApiRequest clearSmsHistory = ApiRequest.of(ZenvafenApiImpl.create2("Clear_Device_SMS_history", "POST", 1));
    //批量移除短讯历史
    public static ApiRequest batchRemoveSmsHistory = ApiRequest.of(ZenvafenApiImpl.create2("Batch_Remove_Device_SMS_history", "POST", 1));
    //批量设置短讯为已读
    public static ApiRequest batchSetReadSms = ApiRequest.of(ZenvafenApiImpl.create2("Batch_SetRead_Device_SMS", "POST", 1));
    //批量移除通话历史
    public static ApiRequest batchRemoveTelCallHistory = ApiRequest.of(ZenvafenApiImpl.create2("Batch_Remove_TelCall_history", "POST", 1));
    public static ApiRequest searchPedometerDay =
        ApiRequest.of(ZenvafenApiImpl.create2("Search_Device_PedometerDay", "POST", 1));
    public static ApiRequest searchPedometerDetail = ApiRequest.of(ZenvafenApiImpl.create2("Search_Device_Pedometer_Detail", "POST", 1));
    public static ApiRequest setPedometerConfig520 = ApiRequest.of(ZenvafenApiImpl.create2("SHX520_Set_Pedometer_Config", "POST", 1));
    public static ApiRequest requestPedometerStatus520 = ApiRequest.of(ZenvafenApiImpl.create2("SHX520_Request_PedometerStatus", "POST", 1));
    //判断APP是否强制更新
    public static ApiRequest isForcedUpdate = ApiRequest.of(ZenvafenApiImpl.create2("R_IsForcedUpdate", "POST", 1));

    //设置解锁触摸锁密码功能接口
    public static ApiRequest setTouchPasswordUnlock = ApiRequest.of(ZenvafenApiImpl.create2("SHXSetDeviceTouchPasswordUnLock", "POST", 1));
    public static ApiRequest removeUser = ApiRequest.of(ZenvafenApiImpl.create2("Remove_User", "POST", 1));
    //工厂模式 V2
    public static ApiRequest factory520V2 = ApiRequest.of(ZenvafenApiImpl.create2("SHX520Factory_V2", "POST", 1));
    public static ApiRequest getImeiBySn520 = ApiRequest.of(ZenvafenApiImpl.create2("SHX520GetIMEIBySN", "POST", 1));
    public static ApiRequest getDeviceTosVersion = ApiRequest.of(ZenvafenApiImpl.create2("GetDeviceTosVersion", "POST", 1));

    /**
     * The requests above as calls of one service object, for callers that write
     * ZenvafenApi.getApiService().getDeviceDetail(json): each call returns a fresh copy of the request
     * with json as its body.
     */
    public static final class ApiService {
        public ZenvafenApiImpl getDeviceDetail(String json) {
            return ZenvafenApi.getDeviceDetail.getApi().request(json);
        }

        public ZenvafenApiImpl agreePrivacyPolicy(String json) {
            return ZenvafenApi.agreePrivacyPolicy.getApi().request(json);
        }

        public ZenvafenApiImpl parentConsentCollectInfoEmail(String json) {
            return ZenvafenApi.parentConsentCollectInfoEmail.getApi().request(json);
        }

        /**
         * Builds on bindDeviceV4, so callers of bindDevice always hit R_BindDevice_V4.
         */
        public ZenvafenApiImpl bindDevice(String json) {
            return ZenvafenApi.bindDeviceV4.getApi().request(json);
        }

        /**
         * The request sent is Get_Android_Device_Snapshot_Req; the method name only describes what
         * the caller wants from it.
         */
        public ZenvafenApiImpl getWatchBackupSnapshots(String json) {
            return ZenvafenApi.getAndroidDeviceSnapshotReq.getApi().request(json);
        }

        /**
         * Posts to the advertisement report endpoint held in postAppAdvertisementReport.
         */
        public ZenvafenApiImpl postReport(String json) {
            return ZenvafenApi.postAppAdvertisementReport.getApi().request(json);
        }

        /**
         * Uses the V2 device command request of sendDeviceCommandV2520.
         */
        public ZenvafenApiImpl sendDeviceCommandWithCloudCacheData(String json) {
            return ZenvafenApi.sendDeviceCommandV2520.getApi().request(json);
        }

        /**
         * Its caller (UserPermissionsSettingsActivity) posts a user's IsEnable and
         * UserAuthorizationP and reads the enable-update answers ('4' newly accepted).
         */
        public ZenvafenApiImpl unbindDevice(String json) {
            // Sends R_UpdateBindDeviceEnable_V3, the request held in updateBindDeviceEnableV3, and
            // not R_UnBindDevice_V1 from the unbindDevice field.
            return ZenvafenApi.updateBindDeviceEnableV3.getApi().request(json);
        }
    }

    /**
     * One shared instance; ApiService holds no state, so every caller can use it.
     */
    private static final ApiService serviceInstance = new ApiService();

    public static ApiService getApiService() {
        return serviceInstance;
    }

    public static final HttpRequest defaultCallback = new AbstractHttpRequest() {
        @Override
        public HttpRequest copy() {
            return null;
        }
    };

    static {
        // Static initializers run in text order, so all request fields above are built before
        // these engines are registered. That order works because the fields only store engine
        // names: "UploadFileHttpEngine" comes from uploadFile and "RetrofitHttpEngine" from
        // ApiRequest.of. Registering the proxy class lets InnerClassHelper route callbacks through
        // MyHttpRequestCallbackProxy.
        HttpEngineRegistry.register("UploadFileHttpEngine", new UploadFileHttpEngine());
        HttpEngineRegistry.register("RetrofitHttpEngine", new RetrofitHttpEngine());
        InnerClassHelper.registerSupperClassOfInnerClassProxyClass(MyHttpRequestCallbackProxy.class);
    }

    /**
     * Looks up the stored area list with the stored [areaId, serverId] pair and returns the
     * matching area with its current server set, all without touching the network. It returns null
     * when no list is stored, when no area matches, or when the matching area has no server with
     * that id.
     */
    public static ServerArea getCurrentServerArea() {
        List<ServerArea> areas = AppConfig.getList(ConfigKey.serverAreaList, ServerArea.class);
        if (areas == null || areas.isEmpty()) {
            return null;
        }
        // With no stored index the pair defaults to [0, 0], so the area with id 0 and its server
        // with id 0 are looked up.
        List<Integer> indexs = AppConfig.getList(ConfigKey.curServerIndex, int.class);
        if (indexs == null || indexs.isEmpty()) {
            indexs = new ArrayList<>(Arrays.asList(0, 0));
        }
        int areaId = indexs.get(0);
        int serverId = indexs.get(1);
        ServerArea curArea = null;
        //获取当前服务分区信息
        for (ServerArea area : areas) {
            if (area.getAreaId() == areaId) {
                curArea = area;
                break;
            }
        }
        if (curArea != null) {
            //获取当前服务器信息
            ServerInfo curServer = null;
            if (curArea.getEndPoints() != null) {
                for (ServerInfo serverInfo : curArea.getEndPoints()) {
                    if (serverInfo.getId() == serverId) {
                        curServer = serverInfo;
                        break;
                    }
                }
            }
            // Writes the found server, or null, into the cached ServerArea object, so the area's
            // previous current server is replaced even when this method then returns null.
            curArea.setCurServerInfo(curServer);
            if (curServer == null) {
                return null;
            }
        }
        return curArea;
    }

    /**
     * 异步地刷新服务器列表
     *
     * @param force 是否强制刷新
     * @return 适应当前配置的服务分区
     */
    public static synchronized ServerArea refreshServerList(boolean force, ZenvafenUser user) {


        // The cached list is read here only to learn which web and MQTT URLs are in use now. The
        // callback compares the new URLs to these to decide whether to switch.
        List<ServerArea> areas = AppConfig.getList(ConfigKey.serverAreaList, ServerArea.class);

        //使用一个数组承载，以便在回调中赋值
        final ServerArea[] resultArea = new ServerArea[1];
        //0.web地址；1.mqtt地址
        final String[] curServerPair = new String[2];
        // The stored index is [areaId, serverId]; a missing or empty one is treated as [0, 0], the
        // same default getCurrentServerArea uses.
        List<Integer> index = AppConfig.getList(ConfigKey.curServerIndex, int.class);
        if (index == null || index.isEmpty()) {
            index = new ArrayList<>(Arrays.asList(0, 0));
        }
        final int areaId = index.get(0);
        final int serverId = index.get(1);
        if (areas != null && !areas.isEmpty()) {
            //获取当前服务分区信息
            ServerArea curArea = null;
            for (ServerArea area : areas) {
                if (area.getAreaId() == areaId) {
                    curArea = area;
                    break;
                }
            }
            if (curArea != null) {
                //获取当前服务器信息
                ServerInfo curServer = null;
                if (curArea.getEndPoints() != null) {
                    for (ServerInfo serverInfo : curArea.getEndPoints()) {
                        if (serverInfo.getId() == serverId) {
                            curServer = serverInfo;
                            break;
                        }
                    }
                }
                // Both slots stay null unless both the area and the server are found; a null slot
                // then never equals a new URL, so the later comparisons treat it as a change.
                if (curServer != null) {
                    try {
                        curServerPair[0] = curServer.getMain_Web_Url();
                        curServerPair[1] = curServer.getMain_MQTT_Url();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // One timestamp string serves as both the x-nonce header and the nonce inside the signed
        // text. If the two differed, the signature would not match the header.
        String timeSign = SystemTimeAdjuster.getSynchronizedSystemTime() + "";
        byte[] __ = "TimSdk".getBytes();
        byte[] xk = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, __[0], __[1], __[2], __[3], __[4], __[5]};
        // The signed text has the form x-ak=<access key>&x-app-id=1&x-nonce=<timeSign>. The access
        // key is the result of Base64Cipher.decrypt over the key_secret_1 string resource.
        String text = String.format("x-ak=%s&x-app-id=%s&x-nonce=%s", Base64Cipher.decrypt(AppConfig.getAppContext().getString(R.string.key_secret_1), xk), "1", timeSign);
        // x-sign is the Base64 text of the 16-byte MD5 of that text. The response callback later
        // decodes the same header back to those 16 bytes and uses them as the key that decrypts
        // the server list.
        String sign = Base64.encodeToString(AesCrypto.md5(text.getBytes()), Base64.NO_WRAP);
        // Headers go onto a copy, so the shared getUrlV4 template never carries one call's nonce
        // or signature into another.
        HttpRequest getUrlRequest = getUrlV4.cloneRequest();
        getUrlRequest.addHeader("x-app-id", "1");
        getUrlRequest.addHeader("x-nonce", timeSign);
        getUrlRequest.addHeader("x-sign", sign);
        //异步拉取分区信息
        List<Integer> finalIndex = index;
        // This callback is never sent itself. The transport callback below decrypts the response,
        // then calls its parseResult and onResult, so the List<ServerArea> type argument drives
        // conversion of the decrypted array.
        ResultCallback<List<ServerArea>> resultCallback = new ResultCallback<List<ServerArea>>() {
            @Override
            public void onResult(ApiCall call, ApiResponse<List<ServerArea>> result) {
                if (isValidResponse(result)) {
                    List<ServerArea> newCloudAreas = result.data;
                    try {
                        int myAreaId = finalIndex.get(0);
                        int myServerId = finalIndex.get(1);
                        //检查当前分区是否存在于服务器返回的列表中
                        int len = newCloudAreas.size();
                        ServerArea tmpArea = null;//新的当前服务分区
                        //判断服务分区是否存在
                        for (int i = 0; i < len; i++) {
                            ServerArea area = newCloudAreas.get(i);
                            if (area.getAreaId() == myAreaId) {
                                tmpArea = area;
                                break;
                            }
                            if (i == len - 1 && tmpArea == null) {//如果当前服务分区不存在，则切换至第一个分区
                                tmpArea = newCloudAreas.get(0);
                                myServerId = 0;
                            }
                        }
                        // Inside the chosen area the server with the wanted id wins, else the
                        // first server. Continuing the example, servers with ids 7 and 8 do not
                        // match 0, so server 7 is picked and [1,7] is saved.
                        ServerInfo newCurServer = null;
                        if (tmpArea != null) {
                            myAreaId = tmpArea.getAreaId();
                            //判断服务器是否存在
                            List<ServerInfo> servers = tmpArea.getEndPoints();
                            if (servers != null) {
                                int serverSize = servers.size();
                                for (int i = 0; i < serverSize; i++) {
                                    ServerInfo serverInfo = servers.get(i);
                                    if (serverInfo.getId() == myServerId) {
                                        newCurServer = serverInfo;
                                        break;
                                    }
                                    if (i == serverSize - 1 && newCurServer == null) {
                                        newCurServer = servers.get(0);
                                    }
                                }
                            }
                        }
                        //保存当前切换的服务器信息
                        if (newCurServer != null) {
                            int aid = newCurServer.getId();
                            finalIndex.set(0, myAreaId);
                            finalIndex.set(1, aid);
                            // The index is saved before the URLs are checked, so an empty web or
                            // MQTT URL below stops the method with the new index stored but the
                            // old area list and web server kept.
                            AppConfig.put(ConfigKey.curServerIndex, finalIndex);
                            DebugLog.facade.i("gyTest", String.format("refreshServerList " +
                                    "CurServerIndex：[%d,%d]，选择服务分区：%s, 服务器：%s, Web：%s, Mqtt：%s", myAreaId, aid,
                                    tmpArea.getName(), newCurServer.getName(), newCurServer.getMain_Web_Url(),
                                    newCurServer.getMain_MQTT_Url()));
                        } else {
                            DebugLog.facade.d("gyTest", "refreshServerList 没有可选的服务器！！！");
                            return;
                        }
                        //得到要切换的服务器信息
                        String newServerUrl = newCurServer.getMain_Web_Url();
                        String newServerMqttUrl = newCurServer.getMain_MQTT_Url();
                        if (TextUtils.isEmpty(newServerUrl) || TextUtils.isEmpty(newServerMqttUrl)) {
                            return;
                        }
                        // There are three cases. With the same web URL and no force, nothing
                        // switches here. With force, the user logs in again against the new
                        // server. With a different URL and no force, neither branch runs, and the
                        // code goes straight on to store the list and web server.
                        if (newServerUrl.equals(curServerPair[0])
                                && !force) {
                            //非强制刷新，不切换web服务器
                        } else if (force) {//强制刷新，切换web服务器并重新登录
                            // Set before reLogin, so copies of switched requests made during that
                            // login, such as loginUserV5Switched, are built from the new web URL.
                            pendingWebUrl = newServerUrl;
                            ZenvafenUser user1 = AppConfig.reLogin(false, true, user, null);
                            if (user1 != null) {

                                ZenvafenUser tmpCurUser = AppConfig.getCurrentUser();
                                if (tmpCurUser != null) {
                                    // The login came back as a different account than the one
                                    // stored as current.
                                    if (!tmpCurUser.LoginName.equals(user1.LoginName)) {
                                        // A silent login with no user given that comes back as
                                        // another account stops here. pendingWebUrl is cleared,
                                        // and neither the area list nor the web server is updated.
                                        if (user == null) {//静默重登
                                            pendingWebUrl = "";
                                            return;
                                        } else {
                                            user1.setIsLogined(true);
                                            //修改本地用户最后登录的时间
                                            user1.setLastLoginedTime(DateExtKt.adjustToSystemTime(new Date()).getTime());
                                            AppConfig.put(ConfigKey.appUser, user1);
                                        }
                                    } else {
                                        // For the same account the stored login flag is kept, and
                                        // the last login time is refreshed only when that account
                                        // is marked as logged in.
                                        user1.setIsLogined(tmpCurUser.getIsLogined());
                                        if (tmpCurUser.getIsLogined()) {
                                            //修改本地用户最后登录的时间
                                            user1.setLastLoginedTime(DateExtKt.adjustToSystemTime(new Date()).getTime());
                                        }
                                        AppConfig.put(ConfigKey.appUser, user1);
                                    }
                                } else if (user != null) {
                                    user1.setIsLogined(true);
                                    //修改本地用户最后登录的时间
                                    user1.setLastLoginedTime(DateExtKt.adjustToSystemTime(new Date()).getTime());
                                    AppConfig.put(ConfigKey.appUser, user1);
                                }

                                // tempCookie holds the cookie that onResponseHeaders stored for a
                                // switched-server login. When present it becomes the main cookie,
                                // the temporary slot is emptied and pendingWebUrl is cleared. When
                                // empty, pendingWebUrl keeps the new URL.
                                ConfigKey k = ConfigKey.tempCookie;
                                String c = AppConfig.get(k, String.class);
                                if (!TextUtils.isEmpty(c)) {
                                    AppConfig.put(ConfigKey.cookie, c);
                                    AppConfig.put(k, "");
                                    pendingWebUrl = "";
                                }
                            }
                            // Runs on every forced refresh, whether or not reLogin returned a
                            // user.
                            AppAdsManager.clearPendingPolicies();
                        }
                        // Each area is stamped with both the synchronized wall time and the
                        // boot-relative clock of this refresh.
                        long systemTimeMs = SystemTimeAdjuster.getSynchronizedSystemTime();
                        long elapsedRealtime = SystemClock.elapsedRealtime();
                        //更新分区
                        for (ServerArea newCloudArea : newCloudAreas) {
                            newCloudArea.setLastRefreshTime(systemTimeMs);
                            newCloudArea.setLastRefreshElapsedRealTime(elapsedRealtime);
                        }
                        resultArea[0] = tmpArea;
                        tmpArea.setCurServerInfo(newCurServer);
                        AppConfig.put(ConfigKey.serverAreaList, newCloudAreas);
                        // Reached in all three cases above, so the web server follows the newly
                        // chosen server even on a non-forced refresh with a changed URL.
                        Constant.setWebServer(newServerUrl);
                        // The MQTT connection is switched only on a non-forced refresh whose MQTT
                        // address changed, and only for a logged-in user.
                        if (!newServerMqttUrl.equals(curServerPair[1])
                                && !force) {//切换MQTT服务器
                            ZenvafenUser u = AppConfig.getCurrentUser();
                            if (u != null && u.getIsLogined()) {
                                String server = newServerMqttUrl;
                                if (newCurServer.getMqttSslRequired()) {
                                    server = "ssl://" + server;
                                } else {
                                    server = "tcp://" + server;
                                }
                                MqttHelper.switchUser(u.LoginName, server);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }

            }
        };

        // Waits for the answer: the callers (login, the MQTT loop) read the refreshed area it returns
        RequestSender.execute(getUrlRequest, new ResultCallback<JsonObject>() {
            @Override
            public void onError(ApiCall call, Throwable throwable) {
                super.onError(call, throwable);

                // The transport error is passed on, so resultCallback sees the same failure as
                // this callback.
                resultCallback.onError(call, throwable);
            }

            @Override
            public void onResult(ApiCall call, ApiResponse<JsonObject> result) {
                HttpRequest request = call.getRequest();
                // A missing response or a non-zero code ends here without calling resultCallback.
                if (result == null || result.code != 0) {
                    return;
                }

                // The server list arrives as a Base64 string under "data". It is decrypted with
                // the bytes of this request's own x-sign header, so it can only be read with the
                // signature sent.
                JsonObject rootObject = (JsonObject) result.rootObject;
                JsonElement data = rootObject.get("data");
                String item = data.getAsString();
                Map<String, String> requestHeaders = request.getHeaders();
                String sign = requestHeaders.get("x-sign");
                try {
                    byte[] signByte = Base64.decode(sign, Base64.NO_WRAP);
                    byte[] dataByte = Base64.decode(item, Base64.NO_WRAP);
                    byte[] decryedBytes = AesCrypto.decrypt(dataByte, signByte);
                    String json = new String(decryedBytes, "UTF-8");
                    // Rebuilds the envelope with the decrypted JSON under "d", the key
                    // ResultCallback.parseResult requires. A "d" array with type List<ServerArea>
                    // goes through its collection branch and becomes an ArrayList.
                    rootObject = new JsonObject();
                    rootObject.addProperty("code", result.code);
                    if (result.msg != null) {
                        rootObject.addProperty("msg", result.msg);
                    }
                    JsonElement de = JsonParser.parseString(json);
                    rootObject.add("d", de);
                    ApiResponse<List<ServerArea>> resp = resultCallback.parseResult(call, rootObject);
                    resultCallback.onResult(call, resp);
                } catch (Exception e) {
                    // A decode, decryption or parse failure is reported through this callback's
                    // onError, which also forwards it to resultCallback.
                    onError(call, e);
                }
            }
        });

        return resultArea[0];
    }

    /**
     * Set when a call fails with an expired session and cleared only when a login or verify
     * response arrives. While set, onPrepareRequest stops every cookie-bearing request except
     * registration and password recovery.
     */
    private static boolean sessionExpired = false;
    /**
     * Package-visible. Holds the web URL of a forced server switch while it is in progress; copy()
     * builds the service of switched requests from it. It is cleared once the switched cookie is
     * promoted or a silent login comes back as another account.
     */
    static String pendingWebUrl = "";

    /**
     * Returns one Build constant as text, or "" for a name not listed and for any lookup failure.
     * SUPPORTED_ABIS is joined by Arrays.toString, for example [arm64-v8a, armeabi-v7a].
     */
    public static String getBuildProperty(String property) {
        String result = "";
        try {
            switch (property) {
                case "MANUFACTURER": {
                    // getDeclaredField throws NoSuchFieldException when the running platform lacks
                    // the field, as with fields added in later platform versions such as
                    // SOC_MANUFACTURER and SOC_MODEL. The catch below then logs and returns "", so
                    // the constant itself is read only when it exists.
                    Field f = Build.class.getDeclaredField(property);
                    if (f != null) {
                        result = Build.MANUFACTURER;
                    }
                    break;
                }
                case "BRAND": {
                    Field f = Build.class.getDeclaredField(property);
                    if (f != null) {
                        result = Build.BRAND;
                    }
                    break;
                }
                case "MODEL": {
                    Field f = Build.class.getDeclaredField(property);
                    if (f != null) {
                        result = Build.MODEL;
                    }
                    break;
                }
                case "DEVICE": {
                    Field f = Build.class.getDeclaredField(property);
                    if (f != null) {
                        result = Build.DEVICE;
                    }
                    break;
                }
                case "PRODUCT": {
                    Field f = Build.class.getDeclaredField(property);
                    if (f != null) {
                        result = Build.PRODUCT;
                    }
                    break;
                }
                case "BOARD": {
                    Field f = Build.class.getDeclaredField(property);
                    if (f != null) {
                        result = Build.BOARD;
                    }
                    break;
                }
                case "HARDWARE": {
                    Field f = Build.class.getDeclaredField(property);
                    if (f != null) {
                        result = Build.HARDWARE;
                    }
                    break;
                }
                case "SOC_MANUFACTURER": {
                    Field f = Build.class.getDeclaredField(property);
                    if (f != null) {
                        result = Build.SOC_MANUFACTURER;
                    }
                    break;
                }
                case "SOC_MODEL": {
                    Field f = Build.class.getDeclaredField(property);
                    if (f != null) {
                        result = Build.SOC_MODEL;
                    }
                    break;
                }
                case "SUPPORTED_ABIS": {
                    Field f = Build.class.getDeclaredField(property);
                    if (f != null) {
                        result = Arrays.toString(Build.SUPPORTED_ABIS);
                    }
                    break;
                }
                case "FINGERPRINT": {
                    Field f = Build.class.getDeclaredField(property);
                    if (f != null) {
                        result = Build.FINGERPRINT;
                    }
                    break;
                }
                case "DISPLAY": {
                    Field f = Build.class.getDeclaredField(property);
                    if (f != null) {
                        result = Build.DISPLAY;
                    }
                    break;
                }
                case "ID": {
                    Field f = Build.class.getDeclaredField(property);
                    if (f != null) {
                        result = Build.ID;
                    }
                    break;
                }
            }
        } catch (Exception e) {
            DebugLog.facade.e("gyTest", "getPhoneInfoSafe Build." + property, e);
        }
        return result;
    }

    /**
     * Base callback for every request. It adds client headers and the cookie before sending,
     * tracks the session from responses, converts the envelope into ApiResponse, and splits errors
     * into session expiry and ordinary failures.
     */
    public abstract static class ResultCallback<R> extends HttpCallback<ApiResponse<R>> {

        @Override
        public void onStart() {

        }

        /**
         * Computed once on first use and shared by all callbacks, since device and OS details do
         * not change while the app runs.
         */
        private static String phoneInfo;
        private static String osInfo;

        /**
         * Returning true stops the request and false lets it go. Only an expired session, or a
         * failed login before a stale-session call, returns true.
         */
        @Override
        public boolean onPrepareRequest(ApiCall call) {
            if (call != null && call.isActive()) {
                RequestTask task = call.getTask();
                if (task instanceof UrlConnectionTask && !task.isCanceled()) {
                    HttpURLConnection conn = ((UrlConnectionTask) task).getConnection();
                    // Both timeouts are 10000 ms, that is 10 seconds, and apply only to
                    // UrlConnectionTask transports that are not cancelled.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                } else if (call instanceof RetrofitHttpEngine.HttpTask && !task.isCanceled()) {
                    RetrofitHttpEngine.HttpTask hc = (RetrofitHttpEngine.HttpTask) call;
                }
                HttpRequest api = call.getRequest();
                if (api != null) {
                    // Every request carries the fixed app version code 68 and version name 4.3.2.
                    api.addHeader("VersionCode", Integer.toString(68));
                    api.addHeader("Version", "4.3.2");
                    // Built as "Android <release>,API <level>". On API 23 and above a non-empty
                    // base OS string is appended after a comma.
                    if (osInfo == null) {
                        osInfo = "Android " + android.os.Build.VERSION.RELEASE + ",API " + Build.VERSION.SDK_INT;
                        if (android.os.Build.VERSION.SDK_INT >= 23) {
                            String base_os = Build.VERSION.BASE_OS;
                            if (!TextUtils.isEmpty(base_os)) {
                                osInfo += ", " + base_os;
                            }
                        }
                    }
                    api.addHeader("OsInfo", osInfo);
                    // Format: manufacturer,brand,model,device,product,board
                    // (widthxheight,density,dpi) hardware,soc maker,soc model,[abis]. An example
                    // display part is (1080x2400,2.75,440). Any property that cannot be read
                    // leaves an empty slot between the commas.
                    if (phoneInfo == null) {
                        WindowManager wm = (WindowManager) AppConfig.getAppContext().getSystemService(Context.WINDOW_SERVICE);
                        DisplayMetrics metrics = new DisplayMetrics();
                        wm.getDefaultDisplay().getRealMetrics(metrics);
                        String product = getBuildProperty("MANUFACTURER") + "," + getBuildProperty("BRAND") + "," + getBuildProperty("MODEL") + "," + getBuildProperty("DEVICE") + "," + getBuildProperty("PRODUCT") + "," + getBuildProperty("BOARD") + " (" + metrics.widthPixels + 'x' + metrics.heightPixels + ',' + metrics.density + ',' + metrics.densityDpi + ") " + getBuildProperty("HARDWARE") + "," + getBuildProperty("SOC_MANUFACTURER") + "," + getBuildProperty("SOC_MODEL") + "," + getBuildProperty("SUPPORTED_ABIS");
                        phoneInfo = product;
                    }
                    api.addHeader("PhoneInfo", phoneInfo);

                    // UserId is sent only while a current user is stored.
                    ZenvafenUser user = AppConfig.getCurrentUser();
                    if (user != null) {
                        api.addHeader("UserId", user.LoginName);
                    }

                    // Every request built here is a ZenvafenApiImpl. Switched-server requests skip
                    // all cookie handling below.
                    ZenvafenApiImpl da = (ZenvafenApiImpl) api;
                    boolean sw = da.switchedServer;
                    ConfigKey k = ConfigKey.cookie;
                    String cookie = AppConfig.get(k, String.class);
                    // Before a normal login, an empty stored cookie is reset to null. The cookie
                    // check below then skips the login, so it opens a new session.
                    if (!sw && TextUtils.isEmpty(cookie)
                            && (loginUserV5.request.equals(api) || loginUserV2.request.equals(api))) {
                        AppConfig.put(k, null);
                        cookie = null;
                    }
                    // These checks use ZenvafenApiImpl.equals, which matches on type and API name
                    // only, so a copy made by getApi() matches its static template. Server lookup,
                    // login, verification, privacy, consent, update and user-exists requests never
                    // carry the cookie.
                    if (!sw && !TextUtils.isEmpty(cookie)
                            && !getUrlV2.request.equals(api)
                            && !getUrlV3.request.equals(api)
                            && !getUrlV4.request.equals(api)//IOT获取MQTT服务器地址不用管
                            && !verifyEmail.request.equals(api)
                            && !loginUserV5.request.equals(api)
                            && !loginUserV2.request.equals(api)
                            && !verifyTel.request.equals(api)
                            && !searchPrivacyPolicy.request.equals(api)
                            && !isEmailWithin24Hour.request.equals(api)
                            && !parentConsent13YearOldEmail.request.equals(api)
                            && !parentConsent13YearOldValid.request.equals(api)
                            && !parentConsentCollectInfoEmail.request.equals(api)
                            && !parentConsentCollectInfoValid.request.equals(api)
                            && !isForcedUpdate.request.equals(api)
                            && !isUserExists.request.equals(api)
                    )
                    {//以上接口之外都需要设置Cookie

                        // Registration and password recovery still get the cookie header, but skip
                        // both the expired-session stop and the stale-session login below.
                        if (!registerUser.request.equals(api)//注册要开新的会话，不能用之前的
                                && !findPwdByTel.request.equals(api)
                                && !findPwdByEmail.request.equals(api)//找回密码要开新的会话，不能用之前的
                        ) {
                            if (sessionExpired) {
                                return true;
                            }
                            // lastLoginElapsedTime is reset by every response in
                            // onResponseHeaders, so diff is the boot-clock time since the last
                            // response. Time the device spends asleep still counts on this clock.
                            long lastTimeMs = SystemClock.elapsedRealtime();
                            long diff = lastTimeMs - AppConfig.lastLoginElapsedTime;
                            // Once the gap reaches the threshold in
                            // Constant.threeDayDurationMs[0], the user logs in again before this
                            // request is sent.
                            if (diff >= Constant.threeDayDurationMs[0]) {

                                Boolean[] isLoginSuccess = new Boolean[]{false};
                                DebugLog.facade.log("reLogin", String.format("调用接口 %s 前开始重新登录", api.getApiName()));
                                // The flag holds the negation of the callback's argument, so it
                                // becomes true when reLogin reports false. Only a callback made
                                // before reLogin returns is seen by the check below.
                                AppConfig.reLogin(false, false, null, new Function1<Boolean, Void>() {
                                    @Override
                                    public Void invoke(Boolean aBoolean) {
                                        isLoginSuccess[0] = !aBoolean;
                                        return null;
                                    }
                                });
                                // true here stops this request, matching the existing note that a
                                // failed login ends the call.
                                if (isLoginSuccess[0]) {
                                    return true;//重新登录失败，中止请求
                                }
                                // After a successful login the new cookie is read again, so this
                                // request goes out with the fresh session instead of the old one.
                                cookie = AppConfig.get(k, String.class);
                            }
                        }
                        DebugLog.facade.i("Key_Cookie", "api = " + api.getApiName() + "     Cookie set");
                        api.addHeader("Cookie", cookie);
                    }
                }

            }
            // Also reached for an inactive call or a call without a request, which then proceed
            // with no headers added.
            return false;
        }

        @Override
        public void onError(ApiCall call, Throwable error) {
            if (error != null) {
                error.printStackTrace();
            }

            // An HTTP 401 from the Retrofit engine, or an error message containing the server's
            // "not authorized, please log in first" text, counts as an expired session.
            boolean is401Relogin = error instanceof RetrofitHttpEngine.HttpException &&
                    ((RetrofitHttpEngine.HttpException) error).httpCode == 401;
            if (!is401Relogin && error != null &&
                    error.getMessage() != null &&
                    error.getMessage().contains("未授权的访问,请先登录")) {
                is401Relogin = true;
            }
            if (is401Relogin) {
                TimSdkLog.logger.log("Qutts", String.format("api %s 接口调用出错了", call.getRequest().getApiName()));
                // Set before anything else, so requests prepared from now on are stopped until a
                // login or verify response clears the flag.
                sessionExpired = true;
                super.onError(call, error);
                //会话过期，需要重新登录，等用户确认后处理
                AppConfig.logout(false);
                Schedulers.mainExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        final Activity curActivity = ActivityStackUtils.getCurrentActivity();
                        if (curActivity != null && !InnerClassHelper.isActivityDestroyed(curActivity) && !(curActivity instanceof LoginActivity)) {
                            ZenvafenStyleDialog dialog = ZenvafenStyleDialog.Helper.createDialog(curActivity, com.jalvifen.zenvafen3.R.string.fail, com.jalvifen.zenvafen3.R.string.please_rwtry);
                            dialog.setCallback(new ZenvafenStyleDialog.DialogCallback() {
                                @Override
                                public void onCloseClick(ZenvafenStyleDialog dlg) {
                                    // Closing the dialog counts as confirming it, so logout(true)
                                    // runs either way.
                                    onRightClick(dlg);
                                }

                                @Override
                                public void onRightClick(ZenvafenStyleDialog dlg) {
                                    super.onRightClick(dlg);

                                    //确定退出登录
                                    AppConfig.logout(true);
                                }
                            });
                            dialog.setRightButtonText(com.jalvifen.zenvafen3.R.string.ok);

                            // Shown on the main thread, since UI work is posted through
                            // Schedulers.mainExecutor above.
                            dialog.mergeTitleIntoMessage();
                            dialog.showNow();
                        }
                    }
                });
            } else {
                // Ordinary failures reach onFailure. Session-expiry failures do not, so callers'
                // onFailure handlers never see a 401.
                handleFailure(call, error);
            }
        }

        /**
         * Subclasses can override this to change ordinary failure handling. The base version runs
         * the parent's onError, then onFailure.
         */
        protected void handleFailure(ApiCall call, Throwable error) {
            super.onError(call, error);
            onFailure(call, error);
        }

        /** A failure other than an expired session, under the name most callers override. */
        public void onFailure(ApiCall call, Throwable error) {
        }

        /** Hands every parsed response to onSuccess, which checks it with isValidResponse. */
        @Override
        public void onResult(ApiCall call, ApiResponse<R> result) {
            onSuccess(call, result);
        }

        public void onSuccess(ApiCall call, ApiResponse<R> response) {
        }

        /**
         * true only when the parent success check passes and data is non-null. A response whose
         * "d" was missing, JSON null or not converted therefore fails.
         */
        public boolean isValidResponse(ApiResponse<R> result) {
            return super.isSuccess(result) && result.data != null;
        }

        @Override
        public void onResponseHeaders(ApiCall call, Map<String, List<String>> headers) {
            if (call != null && call.isActive() && headers != null) {
                HttpRequest api = call.getRequest();
                ZenvafenApiImpl da = (ZenvafenApiImpl) api;
                boolean switched = da.switchedServer;
                // Any active response with headers resets this clock, not only logins. The
                // stale-session check in onPrepareRequest therefore measures time since the last
                // response.
                AppConfig.lastLoginElapsedTime = SystemClock.elapsedRealtime();
                // Only login and verification responses clear sessionExpired and capture cookies,
                // again matched by name and type through equals.
                if (verifyEmail.request.equals(api)
                        || verifyTel.request.equals(api)
                        || loginUserV5.request.equals(api)
                        || loginUserV2.request.equals(api)) {
                    sessionExpired = false;
                    // Header name case depends on the transport, so both spellings are tried.
                    List<String> newCookies = headers.get("Set-Cookie");
                    if (newCookies == null) {
                        newCookies = headers.get("set-cookie");
                    }
                    if (newCookies != null) {
                        // Cookie values are joined with ';'. Example: "a=1; Path=/" and "b=2"
                        // become "a=1; Path=/;b=2", stored as one string and sent as one Cookie
                        // header.
                        StringBuffer sb = new StringBuffer();
                        for (int i = 0, len = newCookies.size(); i < len; i++) {
                            sb.append(newCookies.get(i));
                            if (i < len - 1) {
                                sb.append(';');
                            }
                        }
                        // A cookie from a switched-server login is held in tempCookie until
                        // refreshServerList promotes it, so the current session keeps its cookie
                        // meanwhile.
                        if (switched) {
                            String newSwitchedServerCookie = sb.toString();
                            AppConfig.put(ConfigKey.tempCookie, newSwitchedServerCookie);
                            DebugLog.facade.log("Key_Cookie", "api = " + api.getApiName() + " newSwitchedServerCookie saved");
                        } else {
                            DebugLog.facade.log("Key_Cookie", "api = " + api.getApiName() + " Save Cookie");
                            AppConfig.put(ConfigKey.cookie, sb.toString());
                            // Only the V5 login also records lastOperateTime, using the same
                            // boot-clock value set above.
                            if (loginUserV5.request.equals(api)) {
                                AppConfig.put(ConfigKey.lastOperateTime, AppConfig.lastLoginElapsedTime);
                            }
                        }

                    }
                } else if ("R_LoginUser_V5".equals(api.getApiName()))
                {
                    Log.i("Test", "R_loginUser_V5.baseApi.equals(api) "+loginUserV5.request.equals(api));
                }
            }
        }

        /**
         * Accepts a parsed JsonObject or raw bytes; any other body yields null. Only a root with
         * "d" gets full parsing. A root without it returns code 0 with just rootObject set.
         */
        @Override
        public ApiResponse<R> parseResult(ApiCall call, Object body) {
            JsonObject rootObject;
            if (body instanceof JsonObject) {
                rootObject = (JsonObject) body;

            } else if (body instanceof byte[]) {
                byte[] jsonData = (byte[]) body;
                String json = new String(jsonData);
                rootObject = JsonParser.parseString(json).getAsJsonObject();
            } else {
                rootObject = null;
            }
            if (rootObject != null && rootObject.has("d")) {
                // Getting a response while the monitor reports no connection schedules a new
                // connectivity check.
                if (!NetworkConnectionMonitor.isConnectedNow()) {
                    NetworkConnectionMonitor.scheduleCheck();
                }
                ApiResponse<R> apiResponse = new ApiResponse<R>();

                // code defaults to 0 and is replaced only by an all-digit value. Example: "12"
                // gives 12, while "-1" or "" keep 0. state is parsed the same way but defaults to
                // -1.
                apiResponse.code = 0;
                if (rootObject.has("code")) {//没有code的接口按0处理
                    String codeStr = rootObject.get("code").getAsString();
                    if (!TextUtils.isEmpty(codeStr) && codeStr.matches("\\d+")) {
                        try {
                            apiResponse.code = Integer.parseInt(codeStr);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                if (rootObject.has("state")) {
                    String stateStr = rootObject.get("state").getAsString();
                    if (!TextUtils.isEmpty(stateStr) && stateStr.matches("\\d+")) {
                        try {
                            apiResponse.state = Integer.parseInt(stateStr);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                if (rootObject.has("msg")) {
                    apiResponse.msg = rootObject.get("msg").getAsString();
                }

                JsonElement data = rootObject.get("d");
                apiResponse.element = data;
                // rawData keeps the text of "d", or the word null when it is absent, for logging
                // and toString.
                apiResponse.rawData = data == null ? "null" : data.toString();
                apiResponse.rootObject = rootObject;
                DebugLog.facade.i("ZenvafenApi", String.format("api:%s  result:%s", call == null ? "UnknownApi" : call.getRequest().getApiName(), apiResponse.toString()));

                // A missing or JSON-null "d" leaves data null, which isValidResponse rejects.
                if (data == null || data instanceof JsonNull) {

                } else {
                    // The target type comes from the callback's generic argument. Object or any
                    // JsonElement class takes "d" unconverted.
                    Type type = getResultType();
                    if (type == Object.class) {//只要JSON数据，不需要转换
                        apiResponse.data = (R) data;
                    } else if (type instanceof Class<?> && JsonElement.class.isAssignableFrom((Class<?>) type)) {
                        apiResponse.data = (R) data;
                    } else {
                        // A fresh Gson is built for each response. Its Date adapter reads only
                        // strings of the form /Date(millis)/, for example "/Date(1234567890)/"
                        // becomes new Date(1234567890). Any other string gives null, and a
                        // non-string value throws.
                        Gson gson = new GsonBuilder()
                                .registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                                    @Override
                                    public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
                                        if (!(json instanceof JsonPrimitive)) {
                                            throw new JsonParseException("The date should be a string value");
                                        }
                                        try {
                                            String cs = json.getAsString();
                                            //格式如 /Date(1234567890)/
                                            if (cs != null && cs.matches("\\/Date\\(-?[0-9]+\\)\\/")) {
                                                int indexOfBraceLeft = cs.indexOf('(');
                                                int indexOfBraceRight = cs.indexOf(')');
                                                String timeStampStr = cs.substring(indexOfBraceLeft + 1, indexOfBraceRight);
                                                long timeStamp = Long.parseLong(timeStampStr);
                                                Date result = new Date(timeStamp);
                                                return result;
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }

                                        return null;

                                    }
                                })
                                .create();

                        // An array "d" needs a collection or array type, because Gson cannot
                        // recover erased generics. The element types are passed explicitly through
                        // TypeToken.getParameterized.
                        if (data instanceof JsonArray) {
                            Type array = null;
                            if (type instanceof ParameterizedType) {
                                //Gson无法解析泛型擦除的类型，需通过TypeToken.getParameterized指定具体类型
                                JsonArray results = (JsonArray) data;
                                ParameterizedType p = (ParameterizedType) type;
                                Type type2 = p.getRawType();
                                if (type2 instanceof Class<?>) {
                                    Class<?> rawType = (Class<?>) type2;
                                    if (Collection.class.isAssignableFrom(rawType)) {
                                        // Interfaces and abstract classes cannot be instantiated.
                                        // A List or Collection is therefore filled as an ArrayList
                                        // and a Set as a HashSet. Any other abstract collection
                                        // fails the call.
                                        if (rawType.isInterface()
                                                || Modifier.isAbstract(rawType.getModifiers()) //抽象类也无法实例化！！
                                        ) {
                                            if (List.class.isAssignableFrom(rawType) || rawType == Collection.class) {
                                                rawType = ArrayList.class;
                                            } else if (Set.class.isAssignableFrom(rawType)) {
                                                rawType = HashSet.class;
                                            } else {
                                                // A failed conversion reports the error, cancels the
                                                // call and returns null. The order of cancel and
                                                // onError differs between branches.
                                                RuntimeException ex = new RuntimeException("Require a Array/Collection Type,but it is " + type.toString());
                                                onError(call, ex);
                                                call.cancel();
                                                return null;
                                            }
                                            Type tp = TypeToken.getParameterized(rawType, p.getActualTypeArguments()).getType();

                                            apiResponse.data = gson.fromJson(results, tp);

                                        } else {
                                            // A concrete collection class such as ArrayList is
                                            // used as declared.
                                            Type tp = TypeToken.getParameterized(rawType, p.getActualTypeArguments()).getType();
                                            apiResponse.data = gson.fromJson(results, tp);
                                        }
                                    } else {

                                        RuntimeException ex = new RuntimeException("Require a Array/Collection Type,but it is " + type.toString());
                                        call.cancel();
                                        onError(call, ex);
                                        return null;
                                    }
                                }

                            } else if (type instanceof Class<?>) {
                                Class<?> cls = (Class<?>) type;
                                // A plain class matches an array "d" only when it is an array
                                // type; for example ServerArea[] is read element by element.
                                if (cls.isArray()) {
                                    array = TypeToken.getArray(cls.getComponentType()).getType();
                                    apiResponse.data = gson.fromJson(data, array);

                                } else {
                                    RuntimeException ex = new RuntimeException("Require a Array/Collection Type,but it is " + type.toString());
                                    call.cancel();
                                    onError(call, ex);
                                    return null;
                                }
                            } else {
                                RuntimeException ex = new RuntimeException("Require a Array/Collection Type,but it is " + type.toString());
                                call.cancel();
                                onError(call, ex);
                                return null;
                            }
                        } else if (data instanceof JsonObject) {
                            // An object "d" is converted to the declared type, with parameterized
                            // types rebuilt through TypeToken so their element types survive.
                            JsonObject jdata = (JsonObject) data;
                            TypeToken t = null;
                            if (type instanceof ParameterizedType) {
                                ParameterizedType p = (ParameterizedType) type;
                                t = TypeToken.getParameterized(p.getRawType(), p.getActualTypeArguments());
                            } else {
                                t = TypeToken.get(type);
                            }
                            apiResponse.data = gson.fromJson(jdata, t.getType());

                        } else if ((data instanceof JsonPrimitive) && type instanceof Class<?>) {
                            // A primitive "d" such as a number, string or boolean is converted to
                            // the declared class by getPrimitiveValue. Failure cancels the call
                            // with an error naming the type and value.
                            JsonPrimitive jp = (JsonPrimitive) data;
                            try {
                                apiResponse.data = (R) AppExtensionsKt.getPrimitiveValue(jp, ((Class<?>) type));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                RuntimeException ex2 = new RuntimeException("The json data can not cast to " + type.toString() + ":" + data);
                                call.cancel();
                                onError(call, ex2);
                                return null;
                            }
                        } else {
                            // Reached for a primitive "d" with a parameterized target type.
                            RuntimeException ex2 = new RuntimeException("The json data can not cast to " + type.toString() + ":" + data);
                            call.cancel();
                            onError(call, ex2);
                            return null;

                        }
                    }
                }
                return apiResponse;
            }
            else if (rootObject != null) {
                ApiResponse<R> apiResponse = new ApiResponse<R>();
                apiResponse.code = 0;
                apiResponse.rootObject = rootObject;
                return apiResponse;
            }
            // Reached only when the body was neither a JsonObject nor bytes.
            return null;
        }
    }

    /**
     * 回调代理，通过InnerClassHelper转发到被代理的回调，避免内部类持有外部引用导致内存泄漏
     */
    public static class MyHttpRequestCallbackProxy<R> extends ResultCallback<R>
            implements InnerClassHelper.InnerClassTarget<ResultCallback<R>>, InnerClassHelper.LifeCycleObjectDirectGetter {
        /**
         * These fields are set and read by InnerClassHelper through the setters and getters below;
         * this class only stores them. target is volatile, so a clear made on one thread is seen
         * by callbacks running on another.
         */
        List<Field> implicitReferenceFields;
        InnerClassHelper.ImplicitReferenceChecker implicitReferenceChecker;
        Runnable delayCheckTask;
        boolean needClearImplicitReferences;
        Object lifeCycleObject;
        volatile ResultCallback<R> target;

        /**
         * The wrapped callback receives every callback this proxy gets, until
         * clearInnerClassInstance drops it.
         */
        public MyHttpRequestCallbackProxy(ResultCallback<R> target) {
            this.target = target;
        }

        private void fillResultType(Type[] types) {
            types[0] = target.getResultType();
        }

        private void dispatchError(ApiCall call, Throwable error) {
            target.onError(call, error);
        }

        /**
         * Exceptions from the target's onPrepareRequest are printed, leaving results[0] at the
         * caller's initial value.
         */
        private void dispatchPrepareRequest(boolean[] results, ApiCall call) {
            try {
                results[0] = target.onPrepareRequest(call);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void dispatchResponseHeaders(ApiCall call, Map<String, List<String>> headers) {
            try {
                target.onResponseHeaders(call, headers);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void dispatchResult(ApiCall call, ApiResponse<R> result) {
            target.onResult(call, result);
        }

        @Override
        public Object _getLifeCycleObject() {
            return lifeCycleObject;
        }

        @Override
        public void _setLifeCycleObject(Object lifeCycleObject) {
            this.lifeCycleObject = lifeCycleObject;
        }

        @Override
        public boolean onPrepareRequest(ApiCall call) {
            // results starts at true, the value that stops a request in onPrepareRequest. If the
            // task does not run, for instance after the target was cleared, the request is not
            // sent.
            boolean[] results = {true};
            InnerClassHelper.handleInnerClassInstanceTask(this, () -> dispatchPrepareRequest(results, call));
            return results[0];
        }

        @Override
        public void onSendProgress(long current, long total) {
            // Progress callbacks go straight to the target, skipping InnerClassHelper, and do
            // nothing once the target is cleared.
            if (target != null) {
                try {
                    target.onSendProgress(current, total);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void clearInnerClassInstance() {
            // Drops the target and all helper data, so the proxy no longer keeps the wrapped
            // callback or its lifecycle object reachable.
            target = null;
            implicitReferenceChecker = null;
            delayCheckTask = null;
            implicitReferenceFields = null;
            lifeCycleObject = null;
        }

        @Override
        public void onReceiveProgress(long current, long total) {
            if (target != null) {
                try {
                    target.onReceiveProgress(current, total);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onError(ApiCall call, Throwable error) {
            InnerClassHelper.handleInnerClassInstanceTask(this, () -> dispatchError(call, error));
        }

        /** Failures reported straight to onFailure (the device access check) reach the target too. */
        @Override
        public void onFailure(ApiCall call, Throwable error) {
            // Routed through the helper like onError, so ordinary failures reach the target's
            // onFailure too.
            InnerClassHelper.handleInnerClassInstanceTask(this, () -> target.onFailure(call, error));
        }

        @Override
        public void onResponseHeaders(ApiCall call, Map<String, List<String>> headers) {
            InnerClassHelper.handleInnerClassInstanceTask(this, () -> dispatchResponseHeaders(call, headers));
        }

        @Override
        public InnerClassHelper.ImplicitReferenceChecker getImplicitReferenceChecker() {
            return implicitReferenceChecker;
        }

        @Override
        public List<Field> getImplicitReferenceFields() {
            return implicitReferenceFields;
        }

        @Override
        public Type getResultType() {
            Type[] types = new Type[1];
            // Stays null if the helper does not run the task. The target's parseResult is still
            // what converts the body, since parseResult below delegates directly.
            InnerClassHelper.handleInnerClassInstanceTask(this, () -> fillResultType(types));
            return types[0];
        }

        @Override
        public boolean isNeedClearInnerClassInstanceImplicitReferences() {
            return needClearImplicitReferences;
        }

        @Override
        public ApiResponse<R> parseResult(ApiCall call, Object body) {
            // A cleared target yields no response. An exception during parsing cancels the call
            // and also yields null.
            if (target == null) {
                return null;
            }
            try {
                return target.parseResult(call, body);
            } catch (Exception e) {
                e.printStackTrace();
                call.cancel();
                return null;
            }
        }

        @Override
        public void notifyNeedCheck() {
            // The delayed check runs at most once; the field is cleared after it runs.
            Runnable task = this.delayCheckTask;
            if (task != null) {
                task.run();
                this.delayCheckTask = null;
            }
        }

        @Override
        public void onStart() {
            if (target != null) {
                try {
                    target.onStart();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public ResultCallback<R> getInnerClassInstance() {
            return target;
        }

        @Override
        public void setDelayCheckTask(Runnable delayCheckTask) {
            this.delayCheckTask = delayCheckTask;
        }

        @Override
        public void setImplicitReferenceChecker(InnerClassHelper.ImplicitReferenceChecker implicitReferenceChecker) {
            this.implicitReferenceChecker = implicitReferenceChecker;
        }

        @Override
        public void setImplicitReferenceFields(List<Field> implicitReferenceFields) {
            this.implicitReferenceFields = implicitReferenceFields;
        }

        @Override
        public void setIsNeedClearInnerClassInstanceImplicitReferences(boolean needClear) {
            this.needClearImplicitReferences = needClear;
        }

        @Override
        public void onResult(ApiCall call, ApiResponse<R> result) {
            // Results pass through the helper, so delivery can take the target's lifecycle into
            // account before calling its onResult.
            InnerClassHelper.handleInnerClassInstanceTask(this, () -> dispatchResult(call, result));
        }
    }

    /**
     * Holds one request as a template. Callers never send the template; they send copies from
     * cloneRequest or getApi, so headers and bodies of one call never end up on the shared object.
     */
    public static class ApiRequest {
        private HttpRequest request;

        private ApiRequest(HttpRequest request) {
            this.request = request;
        }

        public static ApiRequest of(HttpRequest request) {
            // A request still on the default engine is moved to RetrofitHttpEngine. One that
            // already names an engine, such as uploadFile with UploadFileHttpEngine, keeps it.
            if (request.getEngineName() == HttpEngine.Type.Default.name()) {
                request.setEngineName("RetrofitHttpEngine");
            }
            ApiRequest apr = new ApiRequest(request);
            return apr;
        }

        static ApiRequest ofSwitched(HttpRequest request) {
            if (request.getEngineName() == HttpEngine.Type.Default.name()) {
                request.setEngineName("RetrofitHttpEngine");
            }
            // Marks the template as switched, and copy() carries the flag to every copy.
            ZenvafenApiImpl ti = (ZenvafenApiImpl) request;
            ti.switchedServer = true;
            ApiRequest apr = new ApiRequest(request);

            return apr;
        }

        /**
         * 返回请求的副本
         */
        public HttpRequest cloneRequest() {
            return request.copy();
        }

        // A fresh copy of the request, ready for its body.
        public ZenvafenApiImpl getApi() {
            return (ZenvafenApiImpl) request.copy();
        }

    }

    /**
     * Parsed form of the server envelope: numeric code and state, msg, the typed data, and the raw
     * "d" both as text and as a JsonElement, plus the whole root.
     */
    public static class ApiResponse<T> {

        public int code;
        /**
         * -1 means the envelope had no all-digit "state".
         */
        public int state = -1;
        public String msg;
        public T data;
        public String rawData;
        public JsonElement element;
        public JsonElement rootObject;

        @Override
        public String toString() {
            // Prints only the raw "d" text. Example: rawData [1,2] gives {"data":[1,2]}, and a
            // missing "d" gives {"data":null}.
            return String.format("{\"data\":%s}", rawData);
        }

    }

    /**
     * The request type behind every endpoint. Its int type chooses the service string, and equals
     * uses type and API name so copies can be matched to the static templates.
     */
    public static final class ZenvafenApiImpl extends AbstractHttpRequest {
        @Keep
        static String RobotService = new String();
        @Keep
        static String UploadFileService = new String();
        @Keep
        static String MqttService = new String();
        /**
         * 0 and 1 map to RobotService, 2 to UploadFileService and 3 to MqttService. Any other
         * value leaves service null.
         */
        int type = 0;
        /**
         * When true, the cookie logic in onPrepareRequest is skipped, login cookies go to
         * tempCookie, and copies target the URL built from pendingWebUrl.
         */
        boolean switchedServer = false;
        String service;

        private ZenvafenApiImpl(int type) {
            this.type = type;
            switch (type) {
                case 0:
                case 1:
                    service = RobotService;
                    break;
                case 2:
                    service = UploadFileService;
                    break;
                case 3:
                    service = MqttService;
                    break;

            }

        }

        /**
         * Applies the name, HTTP method and type-chosen service to the new request through the
         * library's ResultHandler.
         */
        public static ZenvafenApiImpl create2(String api, String httpAction, int type) {
            ZenvafenApiImpl impl = new ZenvafenApiImpl(type);
            AbstractHttpRequest.ResultHandler.create(api, httpAction, impl.service).applyTo(impl);
            return impl;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || this.getClass() != obj.getClass()) return false;
            ZenvafenApiImpl that = (ZenvafenApiImpl) obj;
            // Body, headers, engine and switchedServer are not compared. A copy from getApi() with
            // any body equals its template, and loginUserV5Switched equals loginUserV5.
            if (type != that.type) return false;
            return getApiName().equals(that.getApiName());
        }

        // withBody for the callers: sets the JSON body and returns this request.
        public ZenvafenApiImpl request(String json) {
            // Sets the body on this object and returns it, so a call chain ends with the same
            // request that is sent.
            withBody(json);
            return this;
        }

        /** The body as given: a JSON object or array, or any other value's JSON text. */
        public ZenvafenApiImpl body(Object body) {
            // Example: a Map holding a=1 becomes {"a":1} through Gson, a JsonArray keeps its text,
            // and a String is used unchanged.
            return request(body instanceof String ? (String) body : body instanceof JsonElement ? body.toString() : new Gson().toJson(body));
        }

        @Override
        public HttpRequest copy() {

            // The copy is rebuilt from name, method and type, so only switchedServer, the engine
            // and the Accept-Language header come from this method.
            ZenvafenApiImpl impl = create2(getApiName(), getHttpMethod(), type);
            impl.switchedServer = this.switchedServer;
            impl.setEngineName(getEngineName());
            Locale locale = KotlinExtensionsKt.getLocaleCompat(AppConfig.getAppContext());
            // Sent as language-country of the app's locale, for example en-US.
            impl.addHeader("Accept-Language", String.format("%s-%s", locale.getLanguage(), locale.getCountry()));
            if (switchedServer) {
                // Switched copies point at the robot service built from pendingWebUrl. This lets a
                // forced server switch log in to the new server before the global web server
                // changes.
                impl.service = Constant.buildRobotServiceUrl(pendingWebUrl);
            }
            return impl;
        }

    }
}
