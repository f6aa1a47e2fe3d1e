/*
 * Handles the bound-device list returned during login. onSuccess splits the list into disabled
 * non-main bindings and one chosen binding, saves the list when a binding was chosen, and then
 * hands off to the IO executor. There, fetchPrivacyPolicy waits for the unagreed-policy query's
 * answer and posts continueLogin to the main thread. continueLogin takes one of four paths, depending on
 * whether a binding was chosen and whether hasCheckedAgree is true. The Ref holders carry state
 * between these steps and the nested request callbacks, which write hasCheckedAgree and
 * privacyPolicyId.
 */
package com.jalvifen.zenvafen3.ui

import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.ApiRequest
import com.lorrerel.qutts.RequestSender
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.config.ZenvafenApi.ApiResponse
import com.jalvifen.zenvafen3.config.ZenvafenApi.ResultCallback
import com.jalvifen.zenvafen3.debug.CrashManager
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.entity.PrivacyPolicy
import com.jalvifen.zenvafen3.entity.ZenvafenUser
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.withParams
import java.util.Collections
import kotlin.jvm.internal.Ref

/**
 * 设备加载完成后续处理.
 * R_GetBindDevicesByLoginName_V3 回调，负责解析设备列表并决定登录流程.
 */
class LoadDevicesCallback(
    private val request: ApiRequest,
    private val activity: LoginActivity,
    private val onDone: () -> Unit,
    private val accountRef: Ref.ObjectRef<CharSequence>,
    private val userRef: Ref.ObjectRef<ZenvafenUser?>,
    private val pwd: String
) : ZenvafenApi.ResultCallback<List<Device_Bind?>?>() {
    override fun parseResult(call: ApiCall?, `object`: Any?): ApiResponse<List<Device_Bind?>?> {
        return super.parseResult(call, `object`)
    }

    override fun handleFailure(call: ApiCall?, e: Throwable?) {
        super.handleFailure(call, e)
        // The first request parameter is logged so the failing device query can be traced back to
        // its login name.
        CrashManager.e(
            e, "获取设备失败!,R_GetBindDevicesByLoginName_V3接口参数：" +
                    request.getBody().getPart(0).getContent()
        )
        activity.resetSdkAndRun(onDone)
        activity.callCancelLogin()
    }

    override fun onSuccess(call: ApiCall?, response: ApiResponse<List<Device_Bind?>?>?) {
        // This is a Ref holder so the chosen binding can travel from this loop to the IO task and
        // then to continueLogin.
        val currentValidBind = Ref.ObjectRef<Device_Bind?>()
        val invalidateDevList = ArrayList<Device_Bind?>()
        if (isValidResponse(response)) {
            val list = response!!.data
            if (list != null) {
                val tempCurrentDevice = AppConfig.getCurrentDeviceBind()
                for (temp in list) {
                    // List entries are expected to be non-null, because the check below
                    // dereferences temp with !!.
                    if (temp?.Dev != null) {
                        temp.Dev.refreshUpdateTime()
                    }
                    // A binding that is both disabled and not main goes to invalidateDevList and
                    // is never chosen. An enabled binding, or a disabled main one, can be chosen.
                    if (!temp!!.IsEnable && !temp.IsMain) {
                        invalidateDevList.add(temp)
                        continue
                    }
                    // This compares the saved current binding's serial with the binding chosen so
                    // far, not with temp. Example: saved serial A and list [A, B]. On the first
                    // pass nothing is chosen, so A is chosen. On the second pass the chosen serial
                    // A matches, so B is skipped and A stays. With saved serial C, A is chosen and
                    // then replaced by B, so the last eligible entry wins.
                    if (tempCurrentDevice != null && tempCurrentDevice.Serialnumber == currentValidBind.element
                            ?.Serialnumber
                    ) {
                        continue
                    }
                    currentValidBind.element = temp
                }
            } else {
                // The login is cancelled here, so the privacy-policy step below does not run.
                activity.callCancelLogin()
                activity.resetSdkAndRun(onDone)
                return
            }
        }
        // response is non-null here, because a binding can only be chosen inside the
        // valid-response branch above.
        if (currentValidBind.element != null) {
            AppConfig.getSet(
                AppConfig.ConfigKey.noAllowedBoundDevices,
                String::class.java
            )
            AppConfig.put(
                AppConfig.ConfigKey.deviceBinds,
                response!!.data
            )
        }
        // This is reached whether or not the response was valid, so the privacy step and
        // continueLogin follow every success callback but a valid one with no device list.
        Schedulers.ioExecutor.execute {
            fetchPrivacyPolicy(
                accountRef,
                activity,
                currentValidBind,
                userRef,
                invalidateDevList,
                pwd
            )
        }
    }

    private fun fetchPrivacyPolicy(
        accountRef: Ref.ObjectRef<CharSequence>,
        activity: LoginActivity,
        currentValidBind: Ref.ObjectRef<Device_Bind?>,
        user: Ref.ObjectRef<ZenvafenUser?>,
        invalidateDevList: ArrayList<Device_Bind?>,
        pwd: String
    ) {
        // hasCheckedAgree starts true, so no privacy prompt appears unless the query callback sets
        // it to false. privacyPolicyId starts empty.
        val hasCheckedAgree = Ref.BooleanRef()
        hasCheckedAgree.element = true
        val privacyPolicyId = Ref.ObjectRef<String>()
        privacyPolicyId.element = ""
        RequestSender.execute(
            ZenvafenApi.searchNotAgreePrivacyPolicy.api
                .body(
                    "{\"LoginName\":\"" + accountRef.element + "\"}"
                ), activity.createActivityProxy(
                object : ResultCallback<List<PrivacyPolicy>>() {
                    override fun onSuccess(call: ApiCall?, response: ApiResponse<List<PrivacyPolicy>>?) {
                        if (isValidResponse(response)) {
                            val data = response!!.data
                            // A non-empty list means at least one policy is not yet agreed. After
                            // sorting by the elements' natural order, the last element's id is the
                            // one used.
                            if (data != null && !data.isEmpty()) {
                                hasCheckedAgree.element = false
                                Collections.sort(data)
                                privacyPolicyId.element = data.last()._id
                                // Only agree automatically when the saved account and policy match or are not set yet
                                if ((activity.savedLoginName == accountRef.element ||
                                            activity.savedLoginName.isNullOrEmpty())
                                    && (privacyPolicyId.element == activity.privacyPolicyId ||
                                            activity.privacyPolicyId.isNullOrEmpty())
                                ) {
                                    // This stores the id on the activity, so later checks compare
                                    // against the policy being agreed here.
                                    activity.privacyPolicyId = privacyPolicyId.element
                                    val call = ZenvafenApi.agreePrivacyPolicy.api
                                        .withParams(
                                            "LoginName" to accountRef.element,
                                            "PrivacyPolicyId" to privacyPolicyId.element
                                        )
                                    // PrivacyAgreeCallback sets hasCheckedAgree back to true only
                                    // if this agree request returns code 200.
                                    RequestSender.execute(
                                        call,
                                        activity.createActivityProxy(
                                            PrivacyAgreeCallback(hasCheckedAgree)
                                        )
                                    )
                                }
                            }
                        }
                    }
                })
        )
        // The query (and an automatic agreement) waits for its answer on this IO thread, so
        // continueLogin reads what the callbacks set in hasCheckedAgree and privacyPolicyId.
        Schedulers.mainExecutor.execute {
            continueLogin(
                currentValidBind,
                hasCheckedAgree,
                activity,
                user,
                privacyPolicyId,
                invalidateDevList,
                pwd
            )
        }
    }

    /**
     * There are four outcomes. A chosen binding with agreement calls completeLogin. A chosen
     * binding without agreement shows the privacy confirmation for that binding. No binding with
     * agreement calls callCheckDevices with the disabled bindings. No binding without agreement
     * shows the confirmation with a null binding and passes callCheckDevices as the follow-up.
     * user.element must be non-null on every path.
     */
    private fun continueLogin(
        currentValidBind: Ref.ObjectRef<Device_Bind?>,
        hasCheckedAgree: Ref.BooleanRef,
        activity: LoginActivity,
        user: Ref.ObjectRef<ZenvafenUser?>,
        privacyPolicyId: Ref.ObjectRef<String>,
        invalidateDevList: ArrayList<Device_Bind?>,
        pwd: String
    ) {
        if (currentValidBind.element != null) {
            if (hasCheckedAgree.element) {
                activity.completeLogin(user.element!!, currentValidBind.element!!)
            } else {
                activity.callShowPrivacyConfirm(
                    privacyPolicyId.element, user.element!!, currentValidBind.element!!
                )
            }
        } else {
            if (hasCheckedAgree.element) {
                activity.callCheckDevices(invalidateDevList, user.element!!, pwd)
            } else {
                activity.callShowPrivacyConfirm(
                    privacyPolicyId.element,
                    user.element!!,
                    null
                ) {
                    activity.callCheckDevices(
                        invalidateDevList,
                        user.element!!,
                        pwd
                    )
                }
            }
        }
    }
}
