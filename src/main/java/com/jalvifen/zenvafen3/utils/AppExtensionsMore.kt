/*
 * The names the callers use for the extension properties of AppExtensionsKt.kt, in function form.
 * Shares the AppExtensionsKt facade, so Java callers reach them as AppExtensionsKt.x.
 */
@file:JvmName("AppExtensionsKt")
@file:JvmMultifileClass

package com.jalvifen.zenvafen3.utils

import android.content.Context
import com.hbb20.CCPCountry
import com.lorrerel.qutts.ApiRequest
import com.jalvifen.zenvafen3.entity.Device
import com.jalvifen.zenvafen3.obb.AppResourceManifest
import com.jalvifen.zenvafen3.widgets.FrameAnimView
import com.zenvafen.timsdk.entity.TChatMessage
import java.util.Locale

val Context.localeCompat2: Locale
    get() = getLocaleCompat()

// The property getters already take the JVM names getDeviceDisplayName/getPictureUrl.
@JvmName("deviceDisplayNameOf")
fun Device.getDeviceDisplayName(): String = DeviceDisplayName

fun Device.getChildNickName(): String = DeviceDisplayName

fun getDeviceName(device: Device): String = device.DeviceDisplayName

fun isWatch4Device(device: Device): Boolean = device.IsWatch4Device

@JvmName("pictureUrlOf")
fun TChatMessage.getPictureUrl(): String = PictureUrl

fun log_getVoiceDuration(message: TChatMessage): Long = message.VoiceDuration

val TChatMessage.uscimMessage: Boolean
    get() = isUscimMessage

fun CCPCountry.matchesQuery(queryStr: String): Boolean = matchesCountryQuery(queryStr)

fun FrameAnimView.Companion.buildGifFrameSetWithDefault(
    context: Context,
    appGifFrameResourcePackage: AppResourceManifest.AppGifFrameResourcePackage
): FrameAnimView.FrameAnim = buildGifFrameSet(context, appGifFrameResourcePackage)

// Other names the callers use for withJsonPairs: a JSON body made from the pairs.
fun <T : ApiRequest> T.withParams(vararg pairs: Pair<String, Any?>): T = apply { withJsonPairs(*pairs) }

fun <T : ApiRequest> T.buildRequest(vararg pairs: Pair<String, Any?>): T = apply { withJsonPairs(*pairs) }

fun <T : ApiRequest> T.attachParams(vararg pairs: Pair<String, Any?>): T = apply { withJsonPairs(*pairs) }
