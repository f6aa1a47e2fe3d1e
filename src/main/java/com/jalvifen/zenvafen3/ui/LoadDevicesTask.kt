/*
 * Runnable that LoginResultHandler runs after starting the IM login. It requests the devices bound
 * to the login name in accountRef, limited to all supported device types, and passes the reply to
 * LoadDevicesCallback through an activity proxy. The same call object goes to the callback so that
 * its failure log can read the request parameters.
 */
package com.jalvifen.zenvafen3.ui

import com.lorrerel.qutts.RequestSender
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.ZenvafenUser
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.withParams
import kotlin.jvm.internal.Ref

/**
 * 调用 R_GetBindDevicesByLoginName_V3 加载用户绑定设备，
 * 并在回调中完成 currentBind 保存和隐私政策检查.
 */
internal class LoadDevicesTask(
    private val accountRef: Ref.ObjectRef<CharSequence>,
    private val activity: LoginActivity,
    private val onDone: () -> Unit,
    private val userRef: Ref.ObjectRef<ZenvafenUser?>,
    private val pwd: String
) : Runnable {
    override fun run() {
        // accountRef is read when run executes, so it must already hold the login name by then.
        val call = ZenvafenApi.getBindDevicesByLoginName.api.withParams(
            "LoginName" to accountRef.element,
            "deviceTypeids" to AppConfig.SupportDeviceType.getAllSupportDeviceType()
        )
        RequestSender.send(
            call,
            activity.createActivityProxy(
                LoadDevicesCallback(
                    call,
                    activity,
                    onDone,
                    accountRef,
                    userRef,
                    pwd
                )
            )
        )
    }
}
