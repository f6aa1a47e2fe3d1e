/*
 * Migrates chat history from the IM data exposed by the com.ucsrtc.im content provider into the
 * TimSdk message store, along with its contacts and group lists. startSyncHistory posts a stage
 * number to a main-looper Handler. Each stage runs on Schedulers.io and posts the next: 0 maps IM
 * user ids to app accounts, 1 copies private and group messages, 2 sends group info to the server,
 * and 3 finishes. The current stage is persisted under uscSyncStatus as it starts, so a later call
 * resumes there. userIdMap, filled in stage 0 or rebuilt by ensureImUsersLoaded, drives every id
 * conversion, and media copies block on permissionLock until storage access is settled.
 */
package com.jalvifen.zenvafen3.uscim;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.lorrerel.qutts.ApiCall;
import com.lorrerel.qutts.RequestSender;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zenvafen.timsdk.MqttCustomMessage;
import com.zenvafen.timsdk.TimSdk;
import com.zenvafen.timsdk.dao.IMDaoHelper;
import com.zenvafen.timsdk.dao.IMDatabaseHelper;
import com.zenvafen.timsdk.dao.DaoKeys;
import com.zenvafen.timsdk.entity.FriendGroup;
import com.zenvafen.timsdk.entity.GroupChat;
import com.zenvafen.timsdk.entity.TChatMessage;
import com.zenvafen.timsdk.entity.TGroupChatMessage;
import com.zenvafen.timsdk.entity.TMessageType;
import com.zenvafen.timsdk.ResultCallback;
import com.zenvafen.timsdk.ResponseCode;
import com.zenvafen.timsdk.utils.MediaUtils;
import com.jalvifen.zenvafen3.config.AppConfig;
import com.jalvifen.zenvafen3.config.ZenvafenApi;
import com.jalvifen.zenvafen3.db.AppDatabase;
import com.jalvifen.zenvafen3.entity.DeviceBindUsers;
import com.jalvifen.zenvafen3.entity.IMContact;
import com.jalvifen.zenvafen3.utils.MediaSaver;
import com.jalvifen.zenvafen3.utils.StorageUtils;
import com.jalvifen.zenvafen3.utils.AppExtensionsKt;
import com.jalvifen.zenvafen3.utils.Schedulers;
import com.jalvifen.zenvafen3.utils.DebugLog;
import com.jalvifen.zenvafen3.utils.KotlinExtensionsKt;

import app.calllog.dao.IMContactDao;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kotlin.Unit;

import kotlin.jvm.functions.Function2;

/**
 * One instance holds the state of one migration run, and the stage tasks and the permission flow
 * share its fields, so the same object must receive startSyncHistory, openSyncDirectory and
 * cancelStoragePermissionWait.
 */
public class USCIMHistorySyncTool {

    private static final String TAG = "USCIMHistorySyncTool";

    private static final Uri SYNC_DIR_URI = MediaSaver.toDocumentUri("/sdcard/ucsrtc");

    /**
     * Static caches of the "image" and "voice" children of the sync tree, shared by all instances.
     * A null value means the child has not been found yet, so the lookup runs again on the next
     * call.
     */
    private static DocumentFile imageDir = null;
    private static DocumentFile voiceDir = null;

    /**
     * From API 29 on, files under /sdcard are read through the granted document tree instead of
     * direct File access.
     */
    public static final boolean IS_SCOPED_STORAGE = Build.VERSION.SDK_INT >= 29;

    /**
     * When true, startSyncHistory skips the database-file check and posts stage 4 instead of the
     * saved stage.
     */
    private boolean skipDbCheck = false;

    /**
     * Stage dispatcher on the main looper. Each case hands its blocking work to Schedulers.io,
     * because provider queries, network retries and the permission wait must not run on the main
     * thread.
     */
    private final Handler messageHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 0:
                    // The status is stored before the work runs, so if the process dies mid-stage,
                    // the next startSyncHistory restarts this stage instead of skipping it.
                    AppConfig.put(AppConfig.ConfigKey.uscSyncStatus, 0);
                    Schedulers.io.execute(new Runnable() {
                        @Override
                        public void run() {
                            convertUserInfo();
                        }
                    });
                    break;
                case 1:
                    AppConfig.put(AppConfig.ConfigKey.uscSyncStatus, 1);
                    Schedulers.io.execute(new Runnable() {
                        @Override
                        public void run() {
                            // userIdMap lives only in memory, so a run resuming at stage 1 without
                            // stage 0 rebuilds it from local contacts before any message is
                            // converted.
                            if (!ensureImUsersLoaded()) {
                                Log.e(TAG, "没有加载到用户账号信息，转换失败！");
                                syncCallback.onError();
                                return;
                            }
                            //添加当前用户信息到映射关系，获取当前用户的会话和群组消息记录
                            String selfId = loginImId.substring(2);
                            // Maps the login account so messages it sent can convert. loginImId is
                            // "U_" plus the login name, so substring(2) strips the prefix: "U_abc"
                            // gives "abc", stored under buildTableName("abc").
                            userIdMap.put(
                                    UCSIMContentProvider.buildTableName(selfId),
                                    selfId
                            );
                            queryConversations(context);
                        }
                    });
                    break;
                case 2:
                    AppConfig.put(AppConfig.ConfigKey.uscSyncStatus, 2);
                    Schedulers.io.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (!ensureImUsersLoaded()) {
                                Log.e(TAG, "没有加载到用户账号信息，转换失败！");
                                syncCallback.onError();
                                return;
                            }
                            syncGroupInfo();
                        }
                    });
                    break;
                case 3:
                    Log.e(TAG, "数据同步完成");
                    AppConfig.put(AppConfig.ConfigKey.uscSyncStatus, 3);
                    //获取群列表和群成员列表到数据库
                    TimSdk.getFriendGroups(new ResultCallback<List<FriendGroup>>() {
                    });

                    // Both SDK calls get callbacks that override nothing, so their results are not
                    // read here, and onComplete follows at once without waiting for them.
                    TimSdk.getChatGroupList(new ResultCallback<List<GroupChat>>() {
                    });
                    syncCallback.onComplete();
                    break;
                case 4:
                    // Runs only when skipDbCheck is set. It copies two fixed files into the TimSdk
                    // resource directory through copyFileToTimDir, which deletes each source
                    // afterwards. No later stage is posted from here.
                    Schedulers.io.execute(new Runnable() {
                        @Override
                        public void run() {
                            //等待权限完成
                            waitStoragePermission();

                            File[] fs = new File[]{
                                    new File("/sdcard/ucsrtc/picture/74965b3e-1ca9-4058-88e1-195a4aa15864.webp"),
                                    new File("/sdcard/ucsrtc/voice/M000000000000000000000000000001/1546952645176.amr"),
                            };

                            TChatMessage[] cs = new TChatMessage[fs.length];

                            for (int i = 0; i < cs.length; i++) {
                                File file = fs[i];
                                DebugLog.facade.log(TAG, "test file:" + file.getAbsolutePath() + " fileSize:" + file.length());
                                // The type picks the extension inside copyFileToTimDir: names
                                // ending in ".amr" become Voice, and everything else becomes
                                // Picture, saved as ".jpg".
                                TMessageType mType = file.getName().endsWith(".amr") ? TMessageType.Voice : TMessageType.Picture;

                                cs[i] = new TChatMessage();
                                cs[i].setSessionId("TestUcsrtc");
                                cs[i].setType(mType);

                                copyFileToTimDir(cs[i], file);
                            }
                        }
                    });
                    break;
            }
        }
    };

    private Context context;

    /**
     * Counts openSyncDirectory calls. After the second failed grant, the waiting thread is
     * released instead of the host being asked again.
     */
    private int dirRequestCount;

    private AppDatabase appDatabase;

    private SyncCallback syncCallback;

    /**
     * Set on the first waitStoragePermission call, so the check and the wait happen at most once
     * per instance, even though every picture and voice message calls it.
     */
    private boolean storageChecked = false;

    /**
     * Intent whose grant flags restoreUriPermission passes to takePersistableUriPermission. It
     * must be non-null before that call, so startSyncHistory sets it and openSyncDirectory
     * replaces it with the activity's intent.
     */
    private Intent launchIntent;

    /**
     * Maps an id in buildTableName form, the "M" ids found in the provider, to the app account
     * name without "U_". convertUserId reads it and adds the prefix.
     */
    private Map<String, String> userIdMap = new HashMap<>();

    /**
     * "U_" followed by the current login name. It is set in startSyncHistory and every stage
     * relies on it.
     */
    private String loginImId;

    /**
     * Monitor that the IO thread waits on in waitStoragePermission until
     * cancelStoragePermissionWait notifies it.
     */
    private final Object permissionLock = new Object();


    private class IMContactParams {

        public IMContactParams(@NonNull String _id) {
            this._id = _id;
            Type = 3;
        }

        @Keep
        String _id;
        @Keep
        int Type;
    }


    /**
     * 查询所有IM会话，将各会话的消息记录转移到TICK App
     */
    public void queryConversations(@NonNull Context mContext) {
        // Copies the messages of each private (categoryId 1) or group (categoryId 3) conversation
        // and skips other categories. When done, it posts stage 2 even if no rows were found.
        Log.i(TAG, "queryIMConversation  开始同步数据库信息");

        Long startTime = System.currentTimeMillis();
        Uri uri = Uri.parse("content://com.ucsrtc.im/conversation");
        Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);
        // Without a cursor, onError is always reported. Stage 2 is also posted when the user
        // database file exists, so group sync can still run.
        if (cursor == null) {
            if (UCSIMContentProvider.getUserDatabaseFile(mContext) != null) {
                Log.i(TAG, "queryIMConversation 会话不存在");
                messageHandler.obtainMessage(2).sendToTarget();
            }
            syncCallback.onError();
            return;
        }

        // moveToFirst is called inside this log call and puts the cursor on the first row for the
        // do-while below. Without it, the first getString would read before the first row.
        Log.i(TAG, String.format("Cursor isMoveToFirst %s  count %s", cursor.moveToFirst(), cursor.getCount()));
        int testCount = 0;
        // The count guard keeps the do-while off an empty cursor, where moveToFirst returned
        // false.
        if (cursor.getCount() > 0) {
            do {
                testCount += 1;
                String targetId = cursor.getString(cursor.getColumnIndex("targetId"));
                int categoryId = cursor.getInt(cursor.getColumnIndex("categoryId"));

                // 1代表私聊，3代表群聊
                if (categoryId == 1) {
                    querySyncSingleChat(mContext, targetId);
                } else if (categoryId == 3) {
                    querySyncDiscussionChat(mContext, targetId);
                }

            } while (cursor.moveToNext());
        }
        Log.i(TAG, String.format("Cursor moveToNext testCount %s", testCount));

        cursor.close();

        Long endTime = System.currentTimeMillis();
        Log.i(TAG, "queryIMFriends time =" + (endTime - startTime));

        //IM消息同步完成，开始群信息转移
        messageHandler.obtainMessage(2).sendToTarget();
    }

    /**
     * 查询私聊消息
     */
    public void querySyncSingleChat(Context mContext, String targetId) {
        // Saves each row of one target's private table with no group id, passing the row's own
        // targetId as receiver. sendTime stays a string until saveHistoryMessage parses it.
        Log.i(TAG, "queryIMSinglechat target " + targetId);

        Long startTime = System.currentTimeMillis();
        Uri uri = Uri.parse("content://com.ucsrtc.im/singlechat_" + targetId);
        Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);

        // A missing table ends only this conversation; queryConversations continues with its next
        // row.
        if (cursor == null) {
            Log.i(TAG, "queryIMSinglechat 单聊消息不存在");
            return;
        }

        Log.i(TAG, String.format("Cursor isMoveToFirst %s  count %s", cursor.moveToFirst(), cursor.getCount()));
        int testCount = 0;
        if (cursor.getCount() > 0) {
            do {
                testCount += 1;
                String msgId = cursor.getString(cursor.getColumnIndex("msgId"));
                String content = cursor.getString(cursor.getColumnIndex("content"));
                String path = cursor.getString(cursor.getColumnIndex("path"));
                String senderId = cursor.getString(cursor.getColumnIndex("senderId"));
                String singleTargetId = cursor.getString(cursor.getColumnIndex("targetId"));
                String sendTime = cursor.getString(cursor.getColumnIndex("sendTime"));
                int msgType = cursor.getInt(cursor.getColumnIndex("msgType"));

                saveHistoryMessage(msgId, null, senderId, singleTargetId, msgType, sendTime, content, path);
            } while (cursor.moveToNext());
        }

        Log.i(TAG, String.format("Cursor moveToNext testCount %s", testCount));
        cursor.close();

        Long endTime = System.currentTimeMillis();
        Log.i(TAG, "queryIMSinglechat time =" + (endTime - startTime));
    }

    /**
     * 查询群聊记录
     */
    public void querySyncDiscussionChat(Context mContext, String discussionId) {
        // Same row walk as querySyncSingleChat, but over the group table. The group id comes from
        // the parentID column and no receiver is passed, so saveHistoryMessage builds a group
        // message.
        Log.i(TAG, "queryIMDiscussionchat target " + discussionId);

        Long startTime = System.currentTimeMillis();
        Uri uri = Uri.parse("content://com.ucsrtc.im/discussionchat_" + discussionId);
        Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);

        if (cursor == null) {
            Log.i(TAG, "queryIMDiscussionchat 群聊消息不存在");
            return;
        }

        Log.i(TAG, String.format("Cursor isMoveToFirst %s  count %s", cursor.moveToFirst(), cursor.getCount()));
        int testCount = 0;
        if (cursor.getCount() > 0) {
            do {
                testCount += 1;
                String msgId = cursor.getString(cursor.getColumnIndex("msgId"));
                String content = cursor.getString(cursor.getColumnIndex("content"));
                String path = cursor.getString(cursor.getColumnIndex("path"));
                String sendTime = cursor.getString(cursor.getColumnIndex("sendTime"));
                String senderId = cursor.getString(cursor.getColumnIndex("senderId"));
                String groupId = cursor.getString(cursor.getColumnIndex("parentID"));
                int msgType = cursor.getInt(cursor.getColumnIndex("msgType"));

                saveHistoryMessage(msgId, groupId, senderId, null, msgType, sendTime, content, path);
            } while (cursor.moveToNext());
        }
        Log.i(TAG, String.format("Cursor moveToNext testCount %s", testCount));
        cursor.close();

        Long endTime = System.currentTimeMillis();
        Log.i(TAG, "queryIMFriends time =" + (endTime - startTime));
    }

    /**
     * 读取IM群信息，转换成员账号后发送到服务器
     */
    private void syncGroupInfo() {
        // Stage 2. Builds one IM_Group_Sync_Entity for the login account holding every group that
        // has a convertible owner and at least one convertible member, sends it as a custom
        // message, and posts stage 3 on success.
        Log.i(TAG, "startSyncGroupInfo  开始同步群信息");

        IM_Group_Sync_Entity syncEntity = new IM_Group_Sync_Entity();
        syncEntity.setCurUserId(loginImId);

        Uri uri = Uri.parse("content://com.ucsrtc.im/discussionInfo");
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

        if (cursor == null) {
            Log.e(TAG, "群信息同步失败 ");
            syncCallback.onError();
            return;
        }

        Log.i(TAG, String.format("Cursor isMoveToFirst %s  count %s", cursor.moveToFirst(), cursor.getCount()));
        int testCount = 0;
        if (cursor.getCount() > 0) {
            do {
                testCount += 1;
                HistoryGroupInfo groupInfo = new HistoryGroupInfo();
                String discussionId = cursor.getString(cursor.getColumnIndex("discussionId"));
                String discussionName = cursor.getString(cursor.getColumnIndex("discussionName"));
                String ownerId = cursor.getString(cursor.getColumnIndex("ownerId"));
                String discussionMembers = cursor.getString(cursor.getColumnIndex("discussionMembers"));

                // A group whose owner cannot be converted is dropped whole. Members convert one by
                // one and unconvertible ones are left out: "M1,M2,1001" with only M1 mapped to
                // "abc" gives members "U_abc" and "D_1001".
                String tOwnerId = convertUserId(ownerId);
                if (!TextUtils.isEmpty(tOwnerId)) {
                    if (discussionMembers != null) {
                        String[] memberIds = discussionMembers.split(",");
                        if (memberIds != null) {
                            for (String memberId : memberIds) {
                                String tMemberId = convertUserId(memberId);
                                if (!TextUtils.isEmpty(tMemberId)) {
                                    UscGroupMembers member = new UscGroupMembers();
                                    member.setUserId(tMemberId);
                                    groupInfo.getMember().add(member);
                                }
                            }
                        }
                    }
                    //没有可转换的成员时放弃此群
                    if (!groupInfo.getMember().isEmpty()) {
                        groupInfo.set_id(discussionId);
                        groupInfo.setCreatUserId(tOwnerId);
                        groupInfo.setGroupName(discussionName);
                        syncEntity.getGroupList().add(groupInfo);
                    }
                }
            } while (cursor.moveToNext());
        }
        Log.i(TAG, String.format("Cursor moveToNext testCount %s", testCount));
        cursor.close();

        // With no group to send, the stage still counts as done and the run moves to stage 3.
        if (syncEntity.getGroupList().isEmpty()) {
            Log.i(TAG, "startSyncGroupInfo  获取不到群列表");
            messageHandler.obtainMessage(3).sendToTarget();
            return;
        }

        MqttCustomMessage customMessage = new MqttCustomMessage();
        customMessage.cmd = "IM_Data_Sync";
        customMessage.setData(new Gson().toJson(syncEntity));

        // One-element array, so the anonymous callback, which outlives this method, can count
        // failures across resends.
        final int[] failCount = new int[1];
        TimSdk.sendCustomMessage(customMessage, new ResultCallback<Object>() {
            @Override
            public void handleResult(int code, MqttCustomMessage message) {
                super.handleResult(code, message);
                // Only code 10000 counts as success. Any other code resends the same message after
                // 2 seconds through the main handler, reusing this callback after
                // setConresumed(false). The third failure reports onError, so at most three sends
                // happen.
                if (code == ResponseCode.Result_OK) {
                    Log.i(TAG, "同步历史数据成功 ");
                    messageHandler.obtainMessage(3).sendToTarget();
                } else {
                    failCount[0]++;
                    if (failCount[0] == 3) {
                        Log.e(TAG, "群信息同步失败 ");
                        syncCallback.onError();
                    } else {
                        //2秒后重新发送
                        final ResultCallback<Object> callback = this;
                        Schedulers.main.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                callback.setConresumed(false);
                                TimSdk.sendCustomMessage(customMessage, callback);
                            }
                        }, 2000L);
                    }
                }
            }
        });
    }

    /**
     * 获取IM数据库中所有用户联系人信息，并转换到TICK App联系人列表中
     */
    private void convertUserInfo() {
        // Stage 0. Collects every "M" id in the provider and resolves each one to an app account
        // in three passes: local IM contacts, device-bound accounts, then a server lookup.
        // Resolved ids leave imUserIds, and stage 1 starts only when none remain.
        Log.i(TAG, "startUserInfoConversion  开始转换用户信息");

        Set<String> imUserIds = querySyncUserIds(context);
        // A null set means the conversation table is absent, so there is nothing to map.
        if (imUserIds == null) {
            //会话表不存在，直接进入消息同步
            messageHandler.obtainMessage(1).sendToTarget();
            return;
        }

        IMContactDao imContactDao = appDatabase.getImContactDao();
        List<IMContact> contacts = imContactDao.getAll();
        if (contacts == null) {
            contacts = new ArrayList<>();
        }
        Set<String> tempImUserIds = new HashSet<>();
        //优先同步TT用户账号到映射
        for (IMContact contact : contacts) {
            // Only type 3 contacts whose buildTableName form appears in the provider are mapped.
            // Their names go into tempImUserIds so the bound-account pass skips them.
            if (contact.getType() == 3) {
                // IM用户
                String imId = UCSIMContentProvider.buildTableName(contact.get_id());
                if (imUserIds.contains(imId)) {
                    //建立映射
                    userIdMap.put(imId, contact.get_id());
                    tempImUserIds.add(contact.get_id());
                    imUserIds.remove(imId);
                }
            }
        }
        //将自身到用户Id添加到mapping
        String selfId = loginImId.substring(2);
        // The login account is mapped and removed from the pending set, so it is never sent to the
        // server lookup.
        String selfUd = UCSIMContentProvider.buildTableName(selfId);
        userIdMap.put(selfUd, selfId);
        imUserIds.remove(selfUd);

        //绑定使用账号联系人记录
        if (!imUserIds.isEmpty()) {
            //获取设备绑定列表
            List<DeviceBindUsers> userList = AppConfig.getList(AppConfig.ConfigKey.deviceBindUsersList, DeviceBindUsers.class);
            if (userList != null && userList.size() > 0) {
                for (DeviceBindUsers bindUsers : userList) {
                    String[] bUsers = bindUsers.getBindUsers();
                    if (bUsers != null && bUsers.length > 0) {
                        for (String ua : bUsers) {
                            // Only bound accounts containing "@" are considered. tempImUserIds
                            // keeps an account from being handled twice when several devices list
                            // it.
                            if (ua != null && ua.contains("@") && !tempImUserIds.contains(ua)) {
                                tempImUserIds.add(ua);
                                //构建映射
                                String td = UCSIMContentProvider.buildTableName(ua);
                                if (imUserIds.contains(td)) {
                                    userIdMap.put(td, ua);
                                    imUserIds.remove(td);
                                }
                            }
                        }
                    }
                }
            }
        }

        //向服务器请求获取联系人账号信息
        if (!imUserIds.isEmpty()) {

            // The request body is built by hand around the Gson item list, for example items
            // [{"_id":"M1","Type":3}].
            List<IMContactParams> params = new ArrayList<>();

            for (String imUserId : imUserIds) {
                params.add(new IMContactParams(imUserId));
            }

            Gson gson = new Gson();

            final String paramString = String.format("{\"req\":{\"Device_FacefieldName\":\"%s\",\"items\":%s}}", "ZENVAFEN3", gson.toJson(params));

            // Up to three requests, with a 2-second sleep before each retry. After each request
            // the loop re-reads imUserIds and stops as soon as it is empty. If ids are still
            // pending after the third request, it gives up.
            int count = 0;
            for (; ; ) {
                if (count > 0) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                RequestSender.execute(
                        ZenvafenApi.getYunImGroupMemberInfo.getApi()
                                .request(paramString),
                        new ZenvafenApi.ResultCallback<JsonObject>() {
                            @Override
                            public void onResult(ApiCall call, ZenvafenApi.ApiResponse<JsonObject> response) {
                                // Each returned contact maps its YIM_Id to its _id and is stored
                                // locally. After any non-empty reply the pending set is cleared,
                                // so ids the server did not return no longer count as pending.
                                if (isValidResponse(response)) {
                                    try {
                                        JsonArray items = response.data.getAsJsonArray("items");
                                        Type type = TypeToken.getParameterized(ArrayList.class, IMContact.class).getType();
                                        ArrayList<IMContact> list = gson.fromJson(items, type);
                                        if (list != null && !list.isEmpty()) {
                                            for (IMContact imContact : list) {
                                                imContact.initRightValues();
                                                userIdMap.put(imContact.getYIM_Id(), imContact.get_id());
                                                imUserIds.remove(imContact.getYIM_Id());
                                            }

                                            //保存到数据库
                                            imContactDao.insertAll(list);

                                            imUserIds.clear();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                );
                if (!imUserIds.isEmpty()) {
                    //说明仍然存在未同步的数据
                    count++;
                    if (count == 3) {
                        break;
                    }
                } else {
                    //已经没有需要同步的数据了
                    break;
                }
            }
        }
        // Any id still pending fails the run with onError. The stored stage stays 0, so the next
        // start repeats user conversion.
        if (!imUserIds.isEmpty()) {
            //说明没有成功同步全部数据，放弃同步
            Log.w(TAG, "startUserInfoConversion  转换用户信息失败，同步失败！！！");
            syncCallback.onError();
        } else {
            Log.i(TAG, "startUserInfoConversion 转换用户信息成功");
            //同步本地信息记录
            messageHandler.obtainMessage(1).sendToTarget();
        }
    }

    /**
     * Rebuilds userIdMap only when it is empty, from every local contact regardless of type and
     * from bound accounts containing "@". Returns false when the map is still empty, which makes
     * stages 1 and 2 report onError.
     */
    private boolean ensureImUsersLoaded() {
        if (userIdMap.isEmpty()) {
            //从本地联系人重新构建映射
            IMContactDao imContactDao = appDatabase.getImContactDao();
            List<IMContact> list = imContactDao.getAll();
            if (list != null) {
                for (IMContact imContact : list) {
                    String tib = UCSIMContentProvider.buildTableName(imContact.get_id());
                    userIdMap.put(tib, imContact.get_id());
                }
            }
            //绑定使用账号联系人记录
            //获取设备绑定列表
            List<DeviceBindUsers> userList = AppConfig.getList(AppConfig.ConfigKey.deviceBindUsersList, DeviceBindUsers.class);
            if (userList != null && userList.size() > 0) {
                for (DeviceBindUsers bindUsers : userList) {
                    String[] bUsers = bindUsers.getBindUsers();
                    if (bUsers != null && bUsers.length > 0) {
                        for (String ua : bUsers) {
                            // containsValue keeps an account already mapped from a local contact
                            // from being added again.
                            if (ua != null && ua.contains("@") && !userIdMap.containsValue(ua)) {
                                String td = UCSIMContentProvider.buildTableName(ua);
                                userIdMap.put(td, ua);
                            }
                        }
                    }
                }
            }
        }
        if (userIdMap.isEmpty()) {
            Log.w(TAG, "无法获取到im联系人,放弃迁移数据！！！");
            return false;
        }
        return true;
    }

    /**
     * 查询IM数据库中联系人信息
     */
    public static @Nullable
    Set<String> querySyncUserIds(@NonNull Context mContext) {
        // Static, so it runs without an instance. Returns null only when the conversation table is
        // missing. Otherwise it returns every "M" id from private conversations plus every "M"
        // member of any group, with duplicates merged by the set. A missing group table is only
        // logged.
        Long startTime = System.currentTimeMillis();
        Set<String> imIds = new HashSet<>();

        Uri uri = Uri.parse("content://com.ucsrtc.im/conversation");
        Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);

        if (cursor == null) {
            Log.i(TAG, "queryMUserInfoList 会话表不存在");
            return null;
        }

        Log.i(TAG, String.format("Cursor isMoveToFirst %s  count %s", cursor.moveToFirst(), cursor.getCount()));

        int testCount = 0;
        if (cursor.getCount() > 0) {
            do {
                testCount += 1;
                String targetId = cursor.getString(cursor.getColumnIndex("targetId"));
                int categoryId = cursor.getInt(cursor.getColumnIndex("categoryId"));
                // categoryId  1代表私聊 3代表群聊
                if (categoryId == 1 && targetId.startsWith("M")) {
                    //IM用户
                    imIds.add(targetId);
                }
            } while (cursor.moveToNext());
        }

        Log.i(TAG, String.format("Cursor moveToNext testCount %s", testCount));
        cursor.close();

        Log.i(TAG, "queryMUserInfoList 查询群成员列表");
        Uri groupUri = Uri.parse("content://com.ucsrtc.im/discussionInfo");
        Cursor gCursor = mContext.getContentResolver().query(groupUri, null, null, null, null);
        if (gCursor != null) {
            Log.i(TAG, String.format("Cursor isMoveToFirst %s  count %s", gCursor.moveToFirst(), gCursor.getCount()));
            testCount = 0;
            if (gCursor.getCount() > 0) {
                do {
                    testCount += 1;
                    String discussionMembers = gCursor.getString(gCursor.getColumnIndex("discussionMembers"));
                    if (discussionMembers != null) {
                        String[] memberIds = discussionMembers.split(",");

                        if (memberIds != null) {
                            for (String memberId : memberIds) {
                                if (memberId.startsWith("M")) {
                                    imIds.add(memberId);
                                }
                            }
                        }
                    }
                } while (gCursor.moveToNext());
            }
            Log.i(TAG, String.format("Cursor moveToNext testCount %s", testCount));
            gCursor.close();
        } else {
            Log.i(TAG, "queryMUserInfoList 群成员列表不存在");
        }

        Long endTime = System.currentTimeMillis();
        Log.i(TAG, "queryIMFriends time =" + (endTime - startTime));

        return imIds;
    }

    /**
     * 同步IM历史消息记录
     */
    public void startSyncHistory(@NonNull Intent loginIntent, @NonNull SyncCallback callback) {
        // Without the source user database there is nothing to migrate, so the run counts as
        // complete.
        if (!skipDbCheck && UCSIMContentProvider.getUserDatabaseFile(AppConfig.getAppContext()) == null) {
            Log.i(TAG, "startSyncHistoryMessage 数据库不存在");
            callback.onComplete();
            return;
        }

        // Stage saved by an earlier run, or 0 when there is none. A value of 3 means the migration
        // already finished.
        int syncStatus = AppConfig.get(AppConfig.ConfigKey.uscSyncStatus, int.class, (Integer) 0);

        this.syncCallback = callback;

        if (syncStatus == 3) {
            Log.i(TAG, "消息记录同步已经完成");
            callback.onComplete();
            return;
        }

        // These fields must be set before any stage message is posted, because every stage reads
        // loginImId, context and appDatabase on the IO thread.
        loginImId = "U_" + AppConfig.getCurrentUser().LoginName;
        IMDatabaseHelper.Companion.openDatabase(loginImId);

        this.launchIntent = loginIntent;
        this.context = AppConfig.getAppContext();
        this.appDatabase = AppDatabase.Companion.getInstance(context);

        callback.onStart();

        if (skipDbCheck) {
            messageHandler.obtainMessage(4).sendToTarget();
        } else {
            // Resumes at the saved stage. For example, a run that died during group sync restarts
            // at 2 and rebuilds userIdMap through ensureImUsersLoaded.
            messageHandler.obtainMessage(syncStatus).sendToTarget();
        }
    }

    /**
     * Asks for access to /sdcard/ucsrtc. The grant is accepted only when the returned URI equals
     * SYNC_DIR_URI exactly; it is then persisted and used to wake the thread blocked in
     * waitStoragePermission.
     */
    public void openSyncDirectory(@NonNull Activity activity) {

        final String syncUri = SYNC_DIR_URI.toString();
        Log.d(TAG, String.format("Need Open Directory result Uri : %s", syncUri));

        dirRequestCount += 1;

        StorageUtils.requestDirectoryAccess(activity, "/sdcard/ucsrtc", new Function2<Integer, Uri, Unit>() {
            @Override
            public Unit invoke(Integer integer, Uri uri) {
                boolean success = false;
                if (integer == Activity.RESULT_OK && uri != null) {
                    String newUri = uri.toString();

                    Log.d(TAG, String.format("Open Directory result Uri : %s", newUri));

                    if (newUri.equals(syncUri)) {

                        AppConfig.put(AppConfig.ConfigKey.uscimDirUri, newUri);

                        // restoreUriPermission reads its grant flags from launchIntent, so
                        // launchIntent is replaced with this activity's intent before the call.
                        launchIntent = activity.getIntent();

                        success = restoreUriPermission();

                        Log.d(TAG, String.format("Save Directory Uri Permission: %s", success));

                        if (success) {
                            cancelStoragePermissionWait();
                        } else {
                            Log.e(TAG, "No Directory Uri Permission");
                        }
                    } else {
                        Log.e(TAG, "No Directory Uri Permission");
                    }
                } else {
                    Log.e(TAG, "No Directory Uri Permission");
                }
                // On the first failed request, the host is asked again through onPermissionNeeded.
                // From the second request on, the waiting thread is released without access so the
                // sync can go on.
                if (!success) {
                    if (dirRequestCount < 2) {
                        syncCallback.onPermissionNeeded();
                    } else {
                        cancelStoragePermissionWait();
                    }
                }
                return null;
            }
        });
    }

    /**
     * Takes a persistable grant on the saved directory URI. flags & 3 keeps only
     * FLAG_GRANT_READ_URI_PERMISSION and FLAG_GRANT_WRITE_URI_PERMISSION from launchIntent.
     * Returns false when no URI is saved or the grant throws SecurityException.
     */
    private boolean restoreUriPermission() {
        AppConfig.ConfigKey uscimDirUriKey = AppConfig.ConfigKey.uscimDirUri;
        String uriStr = AppConfig.get(uscimDirUriKey, String.class);
        if (!TextUtils.isEmpty(uriStr)) {
            try {
                Uri cUri = Uri.parse(uriStr);
                int flags = launchIntent.getFlags() & 3;
                if (Build.VERSION.SDK_INT >= 19) {
                    context.getContentResolver().takePersistableUriPermission(cUri, flags);
                }
                AppConfig.put(uscimDirUriKey, cUri.toString());
                return true;
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * 等待存储读写权限
     */
    private void waitStoragePermission() {
        // Checked once per instance. The calling thread blocks when storage is not mounted, a
        // storage permission is missing, or, on scoped storage, the directory grant cannot be
        // restored. onPermissionNeeded is raised first so the host can ask the user.
        if (!storageChecked) {
            storageChecked = true;
            if (!isStorageReady() || (IS_SCOPED_STORAGE && !restoreUriPermission())) {
                syncCallback.onPermissionNeeded();
                synchronized (permissionLock) {
                    try {
                        Log.i(TAG, "checkStoragePermission 开始等待用户授权。。。");
                        // wait() has no timeout, so the host must call cancelStoragePermissionWait
                        // whether access was granted or not. Otherwise this IO task stays blocked.
                        permissionLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Log.i(TAG, "checkStoragePermission 用户授权完成!!!");
                }
            }
        }
    }

    /**
     * Wakes every thread waiting on permissionLock. The waiter does not recheck access, so it
     * continues either way.
     */
    public void cancelStoragePermissionWait() {
        Log.i(TAG, "cancelStoragePermissionChecking");
        synchronized (permissionLock) {
            permissionLock.notifyAll();
        }
        Log.i(TAG, "cancelStoragePermissionChecking 已取消授权等待！");
    }


    /**
     * 转换UC用户Id格式为TICKTALK用户Id格式
     */
    public @NonNull
    String convertUserId(@Nullable String userId) {
        // "M" ids are looked up in userIdMap and get "U_": "M1" mapped to "abc" gives "U_abc". Any
        // other id gets "D_": "1001" gives "D_1001". An unmapped "M" id returns null and empty
        // input returns ""; callers treat both as not convertible.
        if (TextUtils.isEmpty(userId)) {
            return "";
        }
        String newId;
        if (userId.startsWith("M")) {
            newId = userIdMap.get(userId);
            if (newId != null) {
                //用户账号添加前缀"U_"
                newId = "U_" + newId;
            } else {
                Log.w(TAG, String.format("convertUseIdToTIM 无法将 %s 转换为用户账号，与此IM用户有关的消息都将放弃迁移！！！", userId));
            }
        } else {
            //设备账号添加前缀"D_"
            newId = "D_" + userId;
        }
        return newId;
    }

    /**
     * Produces a stable id, so a rerun gives the same msgId: 16 hex characters (positions 8 to 23)
     * of the digest, upper-cased, after "USCIM_". If digesting throws, the raw id is kept after
     * the prefix.
     */
    private String buildMsgId(String msgId) {
        try {
            msgId = KotlinExtensionsKt.md5(msgId).substring(8, 24).toUpperCase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return String.format("USCIM_%s", msgId);
    }

    /**
     * 保存消息到TIM SDK历史消息队列中
     *
     * @param msgId         IM消息ID
     * @param groupId       群组消息ID
     * @param sendUserId    消息发送者ID
     * @param receUserId    消息接收者ID
     * @param msgType       消息类型
     * @param sendTime      消息发送时间
     * @param msgContent    消息内容
     * @param attachmentUrl 一般为多媒体文件的URL路径
     */
    private void saveHistoryMessage(@NonNull String msgId,
                                    @Nullable String groupId,
                                    @NonNull String sendUserId,
                                    @Nullable String receUserId,
                                    int msgType,
                                    @NonNull String sendTime,
                                    String msgContent,
                                    String attachmentUrl) {

        // Group messages use TGroupChatMessage so the group id can be set; private messages use
        // the base type.
        TChatMessage message;
        if (groupId != null) {
            message = new TGroupChatMessage();

        } else {
            message = new TChatMessage();
        }

        if (groupId != null) {
            ((TGroupChatMessage) message).setGroupid(groupId);
        }

        // A sender that cannot be converted drops the message. A receiver is converted only when
        // given, which happens only for private chats.
        String SendUserId = convertUserId(sendUserId);

        if (TextUtils.isEmpty(SendUserId)) {
            return;
        }

        if (!TextUtils.isEmpty(receUserId)) {
            String tReceUserId = convertUserId(receUserId);
            if (TextUtils.isEmpty(tReceUserId)) {
                return;
            }
            message.setTo(tReceUserId);
        }

        message.setFrom(SendUserId);
        message.setMsgId(buildMsgId(msgId));

        // A group message is filed under its group. A private message is filed under the other
        // party: the receiver when the login account sent it, otherwise the sender.
        if (message instanceof TGroupChatMessage) {
            message.setSessionId(DaoKeys.Companion.toSessionId(groupId));
        } else {
            message.setSessionId(DaoKeys.Companion.toSessionId(loginImId.equals(SendUserId) ? message.getTo() : SendUserId));
        }

        //判断消息记录是否已经存在
        if (IMDaoHelper.Companion.isMessageExists(message)) {
            // Returning here, before any media copy, keeps a rerun from copying files again for
            // messages already stored.
            return;
        }

        // failed starts false, so text messages are saved. The media cases set it true and clear
        // it only when a file or link is usable. Any other msgType passes the switch with failed
        // still false.
        boolean failed = false;
        //判断消息操作
        switch (msgType) {
            case 1:
                message.setType(TMessageType.Text);
                message.setContent(msgContent);
                break;
            case 2: {
                //等待权限完成
                waitStoragePermission();

                message.setType(TMessageType.Picture);
                failed = true;
                // An attachmentUrl not starting with "/" is kept as a remote link and counts only
                // if getPictureUrl returns one. A local path is copied and counts once
                // localFilePath is set.
                if (!TextUtils.isEmpty(attachmentUrl)) {
                    if (!attachmentUrl.startsWith("/")) {
                        //作为远程链接处理
                        message.setContent(attachmentUrl);
                        failed = TextUtils.isEmpty(AppExtensionsKt.getPictureUrl(message));
                    } else {
                        File _file = new File(attachmentUrl);
                        if (_file.exists() && _file.length() > 0) {
                            copyFileToTimDir(message, _file);
                            failed = TextUtils.isEmpty(message.getLocalFilePath());
                        }
                    }
                }
                // A local path in msgContent is copied as well; when that file exists, it decides
                // failed last and overrides the attachmentUrl outcome.
                if (!TextUtils.isEmpty(msgContent)) {
                    if (msgContent.startsWith("/")) {
                        File _file = new File(msgContent);
                        if (_file.exists() && _file.length() > 0) {
                            copyFileToTimDir(message, _file);
                            failed = TextUtils.isEmpty(message.getLocalFilePath());
                        }
                    }
                }
                break;
            }
            case 3: {
                //等待权限完成
                waitStoragePermission();

                message.setType(TMessageType.Voice);
                failed = true;
                // Voice needs a local path and a positive duration. msgContent is parsed as the
                // duration, so "5" gives 5; a non-numeric value falls back to
                // MediaUtils.companion.getDuration on the copied file, or on attachmentUrl when
                // no copy was made. The message counts only if
                // the copy also set localFilePath.
                if (!TextUtils.isEmpty(attachmentUrl)) {
                    if (attachmentUrl.startsWith("/")) {
                        File oFile = new File(attachmentUrl);
                        if (oFile.exists() && oFile.length() > 0) {
                            copyFileToTimDir(message, oFile);
                        }

                        int duration = -1;

                        try {
                            duration = Integer.valueOf(msgContent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (duration == -1) {
                            String durationPath = TextUtils.isEmpty(message.getLocalFilePath()) ? attachmentUrl : message.getLocalFilePath();
                            duration = (int) MediaUtils.Companion.getAudioDuration(durationPath);
                        }

                        if (duration > 0) {
                            message.setContent(String.valueOf(duration));
                            failed = TextUtils.isEmpty(message.getLocalFilePath());
                        }
                    }
                }
                break;
            }
        }

        // Migrated messages are marked read and dated from sendTime as epoch milliseconds;
        // Long.parseLong throws on a non-numeric value.
        if (!failed) {
            message.setRead(true);
            message.setCreateTime(new Date(Long.parseLong(sendTime)));
            IMDaoHelper.Companion.saveData(message, false, null);
        }
    }

    /**
     * Copies the source into the message's resource directory under a random "ucsrtc_<uuid>" name,
     * with ".jpg" for pictures and ".amr" otherwise. setLocalFilePath runs only after the whole
     * copy succeeds, so callers detect failure by an empty localFilePath.
     */
    private void copyFileToTimDir(@NonNull TChatMessage message,
                                  @NonNull File oFile) {
        Uri uri = toDocumentUri(oFile);
        // No Uri means the file could not be found; the message gets no local file and the source
        // is left in place.
        if (uri == null) {
            Log.d(TAG, "copyFileToTIMResourceDir 无法获取到Uri：" + oFile.getAbsolutePath());
            return;
        }

        String resourceDirPath = TimSdk.getFileStoreHandlerStatic().getResourceDir(message);

        String ext = message.getType() == TMessageType.Picture ? ".jpg" : ".amr";

        File _destDir = new File(resourceDirPath);
        if (!_destDir.exists()) {
            _destDir.mkdirs();
        }

        File _destFile = new File(resourceDirPath, String.format("ucsrtc_%s%s", UUID.randomUUID().toString(), ext));

        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        ParcelFileDescriptor inputPFD = null;
        boolean copied = false;
        try {
            byte[] buf = new byte[1024];
            int len;
            // Reading through the content resolver lets the same code handle both file URIs and
            // document URIs from the granted tree.
            inputPFD = context.getContentResolver().openFileDescriptor(uri, "r");
            in = new BufferedInputStream(new FileInputStream(inputPFD.getFileDescriptor()));
            out = new BufferedOutputStream(new FileOutputStream(_destFile));
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
            message.setLocalFilePath(_destFile.getPath());
            copied = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each stream closes in its own try, so one failing close does not skip the others,
            // and the source is deleted only after all are closed.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {

            }

            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {

            }

            try {
                if (inputPFD != null) {
                    inputPFD.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            //删除原始文件
            if (!copied) {
                // The source is kept when the copy did not succeed.
            } else if ("file" == uri.getScheme()) {
                // File URIs are deleted directly and document URIs through DocumentFile. The
                // source is removed only after the copy succeeded.
                new File(uri.getPath()).delete();
            } else {
                DocumentFile.fromSingleUri(context, uri).delete();
            }
        }
    }

    /**
     * Below API 29, any path becomes a file URI. On scoped storage, paths under
     * /sdcard/ucsrtc/image or /voice are looked up in the granted tree by parent folder name, then
     * file name: /sdcard/ucsrtc/voice/A/1.amr resolves voice, then A, then 1.amr. Any miss returns
     * null, and other paths still get a file URI.
     */
    private Uri toDocumentUri(File file) {
        String path = file.getAbsolutePath();
        if (!IS_SCOPED_STORAGE) {
            return Uri.fromFile(file);
        }
        if (path.startsWith("/sdcard/ucsrtc/image")) {
            if (imageDir == null) {
                DocumentFile docDir = DocumentFile.fromTreeUri(context, SYNC_DIR_URI);
                if (docDir != null) {
                    imageDir = docDir.findFile("image");
                }
            }
            if (imageDir != null) {
                String subFolder = file.getParent();
                // Only the last segment of the parent path is used, so a file is found only when
                // it sits exactly one folder below image or voice.
                subFolder = subFolder.substring(subFolder.lastIndexOf('/') + 1);
                DocumentFile docFileDir = imageDir.findFile(subFolder);
                if (docFileDir != null) {
                    DocumentFile docFile = docFileDir.findFile(file.getName());
                    if (docFile != null) {
                        return docFile.getUri();
                    }
                }
            }
            return null;
        }
        if (path.startsWith("/sdcard/ucsrtc/voice")) {
            if (voiceDir == null) {
                DocumentFile docDir = DocumentFile.fromTreeUri(context, SYNC_DIR_URI);
                if (docDir != null) {
                    voiceDir = docDir.findFile("voice");
                }
            }
            if (voiceDir != null) {
                String subFolder = file.getParent();
                subFolder = subFolder.substring(subFolder.lastIndexOf('/') + 1);
                DocumentFile docFileDir = voiceDir.findFile(subFolder);
                if (docFileDir != null) {
                    DocumentFile docFile = docFileDir.findFile(file.getName());
                    if (docFile != null) {
                        return docFile.getUri();
                    }
                }
            }
            return null;
        }
        return Uri.fromFile(file);
    }

    /**
     * 判断当前存储器读写权限是否可以使用
     */
    private boolean isStorageReady() {
        // Ready only when external storage is mounted and both read and write permissions are
        // granted (0 is PERMISSION_GRANTED). An exception from getExternalStorageState counts as
        // not mounted.
        boolean bSDCardExist = false;
        try {
            bSDCardExist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bSDCardExist && (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == 0)
                && (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == 0);
    }

    /**
     * Host hooks: onStart when a run begins, onComplete when it finishes or has nothing to do, and
     * onError when a stage gives up. onPermissionNeeded means the host should get access and then
     * call openSyncDirectory or cancelStoragePermissionWait.
     */
    public interface SyncCallback {
        void onStart();

        void onComplete();

        void onError();

        void onPermissionNeeded();
    }
}
