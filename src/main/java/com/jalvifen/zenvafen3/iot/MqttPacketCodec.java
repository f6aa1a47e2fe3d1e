/*
 * Builds and checks a token that signs a message, and encrypts or decrypts the payload when
 * IsSecret is set. buildEncryptedPacket packs an oauth id, the payload's MD5, timeStr and a random
 * suffix into an underscore-joined string, then AES-encrypts it with key text made from Msg_Id,
 * timeStr and the oauth id. verifyPacket chooses the oauth id expected for the sender and checks
 * the token in Oauth_Id with verifySignature. If that fails, it retries with stored ids of the
 * same type.
 */
package com.jalvifen.zenvafen3.iot;

import android.text.TextUtils;
import android.util.Base64;

import com.zenvafen.timsdk.TimSdk;
import com.zenvafen.timsdk.dao.IMDaoHelper;
import com.zenvafen.timsdk.entity.LoginData;
import com.zenvafen.timsdk.entity.OAuthInfo;
import com.zenvafen.timsdk.DateExtKt;
import com.zenvafen.timsdk.TimSdkLog;
import com.zenvafen.timsdk.OAuthInfoManager;
import com.zenvafen.timsdk.utils.Base64Cipher;
import com.jalvifen.zenvafen3.config.AppConfig;
import com.jalvifen.zenvafen3.entity.ZenvafenUser;

import java.security.MessageDigest;
import java.util.Date;
import java.util.Random;

import kotlin.jvm.functions.Function1;

public class MqttPacketCodec {
    public static String buildEncryptedPacket(final MqttCustomMessage message) {
        // The oauth id goes into the token only for messages addressed to im_server; all other
        // messages sign with "". message.to must not be null.
        final String oauth_Id = message.to.equals("im_server") ? message.Oauth_Id : "";

        byte[] data = null;
        String dataMd5 = "";
        // The hash covers the plaintext UTF-8 payload. It is taken before the payload is replaced
        // below.
        try {
            MessageDigest mMessageDigest = MessageDigest.getInstance("MD5");
            data = message.data.getBytes("UTF-8");
            mMessageDigest.update(data);

            dataMd5 = Base64.encodeToString(mMessageDigest.digest(), Base64.NO_WRAP);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The parts are joined with underscores. Base64 output of an MD5 digest never contains
        // '_', so verifySignature can split the token back apart. The random suffix makes two
        // tokens for identical fields differ.
        String oauth = String.format("%s_%s_%s_%s", oauth_Id, dataMd5, message.timeStr, MqttPacketCodec.randomString(10));
        // This is the key text. encryptString turns it into the AES key via MD5, so the receiver
        // must rebuild it from the same Msg_Id, timeStr and oauth id.
        String randomStr = String.format("%s_%s_%s_QAZ", message.Msg_Id, message.timeStr, oauth_Id);

        String ret = "";
        try {
            ret = Base64.encodeToString(AesCrypto.encryptString(oauth, randomStr), Base64.NO_WRAP);

            // Secret payloads move into data_Secret, encrypted with the same key.
            // data_Secret_Length records the plaintext UTF-8 byte count.
            if (message.IsSecret) {
                message.data_Secret = Base64.encodeToString(AesCrypto.encryptString(message.data, randomStr), Base64.NO_WRAP);
                message.data = "";
                message.data_Secret_Length = data.length;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * These cache the token for one login name. Both are cleared together whenever the name stops
     * matching the logged-in user.
     */
    private static String cachedLoginName = "";
    private static String cachedToken = "";
    /**
     * Returns "" when nobody is logged in or when the stored token belongs to another login name.
     */
    private static synchronized String getCachedToken() {
        if (!TextUtils.isEmpty(cachedLoginName)) {
            ZenvafenUser user = AppConfig.getCurrentUser();
            if (user == null || !user.getIsLogined()) {
                cachedLoginName = "";
                cachedToken = "";
                return "";
            }

            if (!cachedLoginName.equals(user.LoginName)) {
                cachedLoginName = "";
                cachedToken = "";
            }
        }
        else {
            // With no cached name, any leftover token is discarded, so the token is always
            // reloaded.
            cachedToken = "";
        }

        if (TextUtils.isEmpty(cachedToken)) {
            cachedLoginName = "";

            ZenvafenUser user = AppConfig.getCurrentUser();
            if (user == null || !user.getIsLogined()) {
                return "";
            }

            // 存储格式为 "[登录名]token"
            String tokenLoginName =
                    Base64Cipher.decrypt((String)AppConfig.get(AppConfig.ConfigKey.gpsOauthId, String.class, ""), null);
            if (!TextUtils.isEmpty(tokenLoginName)) {
                // For "[u1]tk9", ']' is at index 3, so the name is substring(1, 3) = "u1" and the
                // token is substring(4) = "tk9". A value where ']' is at index 0 or missing is
                // ignored.
                int separateIdx = tokenLoginName.indexOf("]");
                if (separateIdx > 0) {
                    String loginName = tokenLoginName.substring(1, separateIdx);

                    if (user.LoginName.equals(loginName)) {
                        cachedLoginName = loginName;
                        cachedToken = tokenLoginName.substring(separateIdx + 1);
                    }
                }
            }
        }

        return cachedToken;
    }

    /**
     * Returns "" when there is no SDK login data.
     */
    private static String getLoginOauthId() {
        String oauthId = "";
        LoginData loginData = TimSdk.getLoginDataStatic();

        if (loginData != null) {
            oauthId = loginData.getOauth_Id();
        }

        return oauthId;
    }

    /**
     * Returns true without any checks when Oauth_Id is empty. Messages from im_server are checked
     * against the IM login's oauth id, and all others against the cached user token. If
     * OAuthInfoManager does not know that token, it is first stored as type 1. IM_Login and
     * IM_Login_Rev are checked with an empty id.
     */
    public static boolean verifyPacket(final MqttCustomMessage message) {
        if (TextUtils.isEmpty(message.Oauth_Id)) {
            return true;
        }

        String oAuthId;
        if (message.from.equals("im_server")) {
            oAuthId = getLoginOauthId();
            if (!TextUtils.isEmpty(oAuthId)) {
                OAuthInfo oAuthInfo = OAuthInfoManager.getImOAuthInfo(oAuthId);
            }
        }
        else {
            oAuthId = getCachedToken();
            if (!TextUtils.isEmpty(oAuthId) && OAuthInfoManager.getGpsOAuthInfo(oAuthId) == null) {
                ZenvafenUser user = AppConfig.getCurrentUser();
                String tokenLoginName = TimSdk.getClientIdStatic();
                if (user != null && user.getIsLogined() && !TextUtils.isEmpty(tokenLoginName)) {
                    long creatTime = user.getLastLoginedTime();
                    OAuthInfo oAuthInfo =
                            new OAuthInfo(oAuthId, tokenLoginName, 1, creatTime, creatTime);
                    OAuthInfoManager.insertOAuthInfo(oAuthInfo);
                }
            }
        }

        if ("IM_Login".equals(message.cmd) || "IM_Login_Rev".equals(message.cmd)) {
            return verifySignature("", message);
        }
        else {
            // 1 stands for the user-token kind and 0 for the IM kind, matching the lookups in the
            // success branch below.
            final int oAuthType = !message.from.equals("im_server") ? 1 : 0;

            // A one-element array lets the anonymous callback set the result, since captured
            // locals must be effectively final.
            final boolean[] verified = {false};
            final String checkOAuthId = oAuthId;
            verified[0] = verifySignature(oAuthId, message);
            if (!verified[0]) {
                TimSdkLog.Companion.error(MqttHelper.Companion.getLogTag(), "verificationPacket 解密失败："
                        + "msgId " + message.Msg_Id + " cmd " + message.cmd + " OAuthType " + oAuthType + " oAuthId " + oAuthId);
                OAuthInfoManager.findOAuthInfo(oAuthType, new Function1<OAuthInfo, Boolean>() {
                    @Override
                    public Boolean invoke(OAuthInfo oAuthInfo) {
                        // Skips the id that was already tried. Returns true only for a stored id
                        // that verifies, after refreshing that id's last-use time.
                        if (checkOAuthId == null || !checkOAuthId.equals(oAuthInfo.getAuthId())) {
                            verified[0] = verifySignature(oAuthInfo.getAuthId(), message);
                            if(verified[0]){
                                TimSdkLog.Companion.info(MqttHelper.Companion.getLogTag(), "verificationPacket 解密成功："
                                        + "msgId " + message.Msg_Id + " OAuthType " + oAuthType + " oAuthId " + oAuthInfo.getAuthId());
                                IMDaoHelper.updateOAuthInfoValue(oAuthInfo.getAuthId(),
                                        DateExtKt.adjustToSystemTime(new Date()).getTime());
                                return true;
                            }
                            else {
                                TimSdkLog.Companion.error(MqttHelper.Companion.getLogTag(), "verificationPacket 解密失败："
                                        + "msgId " + message.Msg_Id + " OAuthType " + oAuthType + " oAuthId " + oAuthInfo.getAuthId());
                                return false;
                            }
                        }
                        return false;
                    }
                });
            }
            else {
                // 更新 oauth 使用时间
                OAuthInfo oAuthInfo;
                // After a first-try success, the matching stored entry, if there is one, gets its
                // last-use time refreshed.
                if (oAuthType == 0) {
                    oAuthInfo = OAuthInfoManager.getImOAuthInfo(oAuthId);
                }
                else {
                    oAuthInfo = OAuthInfoManager.getGpsOAuthInfo(oAuthId);
                }

                if (oAuthInfo != null) {
                    IMDaoHelper.updateOAuthInfoValue(oAuthInfo.getAuthId(),
                            DateExtKt.adjustToSystemTime(new Date()).getTime());
                }
            }

            return verified[0];
        }
    }

    /**
     * Rebuilds the key text with oAuthId, then checks the token's id, payload hash and time, in
     * that order, against the message. On success, a secret message's data holds the plaintext and
     * data_Secret is "". On any mismatch or exception both fields are restored, so the caller can
     * try another id on the same message.
     */
    private static boolean verifySignature(final String oAuthId, final MqttCustomMessage message) {
        String randomStr = String.format("%s_%s_%s_QAZ", message.Msg_Id, message.timeStr, oAuthId);

        final String data = message.data;
        final String dataSecret = message.data_Secret;

        try {
            // Decrypting first means the hash check below runs on the plaintext, which is what
            // buildEncryptedPacket hashed.
            if (message.IsSecret) {
                message.data = AesCrypto.decryptToString(Base64.decode(dataSecret.getBytes("UTF-8"), Base64.NO_WRAP),
                        randomStr.getBytes());
                message.data_Secret = "";
            }

            final String decryptOalth = AesCrypto.decryptToString(Base64.decode(message.Oauth_Id.getBytes(), Base64.NO_WRAP),
                    randomStr.getBytes());
            // String.split keeps leading empty fields, so a token built with an empty oauth id
            // yields "" at index 0 and still matches an oAuthId of "". A token with fewer than
            // three fields throws, and the catch turns that into false.
            String[] tokenArray = decryptOalth.split("_");

            String verifiOauthId = tokenArray[0];
            String verifiMd5     = tokenArray[1];
            String verifiTime    = tokenArray[2];

            if(!verifiOauthId.equals(oAuthId)){
                message.data        = data;
                message.data_Secret = dataSecret;
                TimSdkLog.Companion.error(MqttHelper.Companion.getLogTag(), "OAuthId 错误 verifiOauthId=" +
                        verifiOauthId + ",mqttOAuthId=" + oAuthId);
                return false;
            }

            MessageDigest mMessageDigest = MessageDigest.getInstance("MD5");
            mMessageDigest.update(message.data.getBytes("UTF-8"));

            String md5Base64 = Base64.encodeToString(mMessageDigest.digest(), Base64.NO_WRAP);

            if(!verifiMd5.equals(md5Base64)){
                message.data        = data;
                message.data_Secret = dataSecret;
                TimSdkLog.Companion.error(MqttHelper.Companion.getLogTag(), "MD5 错误 verifiMd5 = " + verifiMd5 +
                        " ,md5Base64 = " + md5Base64 + " , mqttOAuthId = " + oAuthId);
                return false;
            }

            if(!verifiTime.equals(message.timeStr)){
                message.data        = data;
                message.data_Secret = dataSecret;
                TimSdkLog.Companion.error(MqttHelper.Companion.getLogTag(), "Time 错误 verifiTime =" +
                        verifiTime + ",Time =" + message.timeStr + " , mqttOAuthId = " + oAuthId);
                return false;
            }
        } catch (Exception ex) {
            message.data        = data;
            message.data_Secret = dataSecret;
            ex.printStackTrace();
            TimSdkLog.Companion.error(MqttHelper.Companion.getLogTag(), "verificationPacket 解析异常, "
                    + ex.getMessage() + " , mqttOAuthId = " + oAuthId);
            return false;
        }

        return true;
    }

    /**
     * Draws length characters from the 26 lowercase letters and 10 digits, using a new Random on
     * each call. A length of 0 or less returns "".
     */
    public static String randomString(int length) {
        String alphabet = "abcdefghijklmnopqrstuvwxyz0123456789";
        Random random = new Random();
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < length; i++) {
            int number = random.nextInt(alphabet.length());
            buffer.append(alphabet.charAt(number));
        }
        return buffer.toString();
    }
}
