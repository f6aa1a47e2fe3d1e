/*
 * Keeps in-memory login records for the current user in two lists, type 0 (IM) and type 1 (GPS),
 * backed by database rows through IMDaoHelper and IMDatabaseHelper. switchUser must run first: it
 * clears state on a user change and loads both lists only when the id equals
 * TimSdk.getCurUserId(). insertOAuthInfo writes a record to the database and places it in its
 * list, newest loginTime first, and the getters and findOAuthInfo read those lists. Multi-step
 * walks lock on the list itself.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.dao.IMDatabaseHelper
import com.zenvafen.timsdk.dao.DaoKeys.OAuthInfoColumns
import com.zenvafen.timsdk.entity.OAuthInfo
import java.util.ArrayList
import java.util.Collections

class OAuthInfoManager {
    // OAuthInfo 的 type: 0 为 IM, 1 为 GPS
    companion object {
        /**
         * Last record returned by getImOAuthInfo. It is reused while the same authId is asked for
         * and is replaced, possibly with null, on a miss.
         */
        private var currentImOAuthInfo: OAuthInfo? = null

        private var currentGpsOAuthInfo: OAuthInfo? = null

        @Volatile
        private var isImListLoaded: Boolean = false

        @Volatile
        private var isGpsListLoaded: Boolean = false

        /** IM的最近登陆信息 */
        private val imOAuthInfoList: MutableList<OAuthInfo> = Collections.synchronizedList(ArrayList())

        /** GPS的最近登陆信息 */
        private val gpsOAuthInfoList: MutableList<OAuthInfo> = Collections.synchronizedList(ArrayList())

        /**
         * User whose lists are loaded. reset empties it, so the next switchUser reloads
         * everything.
         */
        @Volatile
        private var curUserId: String = ""

        /**
         * Caps above which loading asks the database to trim (IM 100, GPS 50). The in-memory list
         * still holds every loaded row.
         */
        private var imListLimit: Int = 100

        private var gpsListLimit: Int = 50

        @JvmStatic
        fun getGpsOAuthInfo(oauthId: String): OAuthInfo? {
            // A null cache never matches, so it triggers a scan. An id that is not listed stores
            // null, so repeated misses scan every time.
            if (currentGpsOAuthInfo?.authId != oauthId) {
                synchronized(gpsOAuthInfoList) {
                    var cur: OAuthInfo? = null
                    for (temp in gpsOAuthInfoList) {
                        if (temp.authId == oauthId) {
                            cur = temp
                            break
                        }
                    }
                    currentGpsOAuthInfo = cur
                }
            }
            return currentGpsOAuthInfo
        }

        @JvmStatic
        fun getImOAuthInfo(oauthId: String): OAuthInfo? {
            if (currentImOAuthInfo?.authId != oauthId) {
                synchronized(imOAuthInfoList) {
                    var cur: OAuthInfo? = null
                    for (temp in imOAuthInfoList) {
                        if (temp.authId == oauthId) {
                            cur = temp
                            break
                        }
                    }
                    currentImOAuthInfo = cur
                }
            }
            return currentImOAuthInfo
        }

        @JvmStatic
        @Synchronized
        fun switchUser(curUserId: String) {
            if (curUserId.isEmpty()) {
                return
            }
            // A new user drops all cached state first. If the id is not yet TimSdk's current user,
            // the lists stay unloaded until a later call with the same id.
            if (curUserId != this.curUserId) {
                reset()
                this.curUserId = curUserId
                if (TimSdk.getCurUserId() == curUserId) {
                    IMDatabaseHelper.openDatabase(curUserId)
                    loadImOAuthInfo()
                    loadGpsOAuthInfo()
                }
            } else {
                // For the same user, this reopens the database and loads only the lists not yet
                // loaded, for example after an earlier empty client id.
                if (TimSdk.getCurUserId() == curUserId) {
                    //curUserId和当前初始化的用户是一致的
                    IMDatabaseHelper.openDatabase(curUserId)
                    //当前IM列表未加载，则进行加载操作
                    if (!isImListLoaded) {
                        loadImOAuthInfo()
                    }
                    if (!isGpsListLoaded) {
                        loadGpsOAuthInfo()
                    }
                }
            }
        }

        private fun loadGpsOAuthInfo() {
            val clientId = TimSdk.getClientId()
            // An empty client id leaves the loaded flag false, so the next switchUser retries the
            // load.
            if (clientId.isNotEmpty()) {
                val storedList: List<OAuthInfo> = IMDaoHelper.getOAuthInfoList(clientId, 1)
                isGpsListLoaded = true
                gpsOAuthInfoList.clear()
                gpsOAuthInfoList.addAll(storedList)
                // Trimming passes the loginTime at index limit − 1. For example, with 120 GPS rows
                // and a limit of 50, it passes the 50th row's time.
                if (storedList.size > gpsListLimit) {
                    IMDaoHelper.trimOAuthInfo(
                        clientId, 1,
                        storedList[gpsListLimit - 1].loginTime, false
                    )
                }
            }
        }

        private fun loadImOAuthInfo() {
            val clientId = TimSdk.getClientId()
            if (clientId.isNotEmpty()) {
                IMDaoHelper.prepareOAuthInfo(clientId)
                val storedList: List<OAuthInfo> = IMDaoHelper.getOAuthInfoList(clientId, 0)
                isImListLoaded = true
                imOAuthInfoList.clear()
                imOAuthInfoList.addAll(storedList)
                if (storedList.size > imListLimit) {
                    IMDaoHelper.trimOAuthInfo(
                        clientId, 0,
                        storedList[imListLimit - 1].loginTime, false
                    )
                }
            }
        }

        @JvmStatic
        fun insertOAuthInfo(oAuthInfo: OAuthInfo) {
            if (oAuthInfo.type != 0 && oAuthInfo.type != 1) {
                return
            }
            TimSdkLog.info(msg = "OAuthInfoManager.insertOAuthInfo() $oAuthInfo")
            val list =
                if (oAuthInfo.type == 0) imOAuthInfoList else gpsOAuthInfoList
            // The database write comes first and no duplicate check is made, so inserting the same
            // record twice lists it twice.
            IMDatabaseHelper.insert(
                OAuthInfoColumns,
                oAuthInfo
            )
            if (list.isEmpty()) {
                list.add(oAuthInfo)
            } else {
                synchronized(list) {
                    var insert = false

                    // The record is placed before the first entry with an older loginTime, and
                    // equal times go after existing ones. For example, times [50, 30, 10] plus 30
                    // give [50, 30, 30, 10].
                    for (i in list.indices) {
                        val temp = list[i]
                        if (oAuthInfo.loginTime > temp.loginTime) {
                            list.add(i, oAuthInfo)
                            insert = true
                            break
                        }
                    }

                    if (!insert) {
                        list.add(oAuthInfo)
                    }
                }
            }
        }

        /**
         * After this call the getters return null until switchUser loads the lists again.
         */
        fun reset() {
            curUserId = ""
            isImListLoaded = false
            isGpsListLoaded = false
            imOAuthInfoList.clear()
            gpsOAuthInfoList.clear()
            currentImOAuthInfo = null
            currentGpsOAuthInfo = null
        }

        /**
         * Walks the list of the given type under its lock until task returns true, and other types
         * do nothing. Other threads using that list wait while the task runs.
         */
        @JvmStatic
        fun findOAuthInfo(type: Int, task: (OAuthInfo) -> Boolean) {
            if (type == 0 || type == 1) {
                val list = if (type == 0) imOAuthInfoList else gpsOAuthInfoList
                synchronized(list) {
                    if (!list.isEmpty()) {
                        for (oAuthInfo in list) {
                            if (task(oAuthInfo)) {
                                break
                            }
                        }
                    }
                }
            }
        }
    }
}
