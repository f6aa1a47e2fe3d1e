/*
 * Routes the server's MQTT pushes about watch bindings and watch presence to the screens. A
 * DevBind_Change push carries Serialnumber, opt ("insert", "update" or "remove"), State, opt_User
 * and LoginName. The app notes each change it starts itself (markDeviceUpdated, markDeviceRemoved,
 * triggerEvent), so the push that confirms it is told apart; consumePendingOption removes the
 * note, for instance when the request failed and no push will come. A noted push is dropped; any
 * other "insert" is the watch's answer to a bind request and goes to the BindChangeListener. DeviceOnline pushes go to
 * every DeviceStateListener, on the main thread. A New_Device_SMS push becomes the SMS notification
 * (IMReceiveMsgBroadcast.SMSMessage, the number as its body).
 */
package com.jalvifen.zenvafen3.config

import com.jalvifen.zenvafen3.ZenvaFenApplication
import com.jalvifen.zenvafen3.broadcast.IMReceiveMsgBroadcast
import com.jalvifen.zenvafen3.iot.MqttApi
import com.jalvifen.zenvafen3.iot.MqttMessageDispatcher
import com.jalvifen.zenvafen3.utils.ThreadPools
import com.zenvafen.timsdk.entity.TMessageType
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

object MqttPushHandler {

    interface DeviceStateListener {
        fun onDeviceOnline(serialnumber: String)
    }

    interface BindChangeListener {
        fun onBindResult(devId: String, appUser: String, success: Boolean)
    }

    /** Serial number to the options this app started and whose push has not arrived yet. */
    private val pendingOptions = HashMap<String, MutableSet<String>>()

    private val deviceStateListeners = CopyOnWriteArrayList<WeakReference<DeviceStateListener>>()

    @Volatile
    private var bindChangeListener: BindChangeListener? = null

    private var initialized = false

    @JvmStatic
    @Synchronized
    fun initialize() {
        if (initialized) return
        initialized = true
        MqttMessageDispatcher.addListener(MqttApi.DevBind_Change.resp) { message ->
            message?.data?.let { onBindChange(it) }
        }
        MqttMessageDispatcher.addListener(MqttApi.MQTT_DeviceOnline.resp) { message ->
            message?.data?.let { onDeviceOnline(it) }
        }
        MqttMessageDispatcher.addListener("New_Device_SMS") { message ->
            message?.data?.let { onNewDeviceSms(it) }
        }
    }

    /** Listeners are held weakly, so a screen that is gone drops out by itself. */
    @JvmStatic
    fun registerDeviceStateListener(listener: DeviceStateListener) {
        deviceStateListeners.removeAll { it.get() == null || it.get() === listener }
        deviceStateListeners.add(WeakReference(listener))
    }

    @JvmStatic
    fun setBindChangeListener(listener: BindChangeListener?) {
        bindChangeListener = listener
    }

    @JvmStatic
    fun markDeviceUpdated(serialnumber: String) = addPendingOption(serialnumber, "update")

    @JvmStatic
    fun markDeviceRemoved(serialnumber: String) = addPendingOption(serialnumber, "remove")

    /** Notes that the app waits for the push of its own opt on the device. */
    @JvmStatic
    fun triggerEvent(serialnumber: String, opt: String) = addPendingOption(serialnumber, opt)

    /** Removes the note of opt for the device; true when there was one. */
    @JvmStatic
    fun consumePendingOption(serialnumber: String, opt: String): Boolean = synchronized(pendingOptions) {
        val options = pendingOptions[serialnumber] ?: return false
        val removed = options.remove(opt)
        if (options.isEmpty()) pendingOptions.remove(serialnumber)
        removed
    }

    /** Forgets everything noted for the device. */
    @JvmStatic
    fun removeThisDevice(serialnumber: String) {
        synchronized(pendingOptions) { pendingOptions.remove(serialnumber) }
    }

    private fun addPendingOption(serialnumber: String, opt: String) {
        synchronized(pendingOptions) { pendingOptions.getOrPut(serialnumber) { HashSet() }.add(opt) }
    }

    private fun onBindChange(data: String) {
        val json = try {
            JSONObject(data)
        } catch (e: Exception) {
            return
        }
        val serialnumber = json.optString("Serialnumber")
        val opt = json.optString("opt")
        if (serialnumber.isEmpty() || consumePendingOption(serialnumber, opt)) return
        if (opt == "insert") {
            val appUser = json.optString("opt_User")
            val success = json.optBoolean("State", false)
            ThreadPools.mainExecutor.execute {
                bindChangeListener?.onBindResult(serialnumber, appUser, success)
            }
        }
    }

    private fun onNewDeviceSms(data: String) {
        val json = try {
            JSONObject(data)
        } catch (e: Exception) {
            return
        }
        val sms = IMReceiveMsgBroadcast.SMSMessage(json.optString("_id"), "D_" + json.optString("SerialNumber"),
            "U_" + AppConfig.getCurrentUser()?.loginName, TMessageType.Text, Date(), json.optString("SMS_Context"))
        sms.smsBody = json.optString("TelNo")
        ThreadPools.mainExecutor.execute { ZenvaFenApplication.getInstance().cacheMessage(sms) }
    }

    private fun onDeviceOnline(data: String) {
        val serialnumber = try {
            JSONObject(data).let { it.optString("Serialnumber", it.optString("SerialNumber")) }
        } catch (e: Exception) {
            data.trim()
        }
        if (serialnumber.isEmpty()) return
        ThreadPools.mainExecutor.execute {
            for (ref in deviceStateListeners) {
                ref.get()?.onDeviceOnline(serialnumber)
            }
        }
    }
}
