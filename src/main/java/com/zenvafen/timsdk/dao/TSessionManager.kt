/*
 * The current user's sessions (friends and group chats) kept in memory over the user's database.
 * loadSessions reads them from the FriendColumns/GroupChatColumns tables, putSession stores and
 * caches one, syncData loads the cache and, when asked, refreshes both lists from the server
 * (TimSdk.getFriendGroups / getChatGroupList, whose handlers write the tables and call back here).
 * Users (ImUser) are looked up in TimSdk's cache, then the database. UnReadMsgStateRecord counts
 * the unread messages per session.
 */
package com.zenvafen.timsdk.dao

import android.os.SystemClock
import com.zenvafen.timsdk.RequestCallback
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.TimSdkLog
import com.zenvafen.timsdk.entity.BaseTMessage
import com.zenvafen.timsdk.entity.Friend
import com.zenvafen.timsdk.entity.FriendGroup
import com.zenvafen.timsdk.entity.GroupChat
import com.zenvafen.timsdk.entity.ImUser
import com.zenvafen.timsdk.entity.TGroupChatMessage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object TSessionManager {

    /**
     * Unread message counts by session; canNotify tells whether the next change is announced.
     */
    class UnReadMsgStateRecord {
        var canNotify = false
        val friendUnReadMap = ConcurrentHashMap<String, Long>()
        val groupUnReadMap = ConcurrentHashMap<String, Long>()
        val voipUnReadMap = ConcurrentHashMap<String, Long>()

        /** Friends with unread messages. */
        val hasUnReadMsgFriendSet: Set<String> get() = friendUnReadMap.filterValues { it > 0 }.keys

        fun setFriendUnReadMsgCountBySessionId(sessionId: String, count: Long) {
            friendUnReadMap[sessionId] = count
            notifyChanged()
        }

        fun setGroupUnReadMsgCountBySessionId(sessionId: String, count: Long) {
            groupUnReadMap[sessionId] = count
            notifyChanged()
        }

        fun changeVoipUnReadMsgCount(sessionId: String, delta: Long) {
            voipUnReadMap[sessionId] = (voipUnReadMap[sessionId] ?: 0L) + delta
            notifyChanged()
        }

        fun getTotalUnReadMsgCount(): Long = friendUnReadMap.values.sum() + groupUnReadMap.values.sum() + voipUnReadMap.values.sum()

        fun clearAllUnReadMsgRecord() {
            friendUnReadMap.clear()
            groupUnReadMap.clear()
            voipUnReadMap.clear()
        }

        private fun notifyChanged() {
            if (canNotify) {
                canNotify = false
                TimSdk.notifyMqttConnectStateChangedValue(TimSdk.mqttConnectState)
            }
        }
    }

    @JvmStatic
    val instance: TSessionManager get() = this

    private val sessions = ConcurrentHashMap<String, TSession>()

    @Volatile
    var unReadMsgStateRecord: UnReadMsgStateRecord? = null
        @JvmName("unReadMsgStateRecordValue") get

    @Volatile
    var lastSyncTime: Long = 0L

    private val syncing = AtomicBoolean(false)

    /** The session whose chat screen is open ("" when none). */
    @Volatile
    var currentSessionId: String = ""

    fun currentSessionCloudId(): String = currentSessionId

    fun getCurrentUserId(): String = currentSessionId

    // ------------------------------------------------------------------ sessions

    private fun keyOf(session: TSession): String = when (session) {
        is Friend -> session.fr_Friend_id
        is GroupChat -> session._id
        else -> session.id
    }

    @JvmStatic
    fun getSession(id: String?): TSession? {
        if (id.isNullOrEmpty()) return null
        return sessions[id] ?: sessions.values.firstOrNull { it.sessionId == id }
    }

    @JvmStatic
    fun findSession(id: String?): TSession? = getSession(id)

    @JvmStatic
    fun getSessions(): List<TSession> = sessions.values.sorted().reversed()

    @JvmStatic
    fun addSession(session: TSession) {
        sessions[keyOf(session)] = session
    }

    /** Caches the session; with save it is written to the database too. */
    @JvmStatic
    @JvmOverloads
    fun putSession(session: TSession, save: Boolean, load: Boolean = false) {
        addSession(session)
        if (save) IMDaoHelper.saveData(session, false, null)
        if (load) session.load(false)
    }

    @JvmStatic
    fun updateSession(session: TSession) = putSession(session, true)

    @JvmStatic
    fun removeSession(id: String) {
        val session = getSession(id) ?: return
        sessions.remove(keyOf(session))
        when (session) {
            is Friend -> IMDaoHelper.deleteFriend(session.fr_Friend_id, false, null)
            is GroupChat -> IMDaoHelper.deleteChatGroup(session._id, false, true, null)
        }
    }

    /** Marks a friend as deleted in the database and drops the session. */
    @JvmStatic
    fun markFriendRemoved(friendId: String, keepMessages: Boolean) {
        val session = sessions.remove(friendId)
        if (session is Friend) {
            session.fr_State = Friend.STATE_DELETED
            IMDaoHelper.saveData(session, false, null)
        }
        if (!keepMessages) session?.let { IMDaoHelper.clearAllMessages(it.sessionId, false, false, null) }
    }

    @JvmStatic
    fun getFriends(onlyFriends: Boolean): List<Friend> =
        sessions.values.filterIsInstance<Friend>().filter { !onlyFriends || it.fr_State == Friend.STATE_ADDED }

    @JvmStatic
    fun findFriends(onlyFriends: Boolean): List<Friend> = getFriends(onlyFriends)

    @JvmStatic
    fun getFriendSessions(): List<Friend> = getFriends(true)

    @JvmStatic
    fun getGroupChats(): List<GroupChat> = sessions.values.filterIsInstance<GroupChat>()

    @JvmStatic
    fun updateGroupMemberInfo(group: GroupChat) {
        addSession(group)
        group.Member?.forEach { member ->
            member.uinfo?.let { TimSdk.imUserCache.put(it._id, it) }
        }
    }

    /** Empties the cache; with clearRecord the unread counts go too. */
    @JvmStatic
    @JvmOverloads
    fun clearSessions(clearRecord: Boolean = false, clearSyncTime: Boolean = false) {
        sessions.clear()
        if (clearRecord) unReadMsgStateRecord?.clearAllUnReadMsgRecord()
        if (clearSyncTime) lastSyncTime = 0L
    }

    /** Drops cached friends and/or groups before they are reloaded. */
    @JvmStatic
    fun clearCachedSessions(friends: Boolean, groups: Boolean) {
        sessions.entries.removeIf { (friends && it.value is Friend) || (groups && it.value is GroupChat) }
    }

    @JvmStatic
    fun resetSessionState() {
        clearSessions(true, true)
        currentSessionId = ""
    }

    /**
     * Loads friends and group chats of the current user from the database into the cache.
     * sync waits for both reads.
     */
    @JvmStatic
    fun loadSessions(sync: Boolean, version: Int, loadInfo: Boolean) {
        if (IMDatabaseHelper.getDatabase() == null) {
            TimSdk.curUserId?.takeIf { it.isNotEmpty() }?.let { IMDatabaseHelper.initDatabase(it) } ?: return
        }
        val latch = CountDownLatch(2)
        IMDaoHelper.queryAllFriend(false, !sync) { list ->
            list?.forEach { addSession(it) }
            latch.countDown()
        }
        IMDaoHelper.queryChatGroupList(false, "", !sync) { list ->
            list?.forEach { addSession(it) }
            latch.countDown()
        }
        if (sync) latch.await(5, TimeUnit.SECONDS)
        if (loadInfo) sessions.values.forEach { it.load(false) }
    }

    fun isSyncing(): Boolean = syncing.get()

    /**
     * Loads the cached sessions (onCacheLoaded hears about it), then with needSync refreshes them
     * from the server; callback runs when done.
     */
    @JvmStatic
    fun syncData(needSync: Boolean, version: Int, showLog: Boolean, onCacheLoaded: (() -> Unit)? = null, callback: (() -> Unit)? = null) {
        TimSdk.executeTask(true) {
            if (sessions.isEmpty()) loadSessions(true, version, false)
            onCacheLoaded?.invoke()
            if (needSync) {
                startFullSync { callback?.invoke() }
            } else {
                callback?.invoke()
            }
        }
    }

    @JvmStatic
    fun syncData(needSync: Boolean, version: Int, showLog: Boolean, callback: () -> Unit) =
        syncData(needSync, version, showLog, null, callback)

    @JvmStatic
    fun syncDataFromNetwork(callback: () -> Unit) {
        startFullSync(callback)
    }

    /** Callbacks of the running sync, its own and those asked for while it runs. */
    private val syncWaiters = ArrayList<() -> Unit>()

    /**
     * Refreshes friends and groups from the server; returns a task that cancels the callback.
     * Asked for while a sync runs, it starts none and calls back when that one ends.
     */
    @JvmStatic
    fun startFullSync(callback: (() -> Unit)? = null): () -> Unit {
        val cancelled = AtomicBoolean(false)
        synchronized(syncWaiters) {
            syncWaiters.add { if (!cancelled.get()) callback?.invoke() }
            if (!syncing.compareAndSet(false, true)) return { cancelled.set(true) }
        }
        lastSyncTime = SystemClock.elapsedRealtime()
        val pending = java.util.concurrent.atomic.AtomicInteger(2)
        val done = {
            if (pending.decrementAndGet() == 0) {
                val waiters = synchronized(syncWaiters) {
                    syncing.set(false)
                    syncWaiters.toList().also { syncWaiters.clear() }
                }
                waiters.forEach { it() }
            }
        }
        TimSdk.getFriendGroups(object : RequestCallback<List<FriendGroup>>() {
            override fun onResult(errorCode: Int, o: List<FriendGroup>?) {
                super.onResult(errorCode, o)
                done()
            }
        })
        TimSdk.getChatGroupList(object : RequestCallback<List<GroupChat>>() {
            override fun onResult(errorCode: Int, o: List<GroupChat>?) {
                super.onResult(errorCode, o)
                done()
            }
        })
        return { cancelled.set(true) }
    }

    // ------------------------------------------------------------------ users

    @JvmStatic
    fun findImUser(userId: String?): ImUser? {
        if (userId.isNullOrEmpty()) return null
        return TimSdk.imUserCache.get(userId) ?: (sessions[userId] as? Friend)?.uinfo
    }

    @JvmStatic
    fun findUser(userId: String): ImUser? = findImUser(userId) ?: getImUser(userId, false)

    @JvmStatic
    @JvmOverloads
    fun getImUser(userId: String, refresh: Boolean = false): ImUser? = TimSdk.getImUser(userId, refresh)

    @JvmStatic
    @JvmOverloads
    fun getUser(userId: String, refresh: Boolean = false): ImUser? = findImUser(userId) ?: TimSdk.getImUser(userId, refresh)

    @JvmStatic
    fun getUserByCallId(callId: String): ImUser? = getUser(callId, false)

    /** Asks the server for the user's info unless cached (always with force). */
    @JvmStatic
    fun fetchUserInfo(userId: String, force: Boolean) {
        if (force || findImUser(userId) == null) TimSdk.findFriend(userId, object : RequestCallback<ImUser?>() {})
    }

    @JvmStatic
    fun requestUserRefresh(userId: String, force: Boolean) = fetchUserInfo(userId, force)

    @JvmStatic
    fun requestUserInfoUpdate(userId: String, force: Boolean) = fetchUserInfo(userId, force)

    // ------------------------------------------------------------------ unread state

    @JvmStatic
    fun getUnReadMsgStateRecord(): UnReadMsgStateRecord? = findUnReadMsgStateRecord(true)

    @JvmStatic
    fun peekUnReadMsgStateRecord(): UnReadMsgStateRecord? = unReadMsgStateRecord

    /** The record, created when create is set and there is a user. */
    @JvmStatic
    fun findUnReadMsgStateRecord(create: Boolean): UnReadMsgStateRecord? {
        if (unReadMsgStateRecord == null && (create || !TimSdk.curUserId.isNullOrEmpty())) {
            unReadMsgStateRecord = UnReadMsgStateRecord()
        }
        return unReadMsgStateRecord
    }

    /** A stored incoming message: its session takes it as latest and counts it unread. */
    @JvmStatic
    fun onMessageArrived(message: BaseTMessage) {
        val session = getSession(if (message is TGroupChatMessage) message.groupid else message.getSessionCloudId(TimSdk.curUserId ?: ""))
            ?: getSession(message.sessionId)
        if (session != null) {
            session.latestNewMessage = message
            if (!message.isRead) session.unReadCount = session.unReadCount + 1
        }
        if (!message.isRead) {
            findUnReadMsgStateRecord(true)?.apply {
                canNotify = true
                if (message is TGroupChatMessage) setGroupUnReadMsgCountBySessionId(message.sessionId, (groupUnReadMap[message.sessionId] ?: 0L) + 1)
                else setFriendUnReadMsgCountBySessionId(message.sessionId, (friendUnReadMap[message.sessionId] ?: 0L) + 1)
            }
        }
        TimSdkLog.debug(msg = "onMessageArrived ${message.msgId} session ${message.sessionId}")
    }
}
