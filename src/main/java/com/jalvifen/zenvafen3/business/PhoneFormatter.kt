/*
 * Builds phone-number input masks and resolves a default country name from the system locale. Both
 * helpers live in a companion object and keep state across calls: a lazily created PhoneNumberUtil
 * for masks and a cached CCPCountry for the country name.
 */
package com.jalvifen.zenvafen3.business

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.telephony.PhoneNumberUtils
import com.hbb20.CCPCountry
import com.jalvifen.zenvafen3.utils.LanguageForContext
import com.jalvifen.zenvafen3.utils.getCurrentLocale
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil

class PhoneFormatter {
    companion object
    {


        private var cachedCountry: CCPCountry? = null
        // Created on the first mask request for a code other than "1", then reused.
        private var phoneUtil: PhoneNumberUtil? = null

        // Builds an input mask ("X" per digit) from the region's example mobile number
        fun maskPhoneNumber(context: Context, nameCode: String, phoneCode: String): String
        {
            // Code "1", or a region with no example number, falls through to the fixed mask below.
            if (phoneCode != "1")
            {
                if (phoneUtil == null)
                {
                    phoneUtil = PhoneNumberUtil.createInstance(context)
                }

                phoneUtil!!.let {
                    val phoneNumber = it.getExampleNumberForType(nameCode, PhoneNumberUtil.PhoneNumberType.MOBILE)
                    phoneNumber?.let {
                        val nationalNumber = it.nationalNumber.toString()
                        var phone = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        {
                            PhoneNumberUtils.formatNumber("+" + phoneCode + nationalNumber, nameCode)
                        }
                        else
                        {
                            PhoneNumberUtils.formatNumber("+" + phoneCode + nationalNumber)
                        }
                        // Drops the "+code" prefix before digits become X. For example, "+44 7400
                        // 123456" becomes "XXXX-XXXXXX" after trimming and dash substitution.
                        phone = phone.substring(("+" + phoneCode).length)
                        phone = phone.trim().replace("[0-9]".toRegex(), "X")
                        return phone.replace(" ", "-")
                    }
                }
            }

            return "(XXX) XXX-XXXX"
        }

        fun getDefaultCountryName(context: Context, useDefaultCountry: Boolean): String
        {
            var name = cachedCountry?.getName() ?: ""
            // Looks the country up only when nothing is cached and the caller allows a default.
            if (name.isEmpty() && useDefaultCountry)
            {
                val currentCountry: String = Resources.getSystem().getCurrentLocale().country
                // Matches the locale's country case-insensitively against getNameCode() of each
                // listed country. If nothing matches, the cache stays null, so an empty name is
                // returned and the next call retries.
                cachedCountry = CCPCountry.getLibraryMasterCountryList(context, context.LanguageForContext).firstOrNull {
                    currentCountry.equals(
                        it.getNameCode(),
                        true
                    )
                }
                name = cachedCountry?.getName() ?: ""
            }
            return name
        }

    }
}
