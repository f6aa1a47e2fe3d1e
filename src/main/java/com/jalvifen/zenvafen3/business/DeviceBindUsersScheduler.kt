/*
 * Keeps the logged-in user's device bindings, each device's bound users, cached phone books and IM
 * contact names in step with the server. startRunning launches one daemon thread that runs a pass
 * for as long as a user stays logged in. Each pass requests the bound devices, sometimes each
 * device's bound users and the current device's phone book, notifies the RefreshListener, then
 * waits on lock for the interval; stop and tryRefresh end that wait with notifyAll. Contact
 * updates go through the main-looper handler into imContacts, and a debounced ContactRefreshTask
 * saves them on a single executor.
 */
package com.jalvifen.zenvafen3.business

import android.content.ContentValues
import android.os.Looper
import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.RequestSender
import com.zenvafen.timsdk.RequestCallback
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.TimSdkLog
import com.zenvafen.timsdk.dao.DaoKeys
import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.dao.IMDatabaseHelper
import com.zenvafen.timsdk.dao.TSessionManager
import com.zenvafen.timsdk.entity.Friend
import com.zenvafen.timsdk.entity.FriendGroup
import com.zenvafen.timsdk.entity.ImUser
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.db.AppDatabase
import com.jalvifen.zenvafen3.entity.Contact
import com.jalvifen.zenvafen3.entity.DeviceBindUsers
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.entity.IMContact
import com.jalvifen.zenvafen3.utils.LifecycleTaskHandler
import com.jalvifen.zenvafen3.utils.LogUtil
import com.jalvifen.zenvafen3.utils.PhoneNumberFormatter
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.getCurrentProcessName
import com.jalvifen.zenvafen3.utils.withLock
import com.jalvifen.zenvafen3.utils.withParams
import java.util.Collections
import kotlin.concurrent.thread

class DeviceBindUsersScheduler {
    /**
     * Drains imContacts in two steps: saveContacts writes every pending entry off the main thread,
     * then posts refreshAndPrune to the main handler with the ids it handled.
     */
    private object ContactRefreshTask {
        internal fun refreshAndPrune(
            shouldRefreshFriendGroup: Boolean,
            userIds: Set<String>
        ) {
            // The SDK reloads friend data only when at least one saved contact had type 1. One id
            // reloads that single friend, several ids reload the whole group list, and an empty
            // set asks for nothing.
            if (shouldRefreshFriendGroup) {
                if (userIds.size == 1) {
                    TimSdk.findFriend(
                        userIds.first(),
                        object : RequestCallback<ImUser>() {})
                } else if (userIds.size > 1) {
                    TimSdk.getFriendGroups(object :
                        RequestCallback<List<FriendGroup>>() {})
                }
            }
            // Each id handled by saveContacts is removed from imContacts here, on the main thread,
            // which is the same thread storeImContact writes from.
            for (userId in userIds) {
                imContacts.remove(userId)
            }
        }

        internal fun saveContacts() {
            // LinkedHashSet keeps the ids in map iteration order.
            val userIds: MutableSet<String> = LinkedHashSet()
            var shouldRefreshFriendGroup = false
            val pending = synchronized(imContacts) { imContacts.toMap() }
            for (contact in pending.values) {
                val userId = contact._id
                // A missing user name is stored as an empty nickname rather than null.
                val value = contact.UserName ?: ""
                val imgUUid = contact.ImageId
                val userInfo = TSessionManager.findImUser(userId)
                val session = TSessionManager.getSession(userId)
                val friend = session as? Friend
                // For a known IM user, the nickname and image are overwritten. If the session is a
                // Friend, its remark name is cleared and initFriendName runs on the new user info
                // before the friend is saved.
                if (userInfo != null) {
                    userInfo.NickName = value
                    userInfo.User_img_uuid = imgUUid
                    if (friend != null) {
                        friend.uinfo = userInfo
                        friend.fr_Friend_RemarkName = ""
                        friend.initFriendName()
                        IMDaoHelper.saveData(friend)
                    }
                    IMDaoHelper.saveData(userInfo)
                } else {
                    // For an unknown user, a new ImUser is built from the id, name and image.
                    val imUser =
                        ImUser(userId, value, imgUUid)
                    IMDaoHelper.saveData(imUser)
                }
                // Without a Friend session, the nickname column of the friend table is written
                // directly for the row whose primary column equals userId.
                if (friend == null) {
                    // 當前沒有聯系人則更新對應的朋友昵稱
                    val columns = DaoKeys.FriendColumns
                    val tabName = columns.getTableName("")
                    val whereClause = columns.getPrimaryColumn().toString() + " = ?"
                    val values = ContentValues()
                    values.put(columns.columnNickNameField.columnName, value)
                    IMDatabaseHelper.update(tabName, whereClause, values, arrayOf<Any>(userId))
                }
                // Once any contact in the batch has type 1, the flag stays true for the rest of
                // the batch.
                shouldRefreshFriendGroup = shouldRefreshFriendGroup || contact.Type == 1
                userIds.add(contact._id)
            }

            // 主線程刷新
            handler.post {
                // The database work above runs on Schedulers.singleExecutor. The SDK refresh and
                // the map pruning are handed back to the main looper.
                val newer = synchronized(imContacts) {
                    imContacts.filter { (id, c) -> id in userIds && c !== pending[id] }
                }
                refreshAndPrune(shouldRefreshFriendGroup, userIds)
                imContacts.putAll(newer)
            }
        }
    }

    /**
     * Invoked on whichever thread calls it. The scheduler loop calls it from its own thread while
     * holding lock.
     */
    interface RefreshListener {
        fun onRefresh2()
    }

    /**
     * Only name and the normalized number are kept. The stored telNo is the trimmed input passed
     * through PhoneNumberFormatter.getOriginalMobile.
     */
    class PhoneContact(val name: String, icon: String, telNo: String) {
        var telNo: String = telNo
            private set

        init {
            this.telNo = PhoneNumberFormatter.digitsOnly(telNo.trim()) // 選單手機號過濾
        }
    }


    companion object {

        /**
         * Single listener slot; setting a new listener replaces the previous one.
         */
        private var listener: RefreshListener? = null

        /**
         * Clears the slot only when the given listener equals the one registered, so removing an
         * old listener cannot drop a newer one.
         */
        fun removeRefreshListener(mOnDeviceBindUsersRefreshListener: RefreshListener) {
            if (listener == mOnDeviceBindUsersRefreshListener) {
                listener = null
            }
        }

        fun setRefreshListener(listener: RefreshListener?) {
            Companion.listener = listener
        }


        /**
         * Set by startRunning and cleared by stop, or when the loop finds no logged-in user. It
         * prevents a second thread from being launched.
         */
        private var running = false
        /**
         * Set true when the thread starts, so only that first pass fetches each device's bound
         * users. The pass itself and tryRefresh set it back to false.
         */
        private var refreshing = false // 取得綁定設備後是否再載入各設備的綁定用戶
        /**
         * The loop reads it under lock at the start of each pass.
         */
        private var enabled = true // 允許刷新

        /**
         * Monitor for the interval wait. stop and tryRefresh call notifyAll on it to end the wait
         * early.
         */
        private val lock = Object()
        /**
         * Default value only. startRunning always overwrites it with its argument, which is 600
         * unless given; the loop waits for interval × 1000L ms, e.g. 600 → 600000 ms.
         */
        private var refreshIntervalSeconds = 60 * 15 // 重新整理時間間隔(秒)
        /**
         * Pending contact updates keyed by IM id, which starts with "U_" or "D_". A later update
         * for the same id replaces the earlier one before it is saved.
         */
        private val imContacts: MutableMap<String, IMContact> = Collections.synchronizedMap(mutableMapOf())

        private fun initDatabase(database: AppDatabase) {
        }

        /**
         * Returns null when no phone-book map exists and when the serial number has no entry. A
         * fetched phone book with no numbers is cached as an empty list, which is non-null, so the
         * loop does not fetch it again.
         */
        fun getCachedContacts(serialnumber: String): List<PhoneContact>? {
            val phoneBooks: MutableMap<String, List<PhoneContact>>? = AppConfig.get(AppConfig.ConfigKey.childPhoneContacts, MutableMap::class.java) as? MutableMap<String, List<PhoneContact>>
            return if (phoneBooks != null) phoneBooks[serialnumber] else null
        }

        /**
         * Asynchronous. The callback builds PhoneContact entries, skips contacts whose PL is null
         * or empty, and caches the list under the serial number. An invalid response caches
         * nothing, so the next pass fetches again.
         */
        fun fetchPhoneBook(serialnumber: String) {
            val phoneBookApi = ZenvafenApi.getPhoneBookV3520.api
            RequestSender.execute(
                phoneBookApi.withParams(
                    "Serialnumber" to serialnumber,
                ), object : ZenvafenApi.ResultCallback<List<Contact>>() {
                    override fun onResult(call: ApiCall?, r: ZenvafenApi.ApiResponse<List<Contact>>?) {
                        if (!isValidResponse(r)) return

                        val phoneContacts: MutableList<PhoneContact> = ArrayList<PhoneContact>()
                        // The isValidResponse check above is what the non-null assertion on r
                        // relies on.
                        val contacts: List<Contact> = r!!.data
                        for (contact in contacts) {
                            val tel = contact.PL
                            if (!tel.isNullOrEmpty()) phoneContacts.add(
                                PhoneContact(
                                    contact.Name, contact.Icon,
                                    tel
                                )
                            )
                        }
                        cacheContacts(serialnumber, phoneContacts)
                    }
                })
        }

        /**
         * Calls the listener on the caller's thread, without the enabled or login checks that the
         * loop applies.
         */
        fun notifyListener() {
            listener?.onRefresh2()
        }


        @Synchronized
        fun cacheContacts(serialnumber: String, contacts: List<PhoneContact>) {
            var phoneBooks: MutableMap<String, List<PhoneContact>>? = AppConfig.get(AppConfig.ConfigKey.childPhoneContacts, MutableMap::class.java) as? MutableMap<String, List<PhoneContact>>
            if (phoneBooks == null) {
                phoneBooks = Collections.synchronizedMap(LinkedHashMap<String, List<PhoneContact>>())
                AppConfig.put(AppConfig.ConfigKey.childPhoneContacts, phoneBooks)
            }
            phoneBooks!![serialnumber] = contacts
        }

        /**
         * The interval is stored before the process and running checks, so calling again while
         * running still changes the next wait. The loop runs only in the main process, where the
         * package name equals the process name.
         */
        fun startRunning(interval: Int = 600) {
            refreshIntervalSeconds = interval
            val context = AppConfig.getAppContext()
            if (context.packageName != getCurrentProcessName(context))
                return
            if (running) return
            running = true

            AppConfig.getSet(AppConfig.ConfigKey.noAllowedBoundDevices, String::class.java)
            initDatabase(AppDatabase.getDatabase(AppConfig.getAppContext()))
            // The loop exits only when running is false, either after stop wakes it or when no
            // user is logged in. An exception in a pass is printed and the loop goes on.
            thread(start = true, isDaemon = true, name = "IMContactSchedulerThread", priority = 10) {
                enabled = true
                refreshing = true

                while (running) {
                    try {
                        val currentUser = AppConfig.getCurrentUser()
                        // A missing or logged-out user ends the thread, and running becomes false
                        // so that a later startRunning or tryRefresh launches a new thread.
                        if (currentUser != null && currentUser.isLogined) {
                            var isEnabled = false
                            synchronized(lock) {
                                isEnabled = enabled
                            }
                            var isUserDevLoaded = false
                            if (isEnabled) {
                                LogUtil.i("DeviceBindUsersScheduler", "start refreshing ...")

                                val deviceBindUsersApi = ZenvafenApi.getBindDevicesByLoginName.api
                                RequestSender.send(
                                    deviceBindUsersApi.withParams(
                                        "LoginName" to currentUser.getLoginName(),
                                        "deviceTypeids" to AppConfig.SupportDeviceType.getAllSupportDeviceType(),
                                    ), object : ZenvafenApi.ResultCallback<List<Device_Bind>>() {
                                        // The response is ignored if the user logged out or
                                        // changed during the request, so one account's bindings
                                        // are not stored while another account is current.
                                        override fun onResult(call: ApiCall?, r: ZenvafenApi.ApiResponse<List<Device_Bind>>?) {
                                            if (!isValidResponse(r)) return
                                            val user = AppConfig.getCurrentUser()
                                            if (user == null || !user.isLogined || user.getLoginName() != currentUser.getLoginName())
                                                return;
                                            val usersBinds: List<Device_Bind> = r!!.data
                                            // The full binding list is stored before the
                                            // current-device check, so it is kept even when the
                                            // callback returns early below.
                                            AppConfig.put(AppConfig.ConfigKey.deviceBinds, usersBinds)
                                            val current = AppConfig.getCurrentDeviceBind()
                                            // Each binding refreshes its device's update time. The
                                            // binding matching the current device replaces
                                            // currentDeviceBind only for the same login name;
                                            // otherwise the callback returns before
                                            // isUserDevLoaded is set or bound users are loaded.
                                            for (userBind in usersBinds) {
                                                userBind.Dev?.refreshUpdateTime()
                                                if (current != null && userBind.Serialnumber == current.Serialnumber) {
                                                    if (currentUser.getLoginName() == AppConfig.getCurrentUser()?.LoginName
                                                        && userBind.getLoginName() == currentUser.LoginName
                                                    ) { // 更新當前設備
                                                        AppConfig.put(AppConfig.ConfigKey.currentDeviceBind, userBind)
                                                    }
                                                    else return
                                                }
                                            }
                                            isUserDevLoaded = true
                                            // Only the first pass after the thread starts loads
                                            // bound users per device, because refreshing is
                                            // cleared here and tryRefresh sets it to false.
                                            if (refreshing) {
                                                refreshing = false
                                                for (userBind in usersBinds) {
                                                    val cu = AppConfig.getCurrentUser()
                                                    // Stops sending per-device requests as soon as the
                                                    // current user no longer matches the user this pass
                                                    // started with.
                                                    if (!(currentUser.getLoginName() == cu?.LoginName && (cu == null || cu.isLogined)))
                                                        return
                                                    // Disabled bindings get no bound-user request.
                                                    if (!userBind.IsEnable)
                                                        continue;

                                                    RequestSender.send(
                                                        ZenvafenApi.getBindUsersBySerialNumber.api
                                                            .withBody("{\"Serialnumber\":\"" + userBind.Serialnumber + "\"}"),
                                                        object :
                                                            ZenvafenApi.ResultCallback<List<Device_Bind>>() {
                                                            override fun onResult(call: ApiCall?, r: ZenvafenApi.ApiResponse<List<Device_Bind>>?) {
                                                                if (!isValidResponse(r)) return
                                                                val deviceBindUsers = DeviceBindUsers()
                                                                deviceBindUsers.devImei = userBind.Serialnumber
                                                                val bindUsers = ArrayList<String?>()
                                                                var mainUser: String? = null
                                                                // Enabled non-main bindings become secondary users,
                                                                // and the main binding's login name is kept
                                                                // separately. Every binding with user info and a
                                                                // non-empty login name is passed to
                                                                // updateUserImContact to refresh its IM name and
                                                                // image.
                                                                for (bind in r!!.data) {
                                                                    if (bind.IsEnable && !bind.IsMain) {
                                                                        bindUsers.add(bind.LoginName)
                                                                    }
                                                                    if (bind.IsMain) {
                                                                        mainUser = bind.LoginName
                                                                    }
                                                                    val info = bind.Userinfo
                                                                    if (info != null && !info.LoginName.isNullOrEmpty()) {
                                                                        updateUserImContact(info.LoginName, info.Username, info.User_img)
                                                                    }
                                                                }
                                                                // 主綁定用戶放在第一位, 沒有則以 null 佔位
                                                                if (mainUser != null) {
                                                                    if (bindUsers.size > 0) {
                                                                        bindUsers.add(0, mainUser)
                                                                    } else {
                                                                        bindUsers.add(mainUser)
                                                                    }
                                                                } else if (bindUsers.size > 0) {
                                                                    bindUsers.add(0, null)
                                                                } else {
                                                                    bindUsers.add(null)
                                                                }
                                                                deviceBindUsers.bindUsers = bindUsers.toTypedArray()
                                                                DeviceBindUsers.saveBindUsers(deviceBindUsers)
                                                            }
                                                        })
                                                }
                                            }
                                        }
                                    })
                            }

                            // Fetched only while the current device's phone book is not cached. A
                            // failed send is printed and tried again on the next pass.
                            val current: Device_Bind? = AppConfig.getCurrentDeviceBind()
                            val cacheSerialNumber = current?.Serialnumber
                            if (!cacheSerialNumber.isNullOrEmpty() && getCachedContacts(cacheSerialNumber) == null) {
                                try {
                                    fetchPhoneBook(cacheSerialNumber!!)
                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                }
                            }

                            // The listener is notified only when the pass was enabled,
                            // isUserDevLoaded is true, and the same user is still logged in.
                            lock.withLock {
                                if (isEnabled) {
                                    if (isUserDevLoaded && currentUser.getLoginName() == AppConfig.getCurrentUser()?.getLoginName())
                                    {
                                        LogUtil.i("DeviceBindUsersScheduler", "onRefreshDeviceBindUsers")
                                        listener?.onRefresh2()
                                    }
                                }

                                try {
                                    // wait releases lock while waiting, so stop and tryRefresh can
                                    // enter withLock and call notifyAll to end the interval early.
                                    // When the wait times out, the next pass starts.
                                    lock.wait(refreshIntervalSeconds * 1000L)
                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                }
                            }
                        } else {
                            running = false
                            break
                        }

                    } catch (ex: java.lang.Exception) {
                        ex.printStackTrace()
                    }
                }
            }
        }


        /**
         * Clears running and wakes the waiting thread, which then leaves the loop at the while
         * check.
         */
        fun stop() {
            lock.withLock {
                running = false
                lock.notifyAll()
            }
        }

        /**
         * Starts the thread with the default 600-second interval if it is not running, then wakes
         * the wait so a new pass starts at once. refreshing is set to false, so that pass reloads
         * the device bindings but not each device's bound users.
         */
        fun tryRefresh() {
            LogUtil.i("DeviceBindUsersScheduler", "tryRefresh")
            if (!running) {
                startRunning()
            }
            lock.withLock {
                enabled = true
                refreshing = false
                lock.notifyAll()
            }
        }
        /**
         * Main-looper handler used by the contact update path. Code 1 marks the pending batch
         * save.
         */
        private val handler = LifecycleTaskHandler(Looper.getMainLooper())


        /**
         * Each call posts its own store 16 ms later. removeMessages(1) cancels a batch save that
         * is still pending, not stores posted earlier, so every update reaches imContacts.
         */
        fun updateImContactInfo(
            userId: String,
            nickName: String,
            imgId: String,
            isGroup: Boolean
        ) {
            TimSdkLog.i(
                msg = "updateImContactInfo" +
                        "  userId $userId" +
                        "  nickName $nickName" +
                        "  imgId $imgId"
            )

            handler.removeMessages(1)
            handler.postDelayed({ storeImContact(userId, isGroup, imgId, nickName) }, 16)

        }

        /**
         * Debounces saving: each store removes code-1 messages and sends a new code-1 task after
         * 200 ms. Three updates 50 ms apart therefore end in one saveContacts run, about 200 ms
         * after the last, on Schedulers.singleExecutor.
         */
        private fun storeImContact(
            userId: String,
            isGroup: Boolean,
            imgId: String,
            nickName: String
        ) {
            // A type of 1, which is set when isGroup is true, is what makes saveContacts ask the
            // SDK to reload friend data.
            val imContact = IMContact(
                userId, "", if (isGroup) 1 else 0,
                imgId
            )
            imContact.UserName = nickName
            imContacts[userId] = imContact
            // 合併短時間內的多次更新
            handler.removeMessages(1)
            handler.sendTaskDelayed(1, 200) {
                Schedulers.singleExecutor
                    .execute { ContactRefreshTask.saveContacts() }
            }

        }

        /**
         * Device contacts are keyed as "D_" followed by the serial number.
         */
        fun updateDeviceImContact(
            serialnumber: String,
            nickName: String,
            imgId: String,
            isDeleted: Boolean = false
        ) {
            updateImContactInfo(
                "D_$serialnumber", nickName, imgId, isDeleted
            )
        }

        /**
         * User contacts are keyed as "U_" followed by the account, such as the login names taken
         * from bound-user responses.
         */
        fun updateUserImContact(
            account: String,
            nickName: String,
            imgId: String,
            isDeleted: Boolean = false
        ) {
            updateImContactInfo(
                "U_$account", nickName, imgId, isDeleted
            )
        }
    }
}
