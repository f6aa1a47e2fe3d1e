/*
 * Wraps a Firebase Remote Config instance held in the companion object. initRemoteConfig must run
 * first; until then every getter returns -1 or an empty string. checkLatestVersion fetches and
 * activates the config, then onFetchComplete starts the debug manager and compares the fetched
 * version code to decide what VersionCheckCallback receives. getDebugConfigs reads a JSON array of
 * strings, decrypts each one, and parses it as a DebugConfig.
 */
package com.jalvifen.zenvafen3.business

import android.annotation.SuppressLint
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zenvafen.timsdk.utils.Base64Cipher
import com.jalvifen.zenvafen3.BuildConfig
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.debug.CrashManager
import com.jalvifen.zenvafen3.debug.DebugConfig
import com.jalvifen.zenvafen3.debug.DebugManager
import com.jalvifen.zenvafen3.utils.LogUtil

class RemoteConfigHelper {

    interface VersionCheckCallback {
        /**
         * [latestVersionCode] == -1 的情况：[latestVersionName] 为 “beta” 或 “alpha” 的版本，
         * 或者配置未初始化、拉取失败
         * 其他情况：
         *     如果 [latestVersionName] 为空，说明配置的版本Code不高于当前的版本Code，不需要升级
         *     如果 [latestVersionName] 不空，则发现了新版本
         */
        fun onVersionChecked(latestVersionCode: Long, latestVersionName: String, latestVersionContent: String)
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var remoteConfig: FirebaseRemoteConfig? = null
        private const val TAG = "FirebaseRemoteConfigHelper"
        private const val LATEST_VERSION_CODE_KEY = "app_latest_version_code"
        private const val LATEST_VERSION_NAME_KEY = "app_latest_version_name"
        private const val LATEST_VERSION_CONTENT_KEY = "app_latest_version_update_content"
        
        private val gson2 = Gson()

        fun initRemoteConfig() {
            //获取远程配置实例
            remoteConfig = FirebaseRemoteConfig.getInstance()
            //设置开发者配置
            val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(5)// 从远程提取数据的最小间隔时间（秒）
                .setFetchTimeoutInSeconds(10)//设置请求超时时间
                .build()
            // Both calls return tasks that are not awaited here.
            remoteConfig?.setConfigSettingsAsync(configSettings)
            remoteConfig?.setDefaultsAsync(R.xml.remote_config_defaults)
        }

        /**
         * 远程配置中的最新版本号，远程配置未初始化时返回 -1
         */
        fun getLatestVersionCode() = remoteConfig?.getLong(LATEST_VERSION_CODE_KEY) ?: -1

        /**
         * 远程配置中的最新版本名称，远程配置未初始化时返回空
         */
        fun getLatestVersionName() = remoteConfig?.getString(LATEST_VERSION_NAME_KEY) ?: ""

        /**
         * 远程配置中的新版本升级内容，远程配置未初始化时返回空
         */
        fun getLatestVersionContent() = remoteConfig?.getString(LATEST_VERSION_CONTENT_KEY) ?: ""

        /**
         * 激活方法让在 Remote Config 抓取的数据生效，发现新版本或者非法版本情况处理在回调函数中
         */
        fun checkLatestVersion(versionCallback: VersionCheckCallback? = null) {
            // Results arrive only through onFetchComplete; with a null callback, only the debug
            // start and the logging take effect.
            remoteConfig?.fetchAndActivate()
                ?.addOnCompleteListener { task ->
                    onFetchComplete(versionCallback, task)
                }
        }

        /**
         * 拉取完成后检查最新版本，并通过回调返回结果
         */
        private fun onFetchComplete(versionCallback: VersionCheckCallback?, task: Task<*>) {
            // The try also wraps the callback calls, so an exception thrown by a callback is only
            // printed.
            try {
                //请求成功
                if (task.isSuccessful) {
                    // The debug manager starts only after a successful fetch.
                    DebugManager.startFromUserConfig()
                    
                    // 配置版本号大于当前版本号(BuildConfig.VERSION_CODE)时才需要升级
                    val newVersionCode = remoteConfig?.getLong(LATEST_VERSION_CODE_KEY) ?: -1 // 新版本号

                    // With code 70 and name "2.1" the callback gets (70, "2.1", content); with
                    // name "Beta" it gets (-1, "", ""); a code no higher than this build's, 68
                    // today, gives (code, "", "").
                    if(newVersionCode > BuildConfig.VERSION_CODE) {
                        val aNewName = remoteConfig?.getString(LATEST_VERSION_NAME_KEY)
                        val appUpdateContent = remoteConfig?.getString(LATEST_VERSION_CONTENT_KEY)
                        LogUtil.notice(TAG, "AppUpdate  LatestVersionCode $newVersionCode LatestVersionName $aNewName  LatestAppUpdateContent $appUpdateContent")
                        val newName = aNewName ?: ""
                        if (newName.equals("beta", ignoreCase = true) || newName.equals("alpha", ignoreCase = true)) {
                            versionCallback?.onVersionChecked(-1, "", "")
                        } else {
                            versionCallback?.onVersionChecked(newVersionCode, newName, appUpdateContent ?: "")
                        }
                    } else {
                        versionCallback?.onVersionChecked(newVersionCode, "", "")
                    }
                } else {
                    // A failed fetch reports -1, the same as a beta or alpha version.
                    versionCallback?.onVersionChecked(-1, "", "")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun getDebugConfigs(): MutableList<DebugConfig>? {
            var debugConfigs: MutableList<DebugConfig>? = null
            val configString = remoteConfig?.getString("Android_Debug_Configs")
            // Null is returned for an empty value or for the exact placeholder array
            // ["TestUserEncryptedConfig"], without parsing.
            if(!configString.isNullOrEmpty() && configString != "[\"TestUserEncryptedConfig\"]") {
                val typeToken = TypeToken.getParameterized(ArrayList::class.java, String::class.java)
                try {
                    val debugArrays: ArrayList<String> = gson2.fromJson(configString, typeToken.type)
                    val result = mutableListOf<DebugConfig>()
                    // The result list is assigned before the loop, so if decryption or parsing
                    // fails partway, the entries added so far are still returned after the error
                    // is reported.
                    debugConfigs = result
                    debugArrays.forEach {
                        val configJson = Base64Cipher.decrypt(it, null)
                        val debugConfig = gson2.fromJson(configJson, DebugConfig::class.java)
                        // Entries that parse to null are skipped.
                        debugConfig?.let { result.add(debugConfig) }
                    }
                } catch (e: Exception) {
                    CrashManager.report(e)
                }
            }
            return debugConfigs
        }
    }
}
