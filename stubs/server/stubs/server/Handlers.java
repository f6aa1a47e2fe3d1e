/*
 * The API calls of the stand-in server, one method a call family, each reading and changing
 * ServerState. Parameter names are those the app's callers send (see ZenvafenApi and the call
 * sites of each name); the replies take the shapes and the result texts the callers check.
 * Setters that act on a watch forward the command over MQTT (ServerLink) and answer
 * COMMAND_SUBMITTED while the watch is online.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import stubs.server.ApiServer.Call;
import stubs.server.ApiServer.Reply;

import static stubs.server.ApiServer.COMMAND_SUBMITTED;
import static stubs.server.ApiServer.DEVICE_OFFLINE;
import static stubs.server.ApiServer.MODIFIED;

/**
 * Routes each API call by name through handle() to one private method per call family, and gives
 * null for a name it does not know; the methods read and change ServerState and return result
 * codes as strings or JSON. Most watch calls first require mayAccess, an enabled binding of the
 * session's user to the serial. Setters built on command() answer DEVICE_OFFLINE unless the watch
 * is in onlineWatches, send a copy of the parameters with the caller's LoginName through
 * ServerLink, and change ServerState only after COMMAND_SUBMITTED. A bind to a watch that can
 * confirm waits in pendingBinds until onWatchConfirmedBinding.
 */
final class Handlers {
    /**
     * Calls that need no logged-in session: those ZenvafenApi.ResultCallback.onPrepareRequest
     * sends without the cookie, and registration and password reset, which run in the session a
     * verification-code call opened.
     */
    static final Set<String> OPEN = new HashSet<>(Arrays.asList(
            "R_registerUser_V1", "R_loginUser_V2", "R_loginUser_V5", "R_VailEmail_V2", "R_VailTel_V1",
            "R_FindPwdByLoginName_V2", "R_FindPwdByLoginName_Tel_V3", "R_FindPwdByLoginName_Email_V3",
            "R_UserIsExists", "Search_PrivacyPolicy_V3", "Is_Email_24Hour",
            "R_ParentConsent_13YearOld_Email", "R_ParentConsent_13YearOld_Valid",
            "R_ParentConsent_CollectInfo_Email", "R_ParentConsent_CollectInfo_Valid", "R_IsForcedUpdate"));

    private final ServerState s;
    private final ServerLink link;

    Handlers(ServerState s, ServerLink link) {
        this.s = s;
        this.link = link;
    }

    Reply handle(Call c) {
        switch (c.api) {
            // accounts
            case "R_VailEmail_V2": return sendEmailCode(c);
            case "R_VailTel_V1": return sendTelCode(c);
            case "Is_Email_24Hour": return emailWithin24Hours(c);
            case "R_registerUser_V1": return register(c);
            case "R_loginUser_V2":
            case "R_loginUser_V5": return login(c);
            case "R_UserIsExists": return Reply.ok(new JsonPrimitive(s.users.containsKey(c.str("LoginName", "_id"))));
            case "R_FindPwdByLoginName_V2":
            case "R_FindPwdByLoginName_Email_V3": return resetPassword(c, c.str("email", "Email"), c.str("RG_Code", "Code"));
            case "R_FindPwdByLoginName_Tel_V3": return resetPassword(c, c.str("_id"), c.str("telCode", "Tel_Code"));
            case "UpdatePassword": return changePassword(c);
            case "GetUserInfo": return userInfo(c);
            case "UpdateUserInfo_V2":
            case "UpdateUserInfo_V3": return updateUserInfo(c);
            case "Remove_User": return removeUser(c);
            case "R_ParentConsent_13YearOld_Email":
            case "R_ParentConsent_CollectInfo_Email": return parentConsentEmail(c);
            case "R_ParentConsent_13YearOld_Valid": return parentConsentValid(c, "EmailCode_13YearOld");
            case "R_ParentConsent_CollectInfo_Valid": return parentConsentValid(c, "EmailCode_CollectInfo");
            case "Save_YunIM_Userid": return saveYunImUserId(c);
            case "Get_YunIm_Group_Member_Info": return yunImMembers(c);
            // watches and bindings
            case "R_BindDevice_V3":
            case "R_BindDevice_V4": return bind(c);
            case "R_UnBindDevice_V1": return unbind(c);
            case "R_UpdateBindDeviceEnable_V1":
            case "R_UpdateBindDeviceEnable_V2":
            case "R_UpdateBindDeviceEnable_V3": return updateBinding(c);
            case "R_GetBindDevicesByLoginName_V3": return bindingsOfUser(c);
            case "R_GetBindUsersBySerialnumber_V1": return usersOfWatch(c);
            case "GetDeviceDetial": return deviceDetail(c);
            case "UpdateDeviceName": return renameDevice(c);
            case "GetDeviceTosVersion": return deviceField(c, "TosVersion");
            case "SHX520GetIMEIBySN": return deviceField(c, "IMEI");
            case "Exchange_SN": return exchangeSerial(c);
            // settings the watch applies
            case "SHX520SetWorkMode": return setConfig(c, "WorkMode", c.get("Mode"));
            case "Set_FaceTimeOptions": return setFaceTime(c);
            case "SHXSetDeviceTouchPassword": return setConfig(c, "TouchPassword", c.get("TouchPassword"));
            case "SHXSetDeviceTouchPasswordUnLock": return command(c);
            case "SHXSetDeviceTouchLock": return setTouchLock(c);
            case "SHXSetDeviceLock": return setConfig(c, "IsDeviceLock", c.get("IsDeviceLock"));
            case "SHXSetDeviceCalculatorState": return setConfig(c, "CalculatorState", firstOf(c, "CalculatorState", "State", "IsEnable"));
            case "SHX520FireWallSetting": return setConfig(c, "Fanghuoqiang", firstOf(c, "Fanghuoqiang", "IsEnable", "State"));
            case "Set_UI_options": return setConfig(c, "IsShowPoweroffButton", firstOf(c, "IsShowPoweroffButton", "IsEnable"));
            case "SHX520_Set_Music_Config": return setDeviceObject(c, "Music_Config", c.get("music_Config"));
            case "SHX520_Set_Pedometer_Config": return setDeviceObject(c, "Pedometer_Config", firstOf(c, "Pedometer_Config", "pedometer_Config", "p_Config", "Config"));
            case "SHX520RemotePowerSet":
            case "SHX520SetListenNo":
            case "SHX520_Request_PedometerStatus": return command(c);
            case "SHX520SigleAddressQuery": return locate(c);
            case "SHX520Factory":
            case "SHX520Factory_V2": return factoryReset(c);
            case "Get_Device_function_Switch": return functionSwitches(c);
            case "Set_Device_function_Switch": return setFunctionSwitches(c);
            case "SHX_Get_Device_CommandData": return commandData(c);
            case "SHX_Set_Device_CommandData":
            case "SHX_Set_Device_CommandData_V2": return setCommandData(c);
            case "SHX520_Send_Device_Command_V2": return sendCommand(c);
            case "SHX520GetPhoneBook_V2":
            case "SHX520GetPhoneBook_V3": return phoneBook(c);
            case "SHX520SetPhoneBook_V2": return setPhoneBook(c);
            // histories
            case "Search_Device_SMS_history": return page(c, s.sms);
            case "Clear_Device_SMS_history": return clear(c, s.sms);
            case "Batch_Remove_Device_SMS_history": return removeIds(c, s.sms);
            case "Batch_SetRead_Device_SMS": return markSmsRead(c);
            case "Search_Device_TelCall_history": return page(c, s.calls);
            case "Clear_Device_TelCall_history": return clear(c, s.calls);
            case "Batch_Remove_TelCall_history": return removeIds(c, s.calls);
            case "Search_Device_PedometerDay": return inRange(c, s.pedometerDays);
            case "Search_Device_Pedometer_Detail": return inRange(c, s.pedometerDetails);
            case "GetDeviceTraceDataStr_V2": return trace(c);
            case "GetWatchBackupSnapshots":
            case "Get_Android_Device_Snapshot_Req": return backups(c);
            case "CopyAppData": return copyAppData(c);
            // policies, ads, updates
            case "Search_PrivacyPolicy_V3": return Reply.ok(policies(null));
            case "Search_not_agree_PrivacyPolicy_V1": return Reply.ok(policies(c.str("LoginName")));
            case "Agree_PrivacyPolicy": return agreePolicy(c);
            case "Get_APP_Advertisement_V3": return ads(c);
            case "Post_APP_Advertisement_Report_V1": return adsReport(c);
            case "R_IsForcedUpdate": return Reply.ok(new JsonPrimitive(c.versionCode < s.minVersionCode));
            default: return null;
        }
    }

    // ------------------------------------------------------------------ accounts

    private JsonObject userByEmail(String email) {
        for (JsonObject u : s.users.values()) {
            if (email.equalsIgnoreCase(str(u, "Email")) || email.equalsIgnoreCase(str(u, "LoginName"))) return u;
        }
        return null;
    }

    /** Sends a code to an e-mail address: "0" sent; "3" no such user when asked to check. */
    private Reply sendEmailCode(Call c) {
        String email = c.str("Email");
        if (email.isEmpty() || !email.contains("@")) return Reply.ok("2");
        if (c.bool("IsVerifyUserExists", false) && userByEmail(email) == null) return Reply.ok("3");
        s.newCode(email);
        return withSession(Reply.ok("0"), null);
    }

    private Reply sendTelCode(Call c) {
        String tel = c.str("Tel");
        if (tel.isEmpty()) return Reply.ok("2");
        String target = c.str("CountryCode") + tel;
        if (c.bool("IsVerifyUserExists", false) && !s.users.containsKey(target)) return Reply.ok("3");
        s.newCode(target);
        return withSession(Reply.ok("0"), null);
    }

    private Reply emailWithin24Hours(Call c) {
        Long sent = s.codeTimes.get(c.str("Email"));
        return Reply.ok(new JsonPrimitive(sent != null && System.currentTimeMillis() - sent < 86_400_000L));
    }

    private Reply withSession(Reply r, String loginName) {
        String token = s.newToken();
        s.sessions.put(token, loginName == null ? "" : loginName);
        r.cookie = token;
        return r;
    }

    /**
     * Registration: "0" done; "2" no password; "4" wrong code; "6" the login name, e-mail or
     * phone number is taken.
     */
    private Reply register(Call c) {
        JsonObject p = c.get("P") != null && c.get("P").isJsonObject() ? c.get("P").getAsJsonObject() : c.params;
        Call pc = new Call(c.api, p, c.cookie, null);
        String loginName = pc.str("_id", "LoginName");
        String pwd = pc.str("Pwd", "PassWord");
        String email = pc.str("Email");
        String tel = pc.str("TelMo");
        String country = pc.str("CountryCode");
        if (loginName.isEmpty()) loginName = email.isEmpty() ? country + tel : email;
        if (pwd.isEmpty()) return Reply.ok("2");
        if (s.users.containsKey(loginName) || (!email.isEmpty() && userByEmail(email) != null)) return Reply.ok("6");
        String emailCode = pc.str("Email_Code");
        String telCode = pc.str("Tel_Code");
        boolean codeOk = !emailCode.isEmpty() ? emailCode.equals(s.codes.get(email))
                : !telCode.isEmpty() && telCode.equals(s.codes.get(country + tel));
        if (!codeOk) return Reply.ok("4");
        JsonObject user = new JsonObject();
        user.addProperty("LoginName", loginName);
        user.addProperty("Password", pwd);
        user.addProperty("Username", pc.str("NickName"));
        user.addProperty("Birthday", pc.str("Birthday"));
        user.addProperty("Sex", pc.str("Sex"));
        user.addProperty("Phone", tel);
        user.addProperty("Address", pc.str("Address"));
        user.addProperty("Email", email);
        user.addProperty("CountryCode", country.isEmpty() ? 0 : Integer.parseInt(country.replaceAll("\\D", "0")));
        String image = pc.str("UserImage_base64");
        String imageId = "";
        if (!image.isEmpty()) {
            try {
                imageId = s.storeFile(Base64.getMimeDecoder().decode(image));
            } catch (IllegalArgumentException ignored) {
                // no picture kept
            }
        }
        user.addProperty("User_img", imageId);
        user.addProperty("User_img_url", imageId);
        s.users.put(loginName, user);
        s.codes.remove(email);
        s.codes.remove(country + tel);
        return Reply.ok("0");
    }

    /** Login result states: 0 ok, 2 server refused the app, 3 wrong account or password, 4 update needed. */
    private Reply login(Call c) {
        JsonObject result = new JsonObject();
        String loginName = c.str("LoginName");
        JsonObject user = s.users.get(loginName);
        if (user == null) user = userByEmail(loginName);
        Reply reply;
        if (c.versionCode < s.minVersionCode) {
            result.addProperty("stateCode", 4);
            result.addProperty("msg", "A newer version of the app is required.");
            reply = Reply.ok(result);
        } else if (!ServerSettings.ROOT_KEY.equals(c.str("Key"))) {
            result.addProperty("stateCode", 2);
            result.addProperty("msg", "");
            reply = Reply.ok(result);
        } else if (user == null || !str(user, "Password").equals(c.str("PassWord"))) {
            result.addProperty("stateCode", 3);
            result.addProperty("msg", "");
            reply = Reply.ok(result);
        } else {
            String name = str(user, "LoginName");
            String token = s.gpsTokens.computeIfAbsent(name, k -> s.newToken());
            user.addProperty("lastLoginedTime", System.currentTimeMillis());
            result.addProperty("stateCode", 0);
            result.addProperty("msg", "");
            result.add("user", s.userView(user));
            result.addProperty("GPS_OauthId", token);
            return withSession(Reply.ok(result), name);
        }
        return reply;
    }

    /** Reset by code: "0" done; "3" no such user; "4" wrong code. */
    private Reply resetPassword(Call c, String codeTarget, String code) {
        String account = c.str("_id");
        JsonObject user = s.users.get(account);
        if (user == null) user = userByEmail(c.str("email", "_id"));
        if (user == null) return Reply.ok("3");
        String expected = s.codes.get(codeTarget);
        if (expected == null) expected = s.codes.get(account);
        if (code.isEmpty() || !code.equals(expected)) return Reply.ok("4");
        String pwd = c.str("newpassword");
        if (pwd.isEmpty()) return Reply.ok("2");
        user.addProperty("Password", pwd);
        s.codes.remove(codeTarget);
        s.codes.remove(account);
        dropSessions(str(user, "LoginName"));
        return withSession(Reply.ok("0"), null);
    }

    private Reply changePassword(Call c) {
        JsonObject user = s.users.get(c.session);
        if (user == null || !c.session.equalsIgnoreCase(c.str("LoginName"))) return Reply.ok("用户不存在");
        if (!str(user, "Password").equals(c.str("old_pwd"))) return Reply.ok("原密码错误");
        String pwd = c.str("new_pwd");
        if (pwd.isEmpty()) return Reply.ok("新密码不能为空");
        user.addProperty("Password", pwd);
        return Reply.ok(MODIFIED);
    }

    private Reply userInfo(Call c) {
        String name = c.str("LoginName");
        JsonObject user = s.users.get(name.isEmpty() ? c.session : name);
        return Reply.ok(user == null ? null : s.userView(user));
    }

    private Reply updateUserInfo(Call c) {
        JsonObject user = s.users.get(c.session);
        if (user == null) return Reply.ok("用户不存在");
        JsonObject p = c.get("P") != null && c.get("P").isJsonObject() ? c.get("P").getAsJsonObject() : c.params;
        for (String key : new String[]{"Username", "Birthday", "Sex", "Phone", "Address", "Email", "User_img", "User_img_url", "CountryCode"}) {
            JsonElement v = Call.get(p, key);
            if (v != null && !v.isJsonNull()) user.add(key, v);
        }
        JsonElement nick = Call.get(p, "NickName");
        if (nick != null && !nick.isJsonNull()) user.add("Username", nick);
        return Reply.ok(MODIFIED);
    }

    /** Deletes the account and its bindings after checking the password; code 403 when it is wrong. */
    private Reply removeUser(Call c) {
        String name = c.str("LoginName");
        JsonObject user = s.users.get(name);
        if (user == null || !name.equalsIgnoreCase(c.session)) return Reply.error(404, "no such user");
        if (!str(user, "Password").equals(c.str("pwd"))) return Reply.error(403, "wrong password");
        for (Iterator<JsonObject> it = s.bindings.iterator(); it.hasNext(); ) {
            JsonObject b = it.next();
            if (name.equalsIgnoreCase(str(b, "LoginName"))) {
                it.remove();
                link.pushBindChange(b, name, "remove");
            }
        }
        s.users.remove(name);
        s.gpsTokens.remove(name);
        dropSessions(name);
        return Reply.ok(new JsonPrimitive(0));
    }

    private void dropSessions(String name) {
        s.sessions.values().removeIf(name::equalsIgnoreCase);
    }

    private Reply parentConsentEmail(Call c) {
        String email = c.str("Email");
        if (!email.contains("@")) return Reply.ok("2").withState(2);
        s.newCode("consent:" + email);
        return Reply.ok("0").withState(0);
    }

    /** State 0 when the code the parent received matches, 8 when it does not. */
    private Reply parentConsentValid(Call c, String codeKey) {
        String email = c.str("Email");
        String expected = s.codes.get("consent:" + email);
        if (expected == null || !expected.equals(c.str(codeKey))) return Reply.ok("8").withState(8);
        s.codes.remove("consent:" + email);
        JsonObject user = s.users.get(c.str("LoginName"));
        if (user != null) user.addProperty("ParentConsentEmail", email);
        // the consent to collect a child's data holds for that watch (TTID)
        if (user != null && !c.str("TTID").isEmpty()) user.addProperty("ParentConsent_" + c.str("TTID"), email);
        return Reply.ok("0").withState(0);
    }

    private Reply saveYunImUserId(Call c) {
        JsonObject user = s.users.get(c.session);
        if (user != null) user.addProperty("YIM_Id", c.str("YunIM_Userid", "YIM_Id", "Userid"));
        return Reply.ok("0");
    }

    /**
     * Users of this server known to the old IM by their ids (req.items[]._id). The old IM named an
     * account "M" and the first 30 upper-case hex digits of its name's MD5, unless one was saved.
     */
    private Reply yunImMembers(Call c) {
        Set<String> wanted = new HashSet<>();
        JsonElement req = c.get("req");
        JsonElement ids = req != null && req.isJsonObject() ? req.getAsJsonObject().get("items") : null;
        if (ids != null && ids.isJsonArray()) for (JsonElement e : ids.getAsJsonArray()) wanted.add(str(e.getAsJsonObject(), "_id"));
        JsonArray items = new JsonArray();
        for (JsonObject u : s.users.values()) {
            StringBuilder hex = new StringBuilder();
            for (byte b : ApiServer.md5(str(u, "LoginName").getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02X", b));
            String yimId = u.has("YIM_Id") ? str(u, "YIM_Id") : "M" + hex.substring(0, 30);
            if (wanted.contains(yimId)) {
                JsonObject o = new JsonObject();
                o.addProperty("_id", str(u, "LoginName"));
                o.addProperty("YIM_Id", yimId);
                o.addProperty("Username", str(u, "Username"));
                items.add(o);
            }
        }
        JsonObject data = new JsonObject();
        data.add("items", items);
        return Reply.ok(data);
    }

    // ------------------------------------------------------------------ bindings

    /**
     * Bind by serial. StateCode (VerifyOnWatchActivity reads them): 0 unknown watch; 2 watch
     * offline; 5 the watch has another administrator (BindResult names him, the request waits for
     * his approval); 6 bound as administrator (firmware before TOS 4.4.4, no confirmation);
     * 7 already bound by this user; 8 waiting for the child to confirm on the watch.
     * DeviceTypeId/DeviceTypeID and WatchOs describe the watch.
     */
    private Reply bind(Call c) {
        String serial = c.serial();
        String loginName = c.str("LoginName");
        if (loginName.isEmpty()) loginName = c.session;
        JsonObject result = new JsonObject();
        JsonObject dev = s.devices.get(serial);
        if (dev == null || !s.users.containsKey(loginName)) {
            result.addProperty("StateCode", 0);
            result.addProperty("Msg", dev == null ? "No watch with this serial number is known." : "No such account.");
            return Reply.ok(result);
        }
        int type = dev.get("DeviceTypeID").getAsInt();
        result.addProperty("DeviceTypeId", type);
        result.addProperty("DeviceTypeID", type);
        result.addProperty("WatchOs", dev.getAsJsonObject("SHX520Device_Config").get("TosVersion").getAsString());
        JsonObject main = s.mainBinding(serial);
        JsonObject mine = s.binding(serial, loginName);
        if (mine != null && mine.get("IsEnable").getAsBoolean()) {
            result.addProperty("StateCode", 7);
        } else if (childUnder13(serial) && !s.users.get(loginName).has("ParentConsent_" + serial)) {
            // the watch's child profile says under 13: an adult agrees first (TTID:account)
            result.addProperty("StateCode", 0);
            result.addProperty("ParentChildInfo", serial + ":" + loginName);
        } else if (main != null) {
            if (mine == null) {
                JsonObject b = s.addBinding(serial, loginName, false, false);
                String relation = c.str("Name", "Relationship");
                if (!relation.isEmpty()) b.addProperty("Name", relation);
                link.pushBindChange(b, loginName, "apply");
            }
            result.addProperty("StateCode", 5);
            result.addProperty("BindResult", serial + "," + str(main, "LoginName"));
        } else if (s.onlineWatches.contains(serial) && !canConfirmOnWatch(result.get("WatchOs").getAsString())) {
            // older firmware cannot ask the child: the first user becomes the administrator
            JsonObject b = mine != null ? mine : s.addBinding(serial, loginName, true, true);
            b.addProperty("IsMain", true);
            b.addProperty("IsEnable", true);
            link.pushBindChange(b, loginName, "insert");
            result.addProperty("StateCode", 6);
        } else if (s.onlineWatches.contains(serial)) {
            s.pendingBinds.put(serial, loginName);
            link.askWatchToConfirmBinding(serial, loginName);
            result.addProperty("StateCode", 8);
        } else {
            result.addProperty("StateCode", 2);
            result.addProperty("Msg", "The watch is not online.");
        }
        return Reply.ok(result);
    }

    /** The child profile the app keeps for the watch (command data ZENVAFEN3) gives a birthday under 13 years ago. */
    private boolean childUnder13(String serial) {
        String profile = s.commandData.getOrDefault(serial, java.util.Map.of()).getOrDefault("ZENVAFEN3", "");
        String birthday = profile.isEmpty() ? "" : str(ServerLink.json(profile), "birthday");
        return birthday.matches("[1-9][0-9]+")
                && Long.parseLong(birthday) * 1000 > java.time.ZonedDateTime.now().minusYears(13).toInstant().toEpochMilli();
    }

    /** Firmware from TOS 4.4.4 on asks the child to confirm a binding on the watch. */
    static boolean canConfirmOnWatch(String tos) {
        String[] parts = tos.replaceAll("[^0-9.]", "").split("\\.");
        int[] need = {4, 4, 4};
        for (int i = 0; i < need.length; i++) {
            int v = i < parts.length && !parts[i].isEmpty() ? Integer.parseInt(parts[i]) : 0;
            if (v != need[i]) return v > need[i];
        }
        return true;
    }

    /** Called by ServerLink when the watch answers a bind request. */
    void onWatchConfirmedBinding(String serial, String loginName, boolean agreed) {
        String pending = s.pendingBinds.remove(serial);
        if (pending == null || !pending.equalsIgnoreCase(loginName)) return;
        JsonObject b = s.binding(serial, loginName);
        if (agreed && s.mainBinding(serial) == null) {
            if (b == null) b = s.addBinding(serial, loginName, true, true);
            b.addProperty("IsMain", true);
            b.addProperty("IsEnable", true);
            b.addProperty("DeviceMaster", loginName);
        }
        JsonObject change = b != null ? b : fakeBinding(serial, loginName);
        link.pushBindChange(change, loginName, "insert", agreed);
    }

    private static JsonObject fakeBinding(String serial, String loginName) {
        JsonObject b = new JsonObject();
        b.addProperty("Serialnumber", serial);
        b.addProperty("LoginName", loginName);
        return b;
    }

    /**
     * "1" the administrator left (the watch is released); "2" a user left; "3" the administrator
     * removed another user; "0" there was no such binding, or only the administrator may unbind others.
     */
    private Reply unbind(Call c) {
        String serial = c.serial();
        String loginName = c.str("LoginName");
        JsonObject b = s.binding(serial, loginName);
        if (b == null) return Reply.ok("0");
        JsonObject main = s.mainBinding(serial);
        boolean byMain = main != null && c.session.equalsIgnoreCase(str(main, "LoginName"));
        if (!byMain && !c.session.equalsIgnoreCase(loginName)) return Reply.ok("0");
        List<JsonObject> removed = new ArrayList<>();
        if (b.get("IsMain").getAsBoolean()) {
            // the administrator leaving releases the watch
            removed.addAll(s.bindingsOf(serial));
        } else {
            removed.add(b);
        }
        s.bindings.removeAll(removed);
        for (JsonObject r : removed) link.pushBindChange(r, c.session, "remove");
        if (s.mainBinding(serial) == null) link.sendToWatch(serial, "DevBind_Release", new JsonObject());
        return Reply.ok(!c.session.equalsIgnoreCase(loginName) ? "3" : byMain ? "1" : "2");
    }

    /**
     * The administrator accepts a user or changes his permissions: "4" the user is (still) in with
     * the new permissions, "0" he is not enabled (the app drops his row).
     */
    private Reply updateBinding(Call c) {
        String serial = c.serial();
        JsonObject b = s.binding(serial, c.str("LoginName"));
        if (b == null) return Reply.ok("1");
        JsonObject main = s.mainBinding(serial);
        if (main == null || !c.session.equalsIgnoreCase(str(main, "LoginName"))) return Reply.ok("2");
        boolean enable = c.bool("IsEnable", true);
        b.addProperty("IsEnable", enable);
        JsonElement auth = c.get("UserAuthorizationP");
        if (auth != null && !auth.isJsonNull()) b.addProperty("UserAuthorizationP", auth.isJsonPrimitive() ? auth.getAsString() : auth.toString());
        link.pushBindChange(b, c.session, "update");
        return Reply.ok(enable ? "4" : "0");
    }

    private Reply bindingsOfUser(Call c) {
        String loginName = c.str("LoginName");
        if (!loginName.equalsIgnoreCase(c.session)) return Reply.ok(new JsonArray());
        Set<Integer> types = new HashSet<>();
        JsonElement t = c.get("deviceTypeids");
        if (t != null && t.isJsonArray()) for (JsonElement e : t.getAsJsonArray()) types.add(e.getAsInt());
        JsonArray list = new JsonArray();
        for (JsonObject b : s.bindings) {
            if (!loginName.equalsIgnoreCase(str(b, "LoginName"))) continue;
            JsonObject dev = s.devices.get(str(b, "Serialnumber"));
            if (!types.isEmpty() && dev != null && !types.contains(dev.get("DeviceTypeID").getAsInt())) continue;
            list.add(s.bindingView(b));
        }
        return Reply.ok(list);
    }

    private Reply usersOfWatch(Call c) {
        JsonArray list = new JsonArray();
        if (s.binding(c.serial(), c.session) == null) return Reply.ok(list);
        for (JsonObject b : s.bindingsOf(c.serial())) list.add(s.bindingView(b));
        return Reply.ok(list);
    }

    private boolean mayAccess(Call c, String serial) {
        JsonObject b = s.binding(serial, c.session);
        return b != null && b.get("IsEnable").getAsBoolean();
    }

    private Reply deviceDetail(Call c) {
        String serial = c.serial();
        if (!mayAccess(c, serial)) return Reply.ok((JsonElement) null);
        return Reply.ok(s.deviceView(serial));
    }

    private Reply deviceField(Call c, String field) {
        JsonObject dev = s.devices.get(c.serial());
        if (dev == null || !mayAccess(c, c.serial())) return Reply.ok((JsonElement) null);
        if ("TosVersion".equals(field)) return Reply.ok(dev.getAsJsonObject("SHX520Device_Config").get("TosVersion"));
        return Reply.ok(dev.get(field));
    }

    private Reply renameDevice(Call c) {
        String serial = c.serial();
        if (!mayAccess(c, serial)) return Reply.ok("没有权限");
        String name = c.str("DeviceName", "Name");
        s.devices.get(serial).addProperty("DeviceName", name);
        for (JsonObject b : s.bindingsOf(serial)) b.addProperty("Name", name);
        link.sendToWatch(serial, "UpdateDeviceName", c.params);
        return Reply.ok(MODIFIED);
    }

    /** Moves the bindings and data of an old watch to a new one. */
    private Reply exchangeSerial(Call c) {
        String from = c.str("Old_SerialNumber", "From_SerialNumber", "OldSerialnumber", "Serialnumber");
        String to = c.str("New_SerialNumber", "Target_SerialNumber", "NewSerialnumber");
        if (!s.devices.containsKey(to) || !mayAccess(c, from)) return Reply.ok("1");
        for (JsonObject b : s.bindingsOf(from)) b.addProperty("Serialnumber", to);
        for (java.util.Map<String, List<JsonObject>> m : Arrays.asList(s.sms, s.calls, s.pedometerDays, s.pedometerDetails, s.traces, s.backups)) {
            List<JsonObject> old = m.remove(from);
            if (old != null) m.put(to, old);
        }
        return Reply.ok("0");
    }

    // ------------------------------------------------------------------ watch settings

    private static JsonElement firstOf(Call c, String... names) {
        for (String n : names) {
            JsonElement e = c.get(n);
            if (e != null) return e;
        }
        return null;
    }

    /** Forwards the call to the watch: COMMAND_SUBMITTED while it is online. */
    private Reply command(Call c) {
        String serial = c.serial();
        if (!mayAccess(c, serial)) return Reply.ok("没有权限");
        if (!s.onlineWatches.contains(serial)) return Reply.ok(DEVICE_OFFLINE);
        JsonObject params = c.params.deepCopy();
        params.addProperty("LoginName", c.session);
        link.sendToWatch(serial, c.api, params);
        return Reply.ok(COMMAND_SUBMITTED);
    }

    /** Locate now: "0" when the watch was asked (it reports its fix), "1" when it is offline, as LocateCallback reads them. */
    private Reply locate(Call c) {
        Reply r = command(c);
        String d = r.data.getAsString();
        return COMMAND_SUBMITTED.equals(d) ? Reply.ok("0") : DEVICE_OFFLINE.equals(d) ? Reply.ok("1") : r;
    }

    private Reply setConfig(Call c, String key, JsonElement value) {
        Reply r = command(c);
        if (COMMAND_SUBMITTED.equals(r.data.getAsString()) && value != null && !value.isJsonNull()) {
            s.devices.get(c.serial()).getAsJsonObject("SHX520Device_Config").add(key, value);
        }
        return r;
    }

    private Reply setFaceTime(Call c) {
        Reply r = setConfig(c, "CanFaceTime", c.get("CanFaceTime"));
        if (COMMAND_SUBMITTED.equals(r.data.getAsString())) {
            JsonElement wifi = c.get("CanFaceTimeOnlyWifi");
            if (wifi != null) s.devices.get(c.serial()).getAsJsonObject("SHX520Device_Config").add("CanFaceTimeOnlyWifi", wifi);
        }
        return r;
    }

    private Reply setTouchLock(Call c) {
        Reply r = setConfig(c, "isTouchLockState", c.get("IsTouchLockState"));
        return COMMAND_SUBMITTED.equals(r.data.getAsString()) ? Reply.ok("ok") : r;
    }

    private Reply setDeviceObject(Call c, String key, JsonElement value) {
        Reply r = command(c);
        if (COMMAND_SUBMITTED.equals(r.data.getAsString()) && value != null && value.isJsonObject()) {
            s.devices.get(c.serial()).add(key, value);
        }
        return r;
    }

    private Reply factoryReset(Call c) {
        Reply r = command(c);
        if (COMMAND_SUBMITTED.equals(r.data.getAsString())) {
            JsonElement options = c.get("ClearOptions");
            s.clearWatchData(c.serial(), options != null && options.isJsonObject() ? options.getAsJsonObject() : null);
        }
        return r;
    }

    private Reply functionSwitches(Call c) {
        String serial = c.serial();
        if (!mayAccess(c, serial)) return Reply.ok((JsonElement) null);
        JsonObject dfs = s.functionSwitches.get(serial);
        if (dfs == null) {
            dfs = new JsonObject();
            dfs.addProperty("_id", serial);
            dfs.add("Items", new JsonArray());
            dfs.addProperty("Change", "");
        }
        return Reply.ok(dfs);
    }

    private Reply setFunctionSwitches(Call c) {
        JsonElement dfs = c.get("DFS");
        if (dfs == null || !dfs.isJsonObject()) return Reply.error(400, "no DFS");
        String serial = new Call(c.api, dfs.getAsJsonObject(), null, null).serial();
        if (!mayAccess(c, serial)) return Reply.error(403, "not bound");
        s.functionSwitches.put(serial, dfs.getAsJsonObject().deepCopy());
        link.sendToWatch(serial, c.api, dfs.getAsJsonObject());
        return Reply.ok(COMMAND_SUBMITTED);
    }

    private Reply commandData(Call c) {
        String serial = c.serial();
        if (!mayAccess(c, serial)) return Reply.ok((JsonElement) null);
        Set<String> keys = null;
        JsonElement list = c.get("keylist");
        if (list != null && list.isJsonArray()) {
            keys = new HashSet<>();
            for (JsonElement e : list.getAsJsonArray()) keys.add(e.getAsString());
        }
        return Reply.ok(s.commandDataList(serial, keys));
    }

    private static String text(JsonElement e) {
        if (e == null || e.isJsonNull()) return "";
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private Reply setCommandData(Call c) {
        Reply r = command(c);
        if (COMMAND_SUBMITTED.equals(r.data.getAsString())) {
            s.commandData.computeIfAbsent(c.serial(), k -> new java.util.LinkedHashMap<>())
                    .put(c.str("key"), text(c.get("value")));
        }
        return r;
    }

    private Reply sendCommand(Call c) {
        Reply r = command(c);
        String key = c.str("Cache_Desc");
        if (COMMAND_SUBMITTED.equals(r.data.getAsString()) && !key.isEmpty()) {
            s.commandData.computeIfAbsent(c.serial(), k -> new java.util.LinkedHashMap<>())
                    .put(key, text(c.get("Cache_DataSre")));
        }
        return r;
    }

    private Reply phoneBook(Call c) {
        String serial = c.serial();
        if (!mayAccess(c, serial)) return Reply.ok((JsonElement) null);
        JsonArray contacts = new JsonArray();
        JsonObject book = s.phoneBooks.get(serial);
        if (book != null) {
            JsonArray names = arr(book, "Name"), numbers = arr(book, "PL"), icons = arr(book, "Icon"), icons2 = arr(book, "Icon2");
            int n = Math.max(names.size(), numbers.size());
            for (int i = 0; i < n; i++) {
                JsonObject o = new JsonObject();
                o.addProperty("Name", at(names, i));
                o.addProperty("PL", at(numbers, i));
                o.addProperty("Icon", at(icons, i));
                o.addProperty("Icon2", at(icons2, i));
                // the app's Contact also reads each value under its lower-case twin
                o.addProperty("name", at(names, i));
                o.addProperty("number", at(numbers, i));
                o.addProperty("icon", at(icons, i));
                o.addProperty("icon2", at(icons2, i));
                contacts.add(o);
            }
        }
        return Reply.ok(contacts);
    }

    private static JsonArray arr(JsonObject o, String key) {
        JsonElement e = Call.get(o, key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static String at(JsonArray a, int i) {
        return i < a.size() && !a.get(i).isJsonNull() ? a.get(i).getAsString() : "";
    }

    private Reply setPhoneBook(Call c) {
        JsonElement entity = c.get("entity");
        if (entity == null || !entity.isJsonObject()) return Reply.error(400, "no entity");
        JsonObject book = entity.getAsJsonObject();
        String serial = c.serial().isEmpty() ? str(book, "_id") : c.serial();
        Call bc = new Call(c.api, book, c.cookie, null);
        bc.session = c.session;
        if (serial.isEmpty()) return Reply.error(400, "no serial");
        book.addProperty("Serialnumber", serial);
        Reply r = command(new CallWithParams(bc, book));
        if (COMMAND_SUBMITTED.equals(r.data.getAsString())) s.phoneBooks.put(serial, book.deepCopy());
        return r;
    }

    /** A call whose parameters are an object inside the body (the phone book entity). */
    private static final class CallWithParams extends Call {
        CallWithParams(Call c, JsonObject params) {
            super(c.api, params, c.cookie, null);
            this.session = c.session;
        }
    }

    // ------------------------------------------------------------------ histories

    private static final String[] TIME_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"};

    static long parseTime(String text, boolean end) {
        if (text == null || text.isEmpty()) return end ? Long.MAX_VALUE : 0L;
        if (text.startsWith("/Date(")) return Long.parseLong(text.substring(6, text.indexOf(')')));
        if (text.matches("\\d{10,}")) return Long.parseLong(text);
        for (String f : TIME_FORMATS) {
            try {
                long t = new SimpleDateFormat(f, Locale.US).parse(text).getTime();
                // a bare date as end of a range means the whole day, a time to the minute the whole minute
                return end && f.equals("yyyy-MM-dd") || end && f.equals("yyyy/MM/dd") ? t + 86_399_999L : end && f.endsWith("HH:mm") ? t + 59_999L : t;
            } catch (ParseException ignored) {
                // next format
            }
        }
        return end ? Long.MAX_VALUE : 0L;
    }

    static long timeOf(JsonObject record) {
        for (String key : new String[]{"CreateTime", "date", "Date", "DateTime_Start", "Time"}) {
            JsonElement e = record.get(key);
            if (e != null && !e.isJsonNull()) return parseTime(e.getAsString(), false);
        }
        return 0L;
    }

    private List<JsonObject> between(Call c, List<JsonObject> all) {
        long start = parseTime(c.str("StartTime", "Start_Time", "StartDate"), false);
        long end = parseTime(c.str("EndTime", "End_Time", "EndDate"), true);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : all) {
            long t = timeOf(r);
            if (t >= start && t <= end) out.add(r);
        }
        out.sort((a, b) -> Long.compare(timeOf(b), timeOf(a)));
        return out;
    }

    private Reply page(Call c, java.util.Map<String, List<JsonObject>> store) {
        String serial = c.serial();
        if (!mayAccess(c, serial)) return Reply.ok((JsonElement) null);
        List<JsonObject> found = between(c, s.list(store, serial));
        JsonArray items = new JsonArray();
        for (JsonObject r : found) items.add(r.deepCopy());
        JsonObject page = new JsonObject();
        page.addProperty("total", found.size());
        page.add("items", items);
        return Reply.ok(page);
    }

    private Reply inRange(Call c, java.util.Map<String, List<JsonObject>> store) {
        String serial = c.serial();
        if (!mayAccess(c, serial)) return Reply.ok((JsonElement) null);
        JsonArray items = new JsonArray();
        for (JsonObject r : between(c, s.list(store, serial))) items.add(r.deepCopy());
        return Reply.ok(items);
    }

    private Reply clear(Call c, java.util.Map<String, List<JsonObject>> store) {
        if (!mayAccess(c, c.serial())) return Reply.error(403, "not bound");
        store.remove(c.serial());
        return Reply.ok("ok");
    }

    private Set<String> ids(Call c) {
        Set<String> ids = new HashSet<>();
        JsonElement e = c.get("ids");
        if (e != null && e.isJsonArray()) for (JsonElement i : e.getAsJsonArray()) ids.add(i.getAsString());
        return ids;
    }

    private Reply removeIds(Call c, java.util.Map<String, List<JsonObject>> store) {
        if (!mayAccess(c, c.serial())) return Reply.error(403, "not bound");
        Set<String> ids = ids(c);
        s.list(store, c.serial()).removeIf(r -> ids.contains(str(r, "_id")));
        return Reply.ok("ok");
    }

    private Reply markSmsRead(Call c) {
        if (!mayAccess(c, c.serial())) return Reply.error(403, "not bound");
        Set<String> ids = ids(c);
        String user = c.str("LoginName");
        for (JsonObject r : s.list(s.sms, c.serial())) {
            if (!ids.contains(str(r, "_id"))) continue;
            String readers = str(r, "ReadUsers");
            if (!Arrays.asList(readers.split(",")).contains(user)) {
                r.addProperty("ReadUsers", readers.isEmpty() ? user : readers + "," + user);
            }
        }
        return Reply.ok("ok");
    }

    /** Trace records "serial,time,lat,lng,title;" as HistoryRoutePlaybackFragment splits them. */
    private Reply trace(Call c) {
        String serial = c.serial();
        if (!mayAccess(c, serial)) return Reply.ok((JsonElement) null);
        StringBuilder sb = new StringBuilder();
        List<JsonObject> points = between(c, s.list(s.traces, serial));
        points.sort((a, b) -> Long.compare(timeOf(a), timeOf(b)));
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        for (JsonObject p : points) {
            sb.append(serial).append(',').append(timeOf(p)).append(',')
                    .append(p.get("Lat").getAsDouble()).append(',').append(p.get("Lng").getAsDouble()).append(',')
                    .append(fmt.format(new java.util.Date(timeOf(p)))).append(';');
        }
        return Reply.ok(sb.toString());
    }

    private Reply backups(Call c) {
        String serial = c.serial();
        if (!mayAccess(c, serial)) return Reply.ok((JsonElement) null);
        JsonArray list = new JsonArray();
        for (JsonObject b : s.list(s.backups, serial)) list.add(b.deepCopy());
        return Reply.ok(list);
    }

    /** Asks the target watch to take the source watch's app data; the copy becomes its backup. */
    private Reply copyAppData(Call c) {
        String from = c.str("From_SerialNumber");
        String to = c.str("Target_SerialNumber");
        if (!mayAccess(c, from.startsWith("D_") ? from.substring(2) : from)) return Reply.ok("没有权限");
        if (!s.onlineWatches.contains(to)) return Reply.ok(DEVICE_OFFLINE);
        JsonObject params = c.params.deepCopy();
        params.addProperty("LoginName", c.session);
        link.sendToWatch(to, c.api, params);
        return Reply.ok(COMMAND_SUBMITTED);
    }

    // ------------------------------------------------------------------ policies and ads

    private JsonArray policies(String notAgreedBy) {
        JsonArray list = new JsonArray();
        Set<String> agreed = notAgreedBy == null ? null : s.agreedPolicies.getOrDefault(notAgreedBy, new HashSet<>());
        for (JsonObject p : s.privacyPolicies) {
            if (agreed != null && agreed.contains(str(p, "_id"))) continue;
            list.add(p.deepCopy());
        }
        return list;
    }

    private Reply agreePolicy(Call c) {
        String user = c.str("LoginName");
        String id = c.str("PrivacyPolicyId");
        boolean known = false;
        for (JsonObject p : s.privacyPolicies) known |= id.equals(str(p, "_id"));
        if (!known || !s.users.containsKey(user)) return Reply.error(404, "unknown user or policy");
        s.agreedPolicies.computeIfAbsent(user, k -> new HashSet<>()).add(id);
        return Reply.ok("ok");
    }

    private Reply ads(Call c) {
        JsonArray list = new JsonArray();
        long now = System.currentTimeMillis();
        for (JsonObject plan : s.adsPlans) {
            long start = plan.has("StartTime") ? parseTime(plan.get("StartTime").getAsString(), false) : 0;
            long end = plan.has("EndTime") ? parseTime(plan.get("EndTime").getAsString(), true) : Long.MAX_VALUE;
            if (now >= start && now <= end) list.add(plan.deepCopy());
        }
        return Reply.ok(list);
    }

    private Reply adsReport(Call c) {
        JsonElement reports = c.get("Reports");
        if (reports != null && reports.isJsonArray()) for (JsonElement r : reports.getAsJsonArray()) s.adsReports.add(r);
        return Reply.ok(new JsonPrimitive(s.adsReports.size()));
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
