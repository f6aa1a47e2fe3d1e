/*
 * Holds one privacy policy record with a title, a state, two timestamps and three language bodies
 * stored as JSON strings. initData parses each non-empty body into a PrivacyPolicyData that is
 * kept only in memory. compareTo orders records by their latest timestamp. Callers must run
 * initData before reading the parsed fields, which stay null until then.
 */
package com.jalvifen.zenvafen3.entity

import com.google.gson.Gson
import java.util.Date
import kotlin.jvm.Transient

class PrivacyPolicy(
        var _id : String = "",
        var Title: String = "",
        var State: Int = 0,
        var CreateTime: Date? = null,
        var ModifTime: Date? = null,
        var Context_zh: String = "",//JSON
        var Context_en: String = "",//JSON
        var Context_es: String = ""//JSON
): Comparable<PrivacyPolicy> {

    /**
     * Kotlin's Transient makes the field transient, which Gson skips by default, so only initData
     * ever fills it.
     */
    @Transient
    var privacyPolicyData_zh:PrivacyPolicyData? = null

    @Transient
    var privacyPolicyData_en:PrivacyPolicyData? = null

    @Transient
    var privacyPolicyData_es:PrivacyPolicyData? = null

    @Transient
    var hasInit = false

    fun initData(){

        // The flag is set before parsing, so a body that fails to parse is never retried on later
        // calls. A body that throws leaves its own field null while the other languages still
        // parse.
        if (!hasInit){
            hasInit = true
        }else{
            return
        }
        val gson = Gson()
        if (Context_zh.isNotEmpty()) {
            try {
                val e = gson.fromJson(
                        Context_zh,
                        PrivacyPolicyData::class.java
                )
                if (e != null) {
                    privacyPolicyData_zh = e
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        if (Context_en.isNotEmpty()){

            try {
                val e = gson.fromJson(
                        Context_en,
                        PrivacyPolicyData::class.java
                )
                if (e != null) {
                    privacyPolicyData_en = e
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        if (Context_es.isNotEmpty()){

            try {
                val e = gson.fromJson(
                        Context_es,
                        PrivacyPolicyData::class.java
                )
              if (e != null) {
                    privacyPolicyData_es = e
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun compareTo(other: PrivacyPolicy): Int {
        // ModifTime wins over CreateTime. If either side has neither, the two records compare as
        // equal, for example 1500 ms against 1000 ms gives 500 and returns 1.
        val time1 = this.ModifTime ?: this.CreateTime
        val time2 = other.ModifTime ?: other.CreateTime

        if (time1 == null || time2 == null) return 0

        val temp = time1.time - time2.time
        // Only the sign of the Long difference is returned, so large gaps never have to fit in an
        // Int.
        return if (temp == 0L) 0 else if (temp > 0) 1 else -1
    }
}
