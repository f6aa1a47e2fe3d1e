/*
 * Keeps a list of records in AppConfig under DEVICE_BIND_USERS, each pairing a devImei with its
 * bound users. Lookups read the whole stored list and scan it. Removals and saves build a new list
 * and write the whole list back. getBindUser checks the TimSdk string list before it falls back to
 * the stored record.
 */
package com.jalvifen.zenvafen3.entity

import androidx.annotation.Keep
import com.zenvafen.timsdk.TimSdk
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.AppConfig.ConfigKey
import java.util.ArrayList
import java.util.LinkedHashSet

class DeviceBindUsers {
    @Keep
    var devImei: String? = null
    @Keep
    var bindUsers: Array<String?>? = null

    companion object {
        fun getBindUser(devImei: String): String? {
            // If TimSdk's list holds "D_" plus this imei and a user id is set, the call returns
            // that id without its first two characters; for example, "ab42" gives "42". Otherwise
            // it returns the first stored user for the imei, or null.
            if (TimSdk.getStringListValue().contains("D_$devImei")) {
                val userId = TimSdk.getUserId()
                if(userId?.isNotEmpty() == true){
                    return userId.substring(2)
                }
            }

            val bindUsers = findByImei(devImei)
            return bindUsers?.bindUsers?.firstOrNull()
        }

        fun findByImei(devImei:String):DeviceBindUsers?{
            val list = AppConfig.getList(ConfigKey.deviceBindUsersList, DeviceBindUsers::class.java)
            list?.iterator()?.forEach{bindUser->
                if(devImei == bindUser.devImei) return bindUser
            }
            return null
        }

        fun removeByImei(devImei: String){
            val list = AppConfig.getList(ConfigKey.deviceBindUsersList, DeviceBindUsers::class.java)
            if (list != null) {
                val oldSize = list.size
                val newList= ArrayList<DeviceBindUsers>()
                list.iterator()?.forEach{
                    if(it.devImei != devImei) {
                        newList.add(it)
                    }
                }
                // Every entry with this imei is dropped. The list is written back only when
                // something was removed, so a miss causes no write.
                if(newList.size < oldSize){
                    AppConfig.put(ConfigKey.deviceBindUsersList, newList)
                }
            }
        }

        /**
         * 覆盖掉已经存在的相同设备的绑定信息
         * @param deviceBindUsersList {DeviceBindUsers...}
         */
        fun saveBindUsers(vararg deviceBindUsersList: DeviceBindUsers?) {
            // A null first argument clears the stored list and ignores any other arguments.
            if(deviceBindUsersList[0] == null){
                AppConfig.put(ConfigKey.deviceBindUsersList, null as List<DeviceBindUsers?>?)
                return
            }
            run {
                val list = AppConfig.getList(ConfigKey.deviceBindUsersList, DeviceBindUsers::class.java)
                if (list != null) {
                    if (list.size > 0) {
                        val newDevImeis = LinkedHashSet<String>()
                        for (deviceBindUsers in deviceBindUsersList) {
                            if (deviceBindUsers != null) {
                                // Every non-null argument needs a devImei, or the !! throws.
                                newDevImeis.add(deviceBindUsers.devImei!!)
                            }
                        }

                        val newList= ArrayList<DeviceBindUsers?>()
                        list.iterator()?.forEach{
                            if(!newDevImeis.contains(it.devImei)){
                                newList.add(it)
                            }
                        }
                        // Old entries whose imei is being saved are replaced by the new ones at
                        // the end. For example, stored [A:1, B:2] saved with C:1 gives [B:2, C:1].
                        // Null arguments are appended too.
                        newList.addAll(deviceBindUsersList)
                        AppConfig.put(ConfigKey.deviceBindUsersList, newList)
                    }else {
                        AppConfig.put(ConfigKey.deviceBindUsersList, arrayListOf(*deviceBindUsersList))
                    }
                    // Because run is inline, this return exits saveBindUsers, so the write below
                    // runs only when nothing was stored before.
                    return
                }
            }
            AppConfig.put(ConfigKey.deviceBindUsersList, arrayListOf(*deviceBindUsersList))
        }
    }
}
