/*
 * On code 10000, caches the template list in TimSdk and persists the callback's jsonData into the
 * TimSdk_Settings preferences. The list is returned unchanged for every code.
 */
package com.zenvafen.timsdk

import android.content.Context
import android.content.SharedPreferences
import com.zenvafen.timsdk.entity.GreetingCardTemplate

class GreetingCardTemplateSaveCallback(private val callback: ResultCallback<List<GreetingCardTemplate>>) :
    ResultCallback.ResultHandler<List<GreetingCardTemplate>?> {
    override fun handle(code: Int, resultMap: List<GreetingCardTemplate>?): List<GreetingCardTemplate>? {
        if (code == ResponseCode.Result_OK) {
            TimSdk.greetingCardTemplates = resultMap as? MutableList<GreetingCardTemplate>
            val appContext: Context? = TimSdk.appContext
            if (appContext != null) {
                val settingsPref: SharedPreferences? =
                    appContext.getSharedPreferences("TimSdk_Settings", 0)
                if (settingsPref != null) {
                    val cb: ResultCallback<List<GreetingCardTemplate>> = this.callback
                    val listener: ClientListener? = TimSdk.clientListener
                    // The client listener is asked to fill cb's jsonData first. The string stored
                    // under GreetingCardTemplateList is whatever that field holds afterwards, and
                    // apply writes it asynchronously.
                    listener?.write(cb, "jsonData")
                    settingsPref.edit().putString(
                        "GreetingCardTemplateList", cb.jsonData!!.toString()
                    ).apply()
                }
            }
        }
        return resultMap
    }
}
