/*
 * Decides whether a policy has usable text for a locale and writes the answer into the shared
 * BooleanRef. The ES_ES and ZH_CN locales check their own data, and every other locale uses the
 * English data. A missing entry yields false.
 */
package com.jalvifen.zenvafen3.ads

import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.entity.PrivacyPolicy
import java.util.Locale
import kotlin.jvm.internal.Ref

class PrivacyPolicyLocaleCheck(
    private val canUse: Ref.BooleanRef,
    private val privacyPolicy: PrivacyPolicy
) : (Locale)->Unit {
    override fun invoke(it: Locale) {
        val isSpanish = it == Constant.LOCALE_ES_ES
        if (isSpanish) canUse.element = privacyPolicy.privacyPolicyData_es?.checkValidate(68) ?: false
        else if (it == Constant.LOCALE_ZH_CN) canUse.element = privacyPolicy.privacyPolicyData_zh?.checkValidate(68) ?: false
        else canUse.element = privacyPolicy.privacyPolicyData_en?.checkValidate(68) ?: false
    }
}
