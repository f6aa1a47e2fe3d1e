/*
 * Extension helpers for an Android app: they patch a LoopView wheel picker through reflection on
 * its private fields, build phone-number hints, map locales to CountryCodePicker languages,
 * convert JSON primitives, and derive display values from chat messages and devices. The helpers
 * are independent and share no state. The two font setters wait for a layout pass with a non-zero
 * size before they change a paint. listenWheelScrollState combines touch events, scroll callbacks
 * and a delayed main-thread recheck to report whether the wheel has come to rest.
 */
@file:JvmName("AppExtensionsKt")
@file:JvmMultifileClass

package com.jalvifen.zenvafen3.utils

import android.app.Activity
import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.PhoneNumberUtils
import android.view.MotionEvent
import android.view.ViewTreeObserver
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.lorrerel.java.memoryleakfixer.JavaMemoryLeakFixer
import com.lorrerel.java.memoryleakfixer.JavaReflectUtils
import com.lorrerel.qutts.ApiRequest
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.hbb20.CCPCountry
import com.hbb20.CountryCodePicker
import com.zenvafen.timsdk.dao.TSessionManager
import com.zenvafen.timsdk.entity.BaseTMessage
import com.zenvafen.timsdk.entity.ImUser
import com.zenvafen.timsdk.entity.TChatMessage
import com.zenvafen.timsdk.entity.TMessageType
import com.weigan.loopview.LoopView
import com.weigan.loopview.OnItemScrollListener
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.TextStyles
import com.jalvifen.zenvafen3.entity.Device
import com.jalvifen.zenvafen3.obb.AppResourceManifest
import com.jalvifen.zenvafen3.widgets.FrameAnimView
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import java.math.BigDecimal
import java.math.BigInteger
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.abs

/**
 * The typeface is applied once, after the first global layout in which the view has a positive
 * size, to the private "paintOuterText" Paint found by reflection. If that field is missing or is
 * not a Paint, nothing changes. Exceptions, such as a missing font asset, are printed and
 * swallowed.
 */
fun LoopView.setOuterTextFont(
    fontPath: String = TextStyles.Fonts.mediumFont
){
    val pickView = this
    pickView.viewTreeObserver.addOnGlobalLayoutListener(object :ViewTreeObserver.OnGlobalLayoutListener{
        override fun onGlobalLayout() {
            // Global layout can fire before measurement, so the listener removes itself only on a
            // pass with real dimensions, which keeps it alive until then.
            if (pickView.measuredWidth>0 && pickView.measuredHeight>0){
                // removeOnGlobalLayoutListener exists from API 16; earlier devices need the
                // deprecated removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
                    pickView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }else{
                    pickView.viewTreeObserver.removeGlobalOnLayoutListener(this)
                }
                val paintOuterField=JavaReflectUtils.getField(LoopView::class.java,"paintOuterText")
                try {
                    if (paintOuterField!=null) {
                        val paintOuter=paintOuterField.get(pickView) as? Paint
                        paintOuter?.typeface=Typeface.createFromAsset(pickView.context.assets,fontPath)
                    }
                }catch (e:Exception){
                    e.printStackTrace()
                }
            }
        }
    })
}
fun LoopView.setDefaultOuterTextFont(){
    setOuterTextFont()
}

/**
 * The value passed on is dpSize divided by the screen density. For example, 24 at density 3.0
 * passes 8f to setTextSize.
 */
fun LoopView.setTextSizeDp(dpSize:Float){
    val scale: Float = resources.displayMetrics.density
    setTextSize(dpSize / scale)

}




/**
 * The first enum entry in declaration order wins. The language code must match ignoring case, and
 * then one of three conditions must hold: the entry has no country, the countries match, or on API
 * 21+ (where Locale.script exists) the entry's script is null or matches. On API 21+ an entry with
 * a null script therefore matches any country of that language. With no match the result is
 * ENGLISH.
 */
fun java.util.Locale.findLanguageForLocale(): CountryCodePicker.Language {
    for (language in CountryCodePicker.Language.values()) {
        if (language.code.equals(this.language, ignoreCase = true) &&
                (language.country == null || language.country.equals(this.country, ignoreCase = true) ||
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && (language.script == null || language.script.equals(this.script, ignoreCase = true)))) {
            return language;
        }
    }
    return CountryCodePicker.Language.ENGLISH;
}

/**
 * Code "1" gets a fixed hint. Otherwise the hint comes from libphonenumber's example number for
 * the region and type: it is formatted with its "+code" prefix, the prefix is cut off, digits
 * become X and spaces become hyphens. For example, a formatted "+44 7400 123456" yields
 * "XXXX-XXXXXX". With no example number the hint is empty.
 */
fun EditText.setPhoneHint(phoneNumberUtil:PhoneNumberUtil, nameCode: String, phoneCode:String, phoneNumberType:PhoneNumberUtil.PhoneNumberType= PhoneNumberUtil.PhoneNumberType.MOBILE){
    if ("1"==phoneCode){
        hint="(XXX) XXX-XXXX"
        return
    }


    val exampleNumber = phoneNumberUtil.getExampleNumberForType(nameCode, phoneNumberType)
    var hintText=""
    if (null!=exampleNumber){
        val phoneNumber=exampleNumber.nationalNumber.toString()
        // The region-aware formatNumber overload exists only from API 21; older devices use the
        // single-argument form.
        val phone = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) PhoneNumberUtils.formatNumber("+"+phoneCode+phoneNumber, nameCode) else PhoneNumberUtils.formatNumber("+"+phoneCode+phoneNumber)
        // The substring assumes the formatted text begins with exactly "+" plus phoneCode, so the
        // cut removes that many characters.
        hintText=phone.substring(("+"+phoneCode).length).trim().replace("\\d".toRegex(), "X").replace(" ", "-")
    }
    hint=hintText
}


/**
 * Returns whatever InnerClassHelper builds from this Activity and the given implementation, typed
 * as the implementation's type T.
 */
fun <T> Activity.createActivityProxy(activityImpl:T): T {
    return InnerClassHelper.createProxyInnerClassInstance(true, this, activityImpl)
}
fun <T> Fragment.createFragmentProxy (fragment:T): T {
    return InnerClassHelper.createProxyInnerClassInstance(true, this, fragment)
}

/**
 * Produces one FileFrame per resource, in resourceList order. Each frame's index equals its list
 * position, and every frame shares the package's frameDuration. Paths are resolved through
 * getAppResourceFile under the package dir.
 */
fun FrameAnimView.Companion.buildGifFrameSet(
    context: Context,
    appGifFrameResourcePackage:AppResourceManifest.AppGifFrameResourcePackage,
    isInLoop:Boolean=false
):FrameAnimView.FrameAnim{
    val framList = mutableListOf<FrameAnimView.FileFrame>()
    appGifFrameResourcePackage.resourceList.forEachIndexed { index, resource ->
        framList.add(FrameAnimView.FileFrame(
            filePath = AppResourceManifest.getResourceFile(context,
                appGifFrameResourcePackage.dir,
                resource).absolutePath,
            frameDuration = appGifFrameResourcePackage.frameDuration,
            unused = index
        ))
    }
    return FrameAnimView.FrameAnim(
        frames = framList,
        loopCount = if (isInLoop) 1 else -1
    )
}

/**
 * Runs the leak-fix notification on ThreadPools.executor, so the caller returns without waiting
 * for it.
 */
fun scheduleLeakFix(){
    ThreadPools.executor.execute {
         JavaMemoryLeakFixer.notifyWatcherTryToFixMemoryLeak()
    }
}

/**
 * The IM id is "D_" plus SerialNumber, and the name comes from getDefaultNickName with that user's
 * nickname, if any. When the result equals the bare serial number, a non-empty DeviceName is
 * preferred. For example, if the lookup yields "123" for serial "123", a DeviceName set to "Kid"
 * is shown instead.
 */
val Device.DeviceDisplayName: String
get() {
       return "D_".plus(SerialNumber).let { watchImId ->
           val watchImUser= TSessionManager.findImUser(watchImId)
           ImUser.getDefaultNickName(watchImId,watchImUser?.NickName).let {
               if (it== SerialNumber){
                   if (!DeviceName.isNullOrEmpty()) DeviceName else it
               }else{
                   it
               }
           }

       }
   }

/**
 * Resolves through localeCompat2, so the ENGLISH fallback of findLanguageForLocale applies here
 * too.
 */
val Context.LanguageForContext: CountryCodePicker.Language
get() {
        return localeCompat2.findLanguageForLocale()

    }






/**
 * The checks run in order, and boolean and string primitives return their own values whatever cls
 * asks for. A string primitive with cls Int therefore returns a String. A Char request uses
 * asCharacter. A number is converted only for the listed primitive or boxed classes. Any other
 * combination yields null.
 */
fun <R> JsonPrimitive.getPrimitiveValue(cls : Class<R>):R{
    val type: Class<*> = cls
    val value: Any? = when {
        isBoolean -> asBoolean
        isString -> asString
        type == Char::class.java -> asCharacter
        isNumber -> when (type) {
            Int::class.java, Int::class.javaObjectType -> asInt
            Short::class.java, Short::class.javaObjectType -> asShort
            Byte::class.java, Byte::class.javaObjectType -> asByte
            Long::class.java, Long::class.javaObjectType -> asLong
            Float::class.java, Float::class.javaObjectType -> asFloat
            Double::class.java, Double::class.javaObjectType -> asDouble
            BigInteger::class.java -> asBigInteger
            BigDecimal::class.java -> asBigDecimal
            else -> null
        }
        else -> null
    }
    // This cast is unchecked and converts nothing, so a type mismatch appears only where the
    // caller uses the value.
    return value as R
}



   /**
    * A missing key and an explicit JSON null both come back as null.
    */
   fun JsonObject.getNonNullElement(key: String): JsonElement? {
        val element = get(key)
        return if (element is JsonNull) null else element
    }



val TChatMessage.PictureUrl:String
    get() {
        if (TMessageType.Picture==type) {
            if (this.isUscimMessage){
                val url = content
                if (url != null && (url.startsWith("http://") ||url.startsWith("https://")|| url.startsWith("HTTP://") ||url.startsWith("HTTPS://"))){
                    return url;
                }
            }
        }
        return ""
    }

/**
 * The content of a USCIM voice message is parsed as a Long. Null content (through !!) and
 * non-numeric text are caught and give 0, as does any other message.
 */
val TChatMessage.VoiceDuration: Long
     get() {
         if (TMessageType.Voice==type){
             if (this.isUscimMessage) {
                 return try {
                     content!!.toLong()
                 }catch (e:Exception){
                     e.printStackTrace()
                     0L
                 }

             }
         }
         return 0
     }


/**
 * Matches a case-insensitive substring against name, nameCode, phoneCode and englishName. An empty
 * query matches every country, and "us" matches a nameCode "US".
 */
fun CCPCountry.matchesCountryQuery(queryStr: String): Boolean {
    val lowercaseNeedle = queryStr.lowercase(Locale.getDefault())
    return listOf(this.name, this.nameCode, this.phoneCode, this.englishName)
        .any { it.lowercase(Locale.getDefault()).contains(lowercaseNeedle) }
}


/**
 * True for group system notifications and all six friend invitation, agreement, rejection,
 * deletion and shield types.
 */
val  BaseTMessage.IsFriendNotificationMessage:Boolean
        get()=when(type){
            TMessageType.GroupSystemNotification,
            TMessageType.User_Friend_Agree,
            TMessageType.User_Friend_Delete,
            TMessageType.User_Friend_Invitation,
            TMessageType.User_Friend_Reject,
            TMessageType.User_Friend_Shield-> true
            else -> false
        }


val Device.IsWatch4Device:Boolean
get()=DeviceTypeID== AppConfig.SupportDeviceType.ZenvaFen_4G_Watch_4.type


/**
 * The prefix check is case-sensitive.
 */
val TChatMessage.isUscimMessage :Boolean
    get() = msgId.startsWith("USCIM_")



/**
 * Reports false as soon as the wheel is moving. It reports true only after checkDelay milliseconds
 * pass with no new scroll callback while the wheel is idle and untouched. It replaces the view's
 * touch listener and item scroll listener.
 */
fun LoopView.listenWheelScrollState(
    checkAllItemOutOfVisibleRange: Boolean = false,
    checkDelay: Long = 90,
    scrollStateChangedTask: (Boolean) -> Unit
) {
    // The tag is used only in log lines, with -1 when none is set.
    val loopViewIndex = getTag(R.id.loopView_tag_idx) ?: -1

    // These Ref holders are mutable state shared by the closures below and exist once per call.
    val lastScrollState = Ref.IntRef()
    val lastPassItem = Ref.IntRef()
    val lastTotalScrollY = Ref.IntRef()


    // The private current scroll state is read by reflection so that the recheck can force it to
    // 0.
    val field = JavaReflectUtils.getField(LoopView::class.java, "currentScrollState")
    val isNotInScrollState = Ref.BooleanRef().apply { element = true }
    val isOnTouchState = Ref.BooleanRef()
    // The main-looper handler runs the recheck, and so the callback, on the UI thread.
    val hd = Handler(Looper.getMainLooper())
    // While a finger is down or scrolling continues, the recheck resets the view's scroll state to
    // 0 and reports false.
    val reCheckScrollStateTask = Runnable {
        LogUtil.log("gyTest", "listenWheelScrollState reCheckScrollStateTask loopViewIndex $loopViewIndex isCheckScrollStateIfAllItemInVisibleRange $checkAllItemOutOfVisibleRange reCheckScrollStateTask isNotInScrollState ${isNotInScrollState.element} isOnTouchState ${isOnTouchState.element}")
        if (isNotInScrollState.element && !isOnTouchState.element) {
            scrollStateChangedTask(true)
        } else {
            field.setInt(this, 0)
            scrollStateChangedTask(false)
        }
    }

    // Setup touch listener
    setOnTouchListener { view, event ->
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> isOnTouchState.element = true
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> isOnTouchState.element = false
        }
        // Returning false leaves the event unconsumed, so LoopView still handles the gesture.
        false
    }

    setOnItemScrollListener(object : OnItemScrollListener {
        override fun onItemScrollStateChanged(loopView: LoopView, currentPassItem: Int, oldScrollState: Int, scrollState: Int, totalScrollY: Int) {
            LogUtil.log("gyTest", "listenWheelScrollState onItemScrollStateChanged loopViewIndex $loopViewIndex isCheckScrollStateIfAllItemInVisibleRange $checkAllItemOutOfVisibleRange currentPassItem $currentPassItem  oldScrollState $oldScrollState scrollState $scrollState totalScrollY $totalScrollY")
            lastScrollState.element = scrollState
            lastPassItem.element = currentPassItem
            lastTotalScrollY.element = totalScrollY
            // States 2 and 3 count as moving, and every other state counts as a candidate for
            // rest.
            isNotInScrollState.element = (scrollState != 3) && (scrollState != 2)

            // Reset delayed task
            hd.removeCallbacks(reCheckScrollStateTask)

            if (!isNotInScrollState.element) {
                scrollStateChangedTask(isNotInScrollState.element)
            } else {
                hd.postDelayed(reCheckScrollStateTask, checkDelay)
            }
        }

        override fun onItemScrolling(loopView: LoopView, currentPassItem: Int, scrollState: Int, totalScrollY: Int) {
            hd.removeCallbacks(reCheckScrollStateTask)
            // checkState appears only in the log line.
            val checkState = if (checkAllItemOutOfVisibleRange) 2 else 3
            // The wheel counts as idle when its state repeats and its offset changes by at most 2.
            // For example, 340 to 341 schedules a recheck, while 340 to 350 reports false at once.
            isNotInScrollState.element = scrollState == lastScrollState.element
                    && abs(lastTotalScrollY.element - totalScrollY) <= 2
            var hasPost = false
            if (!isNotInScrollState.element) {
                scrollStateChangedTask(isNotInScrollState.element)
            } else {
                hasPost = hd.postDelayed(reCheckScrollStateTask, checkDelay)
            }
            LogUtil.log("gyTest", "listenWheelScrollState onItemScrolling loopViewIndex $loopViewIndex isCheckScrollStateIfAllItemInVisibleRange $checkAllItemOutOfVisibleRange  currentPassItem $currentPassItem  scrollState $scrollState totalScrollY $totalScrollY hasPost $hasPost checkState $checkState")

            // These values are stored after the comparison above, so the next callback compares
            // against this one.
            lastScrollState.element = scrollState
            lastPassItem.element = currentPassItem
            lastTotalScrollY.element = totalScrollY
        }
    })
}


/**
 * Serializes the pairs with toJsonString and passes the result to withBody. The receiver is returned
 * for chaining.
 */
fun ApiRequest.withJsonPairs(vararg pairs: Pair<String, Any?>) = apply {
    withBody(toJsonString(*pairs))
}


/**
 * Works like setOuterTextFont but targets the private "paintCenterText" Paint, with the same
 * once-only layout wait and swallowed errors.
 */
fun LoopView.setCenterTextFont(
    fontPath: String = TextStyles.Fonts.mediumFont
){
    val pickView = this
    pickView.viewTreeObserver.addOnGlobalLayoutListener(object :ViewTreeObserver.OnGlobalLayoutListener{
        override fun onGlobalLayout() {
            if (pickView.measuredWidth>0 && pickView.measuredHeight>0){
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
                    pickView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }else{
                    pickView.viewTreeObserver.removeGlobalOnLayoutListener(this)
                }
                val paintOuterField=JavaReflectUtils.getField(LoopView::class.java,"paintCenterText")
                try {
                    if (paintOuterField!=null) {
                        val paintOuter=paintOuterField.get(pickView) as? Paint
                        paintOuter?.typeface=Typeface.createFromAsset(pickView.context.assets,fontPath)
                    }
                }catch (e:Exception){
                    e.printStackTrace()
                }
            }
        }
    })
}

fun LoopView.setDefaultCenterTextFont(){
    setCenterTextFont()
}
