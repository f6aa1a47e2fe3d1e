/*
 * Handles the buttons of the server-switch dialog. Cancel stops the animation on the view held in
 * viewRef. Confirm saves serverIndexList as the current server index, looks the current server
 * area up again through ZenvafenApi, clears Glide's caches when the choice changed, and points
 * Constant's web server at the selected server's main web URL.
 */
package com.jalvifen.zenvafen3.ui

import android.view.View
import com.bumptech.glide.Glide
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.utils.DebugLog
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import kotlin.jvm.internal.Ref

class SwitchServerDialogCallback(private val serverIndexList: List<Int>,
                                 private val index: Int,
                                 private val viewRef: Ref.ObjectRef<View>
) : ZenvafenStyleDialog.DialogCallback() {

    /**
     * The view comes through a shared Ref, so this uses whatever view the creator last stored
     * there.
     */
    override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
        super.onLeftClick(dialog)
        viewRef.element.clearAnimation()
    }

    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
        super.onRightClick(dialog)
        // This is written before getCurrentServerArea is called, so that lookup runs after the new
        // selection has been saved.
        AppConfig.put(AppConfig.ConfigKey.curServerIndex, serverIndexList)
        val serverArea = ZenvafenApi.getCurrentServerArea()
        if (serverArea != null) {
            val info = serverArea.curServerInfo!!
            // The caches are cleared only when index differs from the first entry in the list. For
            // example, index 2 with list [1, 0] clears them, but index 1 does not.
            if (index != serverIndexList[0]) {
                // Memory cache is cleared here, the disk cache on a background thread
                Glide.get(AppConfig.getAppContext()).clearMemory()
                Schedulers.ioExecutor.execute(Runnable { clearGlideCache() })
            }
            //新建远程服务器URL
            Constant.setWebServer(info.Main_Web_Url)
            // Logs the area id, server id, names, web URL and MQTT URL under the gyTest tag.
            // Nothing is logged when no server area is found.
            DebugLog.info(
                "gyTest", String.format(
                    ("showSwitchServerDialog CurServerIndex：[%d,%d]，" + "选择服务分区：%s, 服务器：%s, Web：%s, Mqtt：%s"),
                    serverArea.AreaId, info.Id, serverArea.Name,
                    info.Name, info.Main_Web_Url, info.Main_MQTT_Url
                )
            )
        }
    }

    private companion object {
        /**
         * This runs on ioExecutor because Glide requires clearDiskCache to be called off the main
         * thread.
         */
        private fun clearGlideCache() {
            Glide.get(AppConfig.getAppContext()).clearDiskCache()
        }
    }
}
