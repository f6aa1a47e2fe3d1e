/*
 * Describes one language body of a policy in up to three formats (rich text, inline HTML, web
 * URL), with app-version ranges per format for Android and for iOS. Each checkAppIfSupport method
 * tests one format: its content must be non-empty and the app code must fall within that format's
 * min/max pair for the chosen platform. checkValidate asks whether any format fits.
 * getAppUseContentType picks one, trying the platform's recommended type first and then falling
 * back in a fixed order.
 */
package com.jalvifen.zenvafen3.entity

import android.text.TextUtils

class PrivacyPolicyData {

    /**
     * The type constants also serve as indexes into the four version arrays, so each array needs
     * at least three entries in this order.
     */
    companion object {
        const val Type_RichText = 0
        const val Type_Html = 1
        const val Type_WebUrl = 2

        //是否强制Android只支持富文本
        const val isForceAndroidAppOnlySupportRichText: Boolean = false
    }


    /**
     * 推荐Android端显示的类型（富文本 H5 文本）
     * @see Type_RichText
     * @see Type_Html
     * @see Type_WebUrl
     */
    var androidRecommendUseType = Type_RichText

    /**
     * 推荐ios端显示的类型（富文本 H5 文本）
     * @see Type_RichText
     * @see Type_Html
     * @see Type_WebUrl
     */
    var iosRecommendUseType = Type_Html


    /**
     * 支持最小的android版本 下标0代表文本  下标1代表H5 下标2代表URL  -1表示不做限制
     */
    var minAndroidAppSupportVersions =  intArrayOf(0,0,0)

    /**
     * 支持最大的android版本 下标0代表文本  下标1代表H5 下标2代表URL  -1表示不做限制
     */
    var maxAndroidAppSupportVersions =  intArrayOf(-1,-1,-1)


    /**
     * 支持最小的ios版本 下标0代表文本  下标1代表H5 下标2代表URL  -1表示不做限制
     */
    var minIosAppSupportVersions =  intArrayOf(0,0,0)

    /**
     * 支持最大的ios版本 下标0代表文本  下标1代表H5 下标2代表URL  -1表示不做限制
     */
    var maxIosAppSupportVersions =  intArrayOf(0,-1,-1)

    /**
     * json中的RichText
     */
    var richText = ""

    /**
     * json中的Html内容字段
     */
    var html = ""

    /**
     * json中的线上html地址字段
     */
    var webUrl = ""

    var isAppHideLanguageBtn = true


    //判断环境的APP是否支持Html
    fun checkAppIfSupportHtml(appCode:Int,isAndroidEnv:Boolean = true):Boolean{

        // TextUtils.isEmpty treats null and an empty string alike, so missing html fails at once
        // whatever the version ranges say.
        if (!TextUtils.isEmpty(html)){
            if (isAndroidEnv){
                // Both bounds are inclusive, and a max of -1 removes the upper limit. For example,
                // min 0 and max -1 let app code 57 pass, while a max of 50 rejects it.
                if (appCode >= minAndroidAppSupportVersions[Type_Html] &&
                        (maxAndroidAppSupportVersions[Type_Html] == -1 || appCode <= maxAndroidAppSupportVersions[Type_Html])) {
                    return true
                }
            }else{
                if (appCode >= minIosAppSupportVersions[Type_Html] &&
                        (maxIosAppSupportVersions[Type_Html] == -1 || appCode <= maxIosAppSupportVersions[Type_Html])) {
                    return true
                }
            }
        }
        return false
    }
    // 判断环境的APP是否支持RichText
    fun checkAppIfSupportRichText(appCode:Int,isAndroidEnv:Boolean = true):Boolean{

        if (!TextUtils.isEmpty(richText)){

            if (isAndroidEnv){
                if (appCode >= minAndroidAppSupportVersions[Type_RichText] &&
                        (maxAndroidAppSupportVersions[Type_RichText] == -1 || appCode <= maxAndroidAppSupportVersions[Type_RichText])) {
                    return true
                }
            }else{
                // With the default iOS rich-text max of 0, only an app code of 0 or below passes,
                // unless the parsed JSON supplies other limits.
                if (appCode >= minIosAppSupportVersions[Type_RichText] &&
                        (maxIosAppSupportVersions[Type_RichText] == -1 || appCode <= maxIosAppSupportVersions[Type_RichText])) {
                    return true
                }
            }
        }
        return false
    }
    ////判断环境的APP是否支持WebUrl
    fun checkAppIfSupportWebUrl(appCode:Int,isAndroidEnv:Boolean = true):Boolean{

        // The same range test as the other formats, read from index 2 of the arrays.
        if (!TextUtils.isEmpty(webUrl)){
            if (isAndroidEnv){
                if (appCode >= minAndroidAppSupportVersions[Type_WebUrl] &&
                        (maxAndroidAppSupportVersions[Type_WebUrl] == -1 || appCode <= maxAndroidAppSupportVersions[Type_WebUrl])) {
                    return true
                }
            }else{
                if (appCode >= minIosAppSupportVersions[Type_WebUrl] &&
                        (maxIosAppSupportVersions[Type_WebUrl] == -1 || appCode <= maxIosAppSupportVersions[Type_WebUrl])) {
                    return true
                }
            }
        }
        return false
    }

    ////判断环境的APP是否满足任何一种格式
    fun checkValidate(appCode:Int,isAndroidEnv:Boolean = true):Boolean{
        // The checks short-circuit in the order Html, RichText, WebUrl. When the recommended type
        // is one of the three constants, this is true exactly when getAppUseContentType returns
        // something other than -1.
        return checkAppIfSupportHtml(appCode,isAndroidEnv) || checkAppIfSupportRichText(appCode,isAndroidEnv) || checkAppIfSupportWebUrl(appCode,isAndroidEnv)
    }

    // 获取该APP在内容中适用的类型
    fun getAppUseContentType(appCode:Int,isAndroidEnv:Boolean = true):Int{

        if (isAndroidEnv){
            // The recommended type is tried first, then the other two in that branch's order. On
            // Android, Html falls back to RichText before WebUrl.
            when(androidRecommendUseType){
                Type_RichText -> {
                    if (checkAppIfSupportRichText(appCode,isAndroidEnv)){
                        return Type_RichText
                    }else if (checkAppIfSupportHtml(appCode,isAndroidEnv)){
                        return Type_Html
                    }else if (checkAppIfSupportWebUrl(appCode,isAndroidEnv)){
                        return Type_WebUrl
                    }
                }
                Type_Html -> {
                    if (checkAppIfSupportHtml(appCode,isAndroidEnv)){
                        return Type_Html
                    }else if (checkAppIfSupportRichText(appCode,isAndroidEnv)){
                        return Type_RichText
                    }else if (checkAppIfSupportWebUrl(appCode,isAndroidEnv)){
                        return Type_WebUrl
                    }
                }
                Type_WebUrl -> {
                    if (checkAppIfSupportWebUrl(appCode,isAndroidEnv)){
                        return Type_WebUrl
                    }else if (checkAppIfSupportRichText(appCode,isAndroidEnv)){
                        return Type_RichText
                    }else if (checkAppIfSupportHtml(appCode,isAndroidEnv)){
                        return Type_Html
                    }
                }
            }
        }else{
            // iOS falls back differently: Html and WebUrl prefer each other before rich text. For
            // example, with Html recommended, empty html and an in-range webUrl, the result is
            // Type_WebUrl.
            when(iosRecommendUseType){
                Type_RichText -> {
                    if (checkAppIfSupportRichText(appCode,isAndroidEnv)){
                        return Type_RichText
                    }else if (checkAppIfSupportHtml(appCode,isAndroidEnv)){
                        return Type_Html
                    }else if (checkAppIfSupportWebUrl(appCode,isAndroidEnv)){
                        return Type_WebUrl
                    }
                }
                Type_Html -> {
                    if (checkAppIfSupportHtml(appCode,isAndroidEnv)){
                        return Type_Html
                    }else if (checkAppIfSupportWebUrl(appCode,isAndroidEnv)){
                        return Type_WebUrl
                    }else if (checkAppIfSupportRichText(appCode,isAndroidEnv)){
                        return Type_RichText
                    }
                }
                Type_WebUrl -> {
                    if (checkAppIfSupportWebUrl(appCode,isAndroidEnv)){
                        return Type_WebUrl
                    }else if (checkAppIfSupportHtml(appCode,isAndroidEnv)){
                        return Type_Html
                    }else if (checkAppIfSupportRichText(appCode,isAndroidEnv)){
                        return Type_RichText
                    }
                }
            }
        }
        // Reached when no format passes for this app code, or when the recommended type is none of
        // the three constants, since neither when has an else branch.
        return -1
    }
}
