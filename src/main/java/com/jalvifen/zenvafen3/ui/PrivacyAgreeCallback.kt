/*
 * Sets the shared hasCheckedAgree flag to true only when the agree request returns code 200. Any
 * other reply leaves the flag unchanged.
 */
package com.jalvifen.zenvafen3.ui

import com.lorrerel.qutts.ApiCall
import com.jalvifen.zenvafen3.config.ZenvafenApi
import kotlin.jvm.internal.Ref

class PrivacyAgreeCallback(
    private val hasCheckedAgree: Ref.BooleanRef
) : ZenvafenApi.ResultCallback<String>() {
    override fun isValidResponse(response: ZenvafenApi.ApiResponse<String>?): Boolean {
        return response != null && response.code == 200
    }

    override fun onSuccess(
        call: ApiCall?,
        response: ZenvafenApi.ApiResponse<String>?
    ) {
        if (isValidResponse(response)) {
            hasCheckedAgree.element = true
        }
    }
}
