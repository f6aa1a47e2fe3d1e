/*
 * Tracks whether a wired or Bluetooth headset is attached and reports changes to registered
 * listeners, keeping all state in the companion object so any receiver instance only routes
 * broadcasts into it. init must run first: it stores the application context and AudioManager,
 * registers a receiver for wired-plug, Bluetooth headset and A2DP connection, active-device and
 * SCO broadcasts, and looks up methods by reflection such as getActiveDevice. Each broadcast
 * updates the per-profile device maps and active addresses. refreshHeadsetState and
 * refreshA2dpState then recompute the microphone and A2DP flags, and notifyHeadsetPlug records the
 * overall plugged flag and passes it to every HeadsetPlugListener. Profile proxies requested
 * through getProfileProxy later refill the same maps asynchronously, while SCO audio state goes
 * separately to the single ScoAudioListener.
 */
package com.zenvafen.timsdk.utils

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaRouter
import android.os.Build
import com.zenvafen.timsdk.TimSdkLog
import java.lang.reflect.Method
import java.util.Collections

/**
 * ================================
 * 耳机插拔监听
 * ================================
 */
@SuppressLint("MissingPermission")
class HeadsetPlugReceiver : BroadcastReceiver() {

    /**
     * Callback for SCO audio updates. It receives the raw EXTRA_SCO_AUDIO_STATE value, which is -1
     * when the extra is missing, and the AudioManager's SCO-on flag as read when the broadcast
     * arrived.
     */
    interface ScoAudioListener{
        fun onScoAudioStateChanged(acoAudioState:Int,isBluetoothScoOn:Boolean)
    }

    /**
     * Every branch writes shared companion state, and most end in notifyHeadsetPlug. Within a
     * branch, flags are updated and refreshed before notifying, because notifyHeadsetPlug logs and
     * reports whatever values are set at that moment.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        intent?.let {
            when (it.action) {
                Intent.ACTION_HEADSET_PLUG -> {
                    // A state of 0 is an unplug and 1 is a plug. Any other value, including the -1
                    // default when the extra is absent, matches no branch and changes nothing.
                    when (it.getIntExtra("state", -1)) {
                        0 -> {
                            isWiredHeadsetPlugged = false
                            isWiredHeadsetSupportMicrophone = it.getIntExtra("microphone", 0) == 1
                            // The Bluetooth flags are recomputed before notifying, so the overall
                            // plugged flag stays true if a Bluetooth device is still connected.
                            // For example, unplugging the wired headset while an A2DP device is
                            // connected reports isPlug=true.
                            refreshHeadsetState()
                            refreshA2dpState()
                            notifyHeadsetPlug(isBluetoothHeadsetSupportMicrophone || isBluetoothHeadsetSupportA2dp)
                        }

                        1 -> {
                            // Plugging in a wired headset clears both Bluetooth flags. While it is
                            // in, the Bluetooth microphone and A2DP queries return false until a
                            // later Bluetooth event refreshes them.
                            isBluetoothHeadsetSupportMicrophone = false
                            isBluetoothHeadsetSupportA2dp = false
                            isWiredHeadsetSupportMicrophone = it.getIntExtra("microphone", 0) == 1
                            isWiredHeadsetPlugged = true
                            notifyHeadsetPlug(true)
                        }
                    }
                }

                // A becoming-noisy broadcast is used to re-query the active devices through
                // reflection. It only does so where init found getActiveDevice, which is attempted
                // from Android 9 on.
                AudioManager.ACTION_AUDIO_BECOMING_NOISY -> {
                    TimSdkLog.Logger2.info(msg = "HeadsetPlugReceiver  ACTION_AUDIO_BECOMING_NOISY")

                    if (headsetActiveDeviceMethod != null && headsetProfile != null) {
                        // A null result means no active headset device, which takes the else
                        // branch and clears the address and the microphone flag.
                        val device = headsetActiveDeviceMethod!!.invoke(headsetProfile)
                        if (device is BluetoothDevice) {
                            headsetDevices[device.address] = device
                            headsetAddress = device.address
                        } else {
                            isBluetoothHeadsetSupportMicrophone = false
                            headsetAddress = ""
                        }
                    }

                    if (a2dpActiveDeviceMethod != null && a2dpProfile != null) {
                        val device = a2dpActiveDeviceMethod!!.invoke(a2dpProfile)
                        if (device is BluetoothDevice) {
                            a2dpDevices[device.address] = device
                            a2dpAddress = device.address
                        } else {
                            isBluetoothHeadsetSupportA2dp = false
                            a2dpAddress = ""
                        }
                    }

                    // With neither reflective method available nothing was re-queried, so no
                    // notification is sent.
                    if (headsetActiveDeviceMethod == null && a2dpActiveDeviceMethod == null) {
                        return
                    }

                    // Both addresses empty means no active Bluetooth device, so only the wired
                    // state decides the plugged flag.
                    if (a2dpAddress.isEmpty() && headsetAddress.isEmpty()) {
                        notifyHeadsetPlug(isWiredHeadsetPlugged)
                    } else {
                        refreshHeadsetState()
                        refreshA2dpState()
                        notifyHeadsetPlug(true)
                    }
                }

                // Both connection-change actions go to handleBluetoothEvent, which tells them
                // apart by the intent action.
                BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED -> {
                    handleBluetoothEvent(it)
                }

                BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED -> {
                    handleBluetoothEvent(it)
                }

                // Android 9.0 支持
                "android.bluetooth.headset.profile.action.ACTIVE_DEVICE_CHANGED" -> {
                    // A null device extra means the headset profile currently has no active
                    // device.
                    val device = it.getParcelableExtra<BluetoothDevice?>(BluetoothDevice.EXTRA_DEVICE)
                    if (device != null) {
                        headsetAddress = device.address
                        headsetDevices[device.address] = device
                        TimSdkLog.Logger2.info(msg = "HeadsetPlugReceiver ACTION_BLUETOOTH_HEADSET_ACTIVE_DEVICE_CHANGED ${device.address}")
                        refreshHeadsetState()
                        refreshA2dpState()
                        notifyHeadsetPlug(true)
                    } else {
                        TimSdkLog.Logger2.info(msg = "HeadsetPlugReceiver ACTION_BLUETOOTH_HEADSET_ACTIVE_DEVICE_CHANGED null")
                        headsetAddress = ""
                        isBluetoothHeadsetSupportMicrophone = false
                        refreshA2dpState()
                        // For example, if the active headset device is cleared while an A2DP
                        // device is still connected, the A2DP flag is refreshed first, so isPlug
                        // stays true.
                        notifyHeadsetPlug(isWiredHeadsetPlugged || isBluetoothHeadsetSupportA2dp)
                    }
                }

                // Android 9.0 支持
                "android.bluetooth.a2dp.profile.action.ACTIVE_DEVICE_CHANGED" -> {
                    val device = it.getParcelableExtra<BluetoothDevice?>(BluetoothDevice.EXTRA_DEVICE)
                    if (device != null) {
                        a2dpAddress = device.address
                        a2dpDevices[device.address] = device
                        TimSdkLog.Logger2.info(msg = "HeadsetPlugReceiver ACTION_BLUETOOTH_A2DP_ACTIVE_DEVICE_CHANGED ${device.address}")
                        refreshHeadsetState()
                        refreshA2dpState()
                        notifyHeadsetPlug(true)
                    } else {
                        TimSdkLog.Logger2.info(msg = "HeadsetPlugReceiver ACTION_BLUETOOTH_A2DP_ACTIVE_DEVICE_CHANGED null")
                        a2dpAddress = ""
                        isBluetoothHeadsetSupportA2dp = false
                        refreshHeadsetState()
                        // This mirrors the headset branch: the headset flag is refreshed so a
                        // remaining headset connection keeps isPlug true.
                        notifyHeadsetPlug(isWiredHeadsetPlugged || isBluetoothHeadsetSupportMicrophone)
                    }
                }

                // The stored state backs getScoAudioState. notifyHeadsetPlug later resets it to -1
                // when nothing is plugged or a wired headset is in.
                AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED -> {
                    val acoAudioState = it.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1)
                    val bluetoothScoOn = isBluetoothScoOn()
                    HeadsetPlugReceiver.acoAudioState = acoAudioState
                    TimSdkLog.Logger2.info(msg = "HeadsetPlugReceiver  AcoAudioState $acoAudioState  bluetoothScoOn $bluetoothScoOn")
                    scoListener?.onScoAudioStateChanged(HeadsetPlugReceiver.acoAudioState,bluetoothScoOn)
                }

            }
        }
    }

    interface HeadsetPlugListener {
        /**
         * 耳机插拔状态改变
         *
         * @param isWiredHeadsetPlug 有线耳机是否插入
         * @param isPlug             耳机是否插入
         */
        fun onHeadsetPlugChanged(isWiredHeadsetPlug: Boolean, isPlug: Boolean)
    }

    companion object {

        /**
         * Only one SCO listener is kept: a later call replaces the earlier one, and passing null
         * removes it.
         */
        fun setScoListener(listener: ScoAudioListener?){
            scoListener = listener
        }

        /**
         * This must run before any broadcast, handleBluetoothEvent call or query that reads
         * appContext, because that field is lateinit and throws if read before being set. The
         * reflective lookups below only run while their fields are still null.
         */
        fun init(context: Context) {
            appContext = context.applicationContext
            audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

            // Android 4.3 支持
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                setMediaRouter(appContext.getSystemService(Context.MEDIA_ROUTER_SERVICE) as? MediaRouter)
            }

            try {
                // Only the first init registers a receiver; onReceive writes only to companion
                // state.
                if (registeredReceiver == null) HeadsetPlugReceiver().also { receiver ->
                    // 注册广播监听
                    IntentFilter(Intent.ACTION_HEADSET_PLUG).also {
                        it.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                        it.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                        // The active-device actions are only added from Android 9 (P), matching
                        // where the getActiveDevice lookup is attempted.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            it.addAction("android.bluetooth.headset.profile.action.ACTIVE_DEVICE_CHANGED")
                            it.addAction("android.bluetooth.a2dp.profile.action.ACTIVE_DEVICE_CHANGED")
                        }
                        // SCO updates are only listened for when the AudioManager reports off-call
                        // SCO support. Without an AudioManager this check is also false.
                        if (isBluetoothScoAvailableOffCall()) {
                            it.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                        } else {
                            TimSdkLog.Logger2.info(msg = "HeadsetPlugReceiver 系统不支持蓝牙录音")
                        }
                        appContext.registerReceiver(receiver, it)
                        registeredReceiver = receiver
                    }
                }
            } catch (e: Exception) {
                // A registration failure is only printed, and the reflective lookups below still
                // run.
                e.printStackTrace()
            }

            // 由于 isConnected() 隐藏了，所以需要反射拿到这个方法
            if (isConnectedMethod == null) {
                try {
                    // isConnected is looked up with getDeclaredMethod and made accessible. If the
                    // lookup fails, the field stays null.
                    BluetoothDevice::class.java.getDeclaredMethod("isConnected").also {
                        isConnectedMethod = it
                        it.isAccessible = true
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Android 9.0 起通过反射获取当前活动设备
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && headsetActiveDeviceMethod == null) {
                // The headset and A2DP lookups use separate try blocks, so a failure in one still
                // lets the other be set.
                try {
                    BluetoothHeadset::class.java.getDeclaredMethod("getActiveDevice").also {
                        headsetActiveDeviceMethod = it
                        it.isAccessible = true
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                try {
                    BluetoothA2dp::class.java.getDeclaredMethod("getActiveDevice").also {
                        a2dpActiveDeviceMethod = it
                        it.isAccessible = true
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // 反射获取 AudioSystem 的 setForceUse / getForceUse
            if (setForceUseMethod == null) {
                try {
                    // Both AudioSystem methods take int arguments, so the lookup uses the
                    // primitive int class, not Integer.
                    Class.forName("android.media.AudioSystem").let {
                        it.getDeclaredMethod("setForceUse", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType).also { setForce ->
                            setForceUseMethod = setForce
                            setForce.isAccessible = true
                        }
                        it.getDeclaredMethod("getForceUse", Int::class.javaPrimitiveType).also { getForce ->
                            getForceUseMethod = getForce
                            getForce.isAccessible = true
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        fun removeListener(listener: HeadsetPlugListener) {
            // Removing a listener that was never added has no effect.
            listeners.remove(listener)
        }

        fun addListener(listener: HeadsetPlugListener) {
            // The contains check keeps duplicates out, so each listener is called once per
            // notification.
            if (!listeners.contains(listener)) {
                listeners.add(listener)
            }
        }

        /**
         * 有线耳机是否插入
         */
        fun isWiredHeadsetPlugged() = isWiredHeadsetPlugged

        /** Whether a wired or Bluetooth headset is in use. */
        fun isPlugged() = isPlugged
        /**
         * Returns the last value passed to notifyHeadsetPlug, and false before any notification.
         */
        fun isHeadsetPlugged() = isPlugged
        /**
         * 查询蓝牙耳机是否支持麦克风
         */
        fun isBluetoothHeadsetMicSupported() = isBluetoothHeadsetSupportMicrophone

        /**
         * 应用层当前的SCO状态
         */
        fun getScoAudioState() = acoAudioState

        /**
         * 查询蓝牙耳机是否支持播放A2DP
         */
        fun isBluetoothA2dpSupported() = isBluetoothHeadsetSupportA2dp

        /**
         * Returns false when init has not obtained an AudioManager.
         */
        fun isBluetoothScoAvailableOffCall() = audioManager?.isBluetoothScoAvailableOffCall ?: false

        /**
         * 是否使用蓝牙通信传输
         */
        fun isBluetoothScoOn() = audioManager?.isBluetoothScoOn ?: false

        /**
         * 使用蓝牙通信传输
         */
        fun startBluetoothSco2() {
            TimSdkLog.Logger2.info(msg = "HeadsetPlugReceiver startBluetoothSco()")
            // Does nothing before init sets the AudioManager. Progress is reported through
            // ACTION_SCO_AUDIO_STATE_UPDATED, which is only received if init registered that
            // action.
            audioManager?.startBluetoothSco()
        }

        /**
         * 关闭使用蓝牙通信传输
         */
        fun stopBluetoothSco2() {
            TimSdkLog.Logger2.info(msg = "HeadsetPlugReceiver stopBluetoothSco()")
            audioManager?.stopBluetoothSco()
        }

        /**
         * 设置使用蓝牙通信传输
         */
        fun setBluetoothScoOn2(on: Boolean) {
            TimSdkLog.Logger2.info(msg = "HeadsetPlugReceiver setBluetoothScoOn() $on")
            // Also a no-op without an AudioManager.
            audioManager?.isBluetoothScoOn = on
        }

        /**
         * Recomputes Bluetooth state from the adapter's profile states, the cached device maps
         * and, when given, a connection-change intent. Called with no intent, it only re-evaluates
         * the adapter and the maps, then notifies.
         */
        @SuppressLint("NewApi")
        fun handleBluetoothEvent(intent: Intent? = null) {
            if (bluetoothAdapter == null) {
                // The adapter is fetched once and cached. Before JELLY_BEAN_MR2 the default
                // adapter is used, and after that it comes from BluetoothManager.
                bluetoothAdapter = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    BluetoothAdapter.getDefaultAdapter()
                } else {
                    (appContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
                }
            }
            bluetoothAdapter?.also {
                // Without the BLUETOOTH permission the method does nothing at all, not even a
                // notification.
                if (AndroidSupportCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED) {
                    // Proxy results arrive later through the ServiceListener callbacks, so maps
                    // they fill are not yet available during this call.
                    registerProfileProxies(it)
                    val headsetConnectedState = it.getProfileConnectionState(BluetoothProfile.HEADSET)
                    val a2dpConnectedState = it.getProfileConnectionState(BluetoothProfile.A2DP)
                    // This is the adapter-wide view: true if either profile reports
                    // STATE_CONNECTED, regardless of which device the intent names.
                    var hasActivity = headsetConnectedState == BluetoothAdapter.STATE_CONNECTED || a2dpConnectedState == BluetoothAdapter.STATE_CONNECTED

                    intent?.also { event ->
                        val isA2dpChanged = event.action == BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED
                        event.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)?.also { device ->
                            val connectionState = event.getIntExtra(BluetoothProfile.EXTRA_STATE, 0)
                            val bluetoothClass = device.bluetoothClass

                            if (isA2dpChanged) {
                                if (connectionState == BluetoothA2dp.STATE_CONNECTED) {
                                    a2dpDevices[device.address] = device
                                } else {
                                    a2dpDevices.remove(device.address)
                                }
                            } else {
                                // BluetoothA2dp.STATE_CONNECTED is the shared BluetoothProfile
                                // constant, so it serves for the headset profile too.
                                if (connectionState == BluetoothA2dp.STATE_CONNECTED) {
                                    headsetDevices[device.address] = device
                                } else {
                                    headsetDevices.remove(device.address)
                                }
                            }
                            TimSdkLog.Logger2.info(msg = "HeadsetPlugReceiver name ${device.name}  type ${device.type} addr ${device.address} isA2dpChanged $isA2dpChanged connectionState $connectionState headsetConnectedState $headsetConnectedState a2dpConnectedState $a2dpConnectedState majorDeviceClass ${bluetoothClass?.majorDeviceClass} deviceClass ${bluetoothClass?.deviceClass}")
                        }
                    }

                    if (!hasActivity) {
                        // The cached maps can keep hasActivity true even when the adapter reports
                        // neither profile connected, for example while a map still holds an entry.
                        hasActivity = !headsetDevices.isEmpty() || !a2dpDevices.isEmpty()
                    }

                    if (hasActivity) {
                        refreshHeadsetState()
                        refreshA2dpState()
                        notifyHeadsetPlug(true)
                    } else {
                        // With no Bluetooth activity, both Bluetooth flags are cleared and the
                        // plugged flag reflects the wired headset alone.
                        isBluetoothHeadsetSupportMicrophone = false
                        isBluetoothHeadsetSupportA2dp = false
                        notifyHeadsetPlug(isWiredHeadsetPlugged)
                    }
                }
            }
        }

        /**
         * The connecting flags allow one getProfileProxy request per profile while the adapter is
         * enabled. Disabling the adapter resets the flags and closes the proxies, so the next call
         * after re-enabling requests them again.
         */
        private fun registerProfileProxies(adapter: BluetoothAdapter) {
            if (adapter.isEnabled) {
                if (!headsetProfileConnecting) {
                    headsetProfileConnecting = true
                    adapter.getProfileProxy(appContext, HeadsetProfileListener(), BluetoothProfile.HEADSET)
                }
                if (!a2dpProfileConnecting) {
                    a2dpProfileConnecting = true
                    adapter.getProfileProxy(appContext, A2dpProfileListener(), BluetoothProfile.A2DP)
                }
            } else {
                headsetProfileConnecting = false
                headsetProfile?.let { adapter.closeProfileProxy(BluetoothProfile.HEADSET, it) }
                headsetProfile = null
                a2dpProfile?.let { adapter.closeProfileProxy(BluetoothProfile.A2DP, it) }
                a2dpProfile = null
                a2dpProfileConnecting = false
            }
        }

        /**
         * An empty map falls back to the adapter-wide A2DP state. Otherwise the active address is
         * checked first, then every other cached device. For example, with a2dpAddress "A" not
         * connected and B connected in the map, the result is true.
         */
        private fun refreshA2dpState() {
            if (a2dpDevices.isEmpty()) {
                isBluetoothHeadsetSupportA2dp = bluetoothAdapter?.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED
                return
            }

            var connected = false
            val address = a2dpAddress
            if (address.isNotEmpty()) {
                a2dpDevices[address]?.let {
                    connected = isA2dpConnected(it)
                }
            }

            if (!connected) {
                for (device in a2dpDevices.values) {
                    // Skips the active address, which was already checked above.
                    if (device.address != address) {
                        connected = isA2dpConnected(device)
                        if (connected) break
                    }
                }
            }

            isBluetoothHeadsetSupportA2dp = connected
        }

        private fun refreshHeadsetState() {
            // An empty map falls back to the adapter-wide HEADSET state. Otherwise the order
            // matches refreshA2dpState, but isHeadsetConnected also applies the device-class
            // filter, so a connected device outside those classes counts as false.
            if (headsetDevices.isEmpty()) {
                isBluetoothHeadsetSupportMicrophone = bluetoothAdapter?.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
                return
            }

            var connected = false
            val address = headsetAddress
            if (address.isNotEmpty()) {
                headsetDevices[address]?.let {
                    connected = isHeadsetConnected(it)
                }
            }

            if (!connected) {
                for (device in headsetDevices.values) {
                    if (device.address != address) {
                        connected = isHeadsetConnected(device)
                        if (connected) break
                    }
                }
            }

            isBluetoothHeadsetSupportMicrophone = connected
        }

        private fun notifyHeadsetPlug(isPlug: Boolean) {
            // The plugged flag is recorded before the listeners run, so isHeadsetPlugged already
            // returns the new value inside the callbacks.
            isPlugged = isPlug

            // getScoAudioState reports -1 whenever nothing is plugged or a wired headset is in.
            if(!isPlug || isWiredHeadsetPlugged){
                acoAudioState = -1
            }

            TimSdkLog.Logger2.info(msg = "HeadsetPlugReceiver notifyHeadsetPlug   isWiredHeadsetPlug $isWiredHeadsetPlugged  isPlug $isPlug " +
                    "isBluetoothHeadsetSupportMicrophone $isBluetoothHeadsetSupportMicrophone " +
                    "isWiredHeadsetSupportMicrophone $isWiredHeadsetSupportMicrophone " +
                    "isBluetoothHeadsetSupportA2dp $isBluetoothHeadsetSupportA2dp " +
                    "acoAudioState ${getScoAudioState()}")

            // Iterating a Collections.synchronizedList requires holding its lock by hand.
            // Callbacks run on the calling thread while the lock is held, and each receives the
            // wired flag and the overall flag.
            synchronized(listeners) {
                listeners.forEach {
                    it.onHeadsetPlugChanged(isWiredHeadsetPlugged, isPlug)
                }
            }
        }

        /**
         * Only these three class values pass.
         */
        private fun isHeadsetDeviceClass(deviceClass: Int): Boolean =
            deviceClass == 0x0404 || deviceClass == 0x0410 || deviceClass == 0x0418

        // 有 HEADSET 代理时只看代理的连接状态，否则退回到适配器的整体状态
        private fun isHeadsetConnected(device: BluetoothDevice): Boolean {
            val bluetoothClass = device.bluetoothClass
            // A null bluetoothClass always gives false. Connection state is only consulted after
            // both class checks pass.
            return bluetoothClass != null && bluetoothClass.majorDeviceClass == 1024 && isHeadsetDeviceClass(bluetoothClass.deviceClass) && (headsetProfile?.let { it.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED } ?: (bluetoothAdapter?.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED))
        }

        // 有 A2DP 代理时只看代理的连接状态，否则退回到适配器的整体状态
        private fun isA2dpConnected(device: BluetoothDevice): Boolean {
            val bluetoothClass = device.bluetoothClass
            // Unlike isHeadsetConnected, only the major class is checked, with no per-device class
            // filter.
            return (bluetoothClass != null && bluetoothClass.majorDeviceClass == 1024) && (a2dpProfile?.let { it.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED } ?: (bluetoothAdapter?.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED))
        }

        /**
         * Called asynchronously after getProfileProxy. It replaces headsetDevices with the proxy's
         * connected list and then adds the active device, if there is one.
         */
        class HeadsetProfileListener : BluetoothProfile.ServiceListener {
            override fun onServiceConnected(profileType: Int, profile: BluetoothProfile?) {
                if (profileType == BluetoothProfile.HEADSET) {
                    headsetProfile = profile as? BluetoothHeadset
                    // Clearing discards entries added by earlier intents, so the proxy's connected
                    // list replaces whatever the map held before.
                    headsetDevices.clear()
                    headsetProfile?.connectedDevices?.forEach { device ->
                        headsetDevices[device.address] = device
                    }
                    // Without the reflective method, such as before Android 9, connecting the
                    // proxy fills the map but sends no notification.
                    if (headsetActiveDeviceMethod != null && headsetProfile != null) {
                        try {
                            val device = headsetActiveDeviceMethod!!.invoke(headsetProfile)
                            if (device is BluetoothDevice) {
                                headsetDevices[device.address] = device
                                headsetAddress = device.address
                                refreshHeadsetState()
                                refreshA2dpState()
                                notifyHeadsetPlug(true)
                            } else {
                                headsetAddress = ""
                                isBluetoothHeadsetSupportMicrophone = false
                                // Because the A2DP flag is included, the overall plugged flag
                                // stays true while an A2DP device remains.
                                notifyHeadsetPlug(isWiredHeadsetPlugged || isBluetoothHeadsetSupportA2dp)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }

            override fun onServiceDisconnected(profileType: Int) {
                // Only the proxy is dropped and the map is kept. isHeadsetConnected then falls
                // back to the adapter-wide state.
                if (profileType == BluetoothProfile.HEADSET) headsetProfile = null
            }
        }

        /**
         * Mirrors HeadsetProfileListener for the A2DP profile, filling a2dpDevices and
         * a2dpAddress.
         */
        class A2dpProfileListener : BluetoothProfile.ServiceListener {
            override fun onServiceConnected(profileType: Int, profile: BluetoothProfile?) {
                if (profileType == BluetoothProfile.A2DP) {
                    a2dpProfile = profile as? BluetoothA2dp
                    a2dpDevices.clear()
                    a2dpProfile?.connectedDevices?.forEach { device ->
                        a2dpDevices[device.address] = device
                    }
                    if (a2dpActiveDeviceMethod != null && a2dpProfile != null) {
                        try {
                            val device = a2dpActiveDeviceMethod!!.invoke(a2dpProfile)
                            if (device is BluetoothDevice) {
                                a2dpDevices[device.address] = device
                                a2dpAddress = device.address
                                refreshHeadsetState()
                                refreshA2dpState()
                                notifyHeadsetPlug(true)
                            } else {
                                a2dpAddress = ""
                                isBluetoothHeadsetSupportA2dp = false
                                notifyHeadsetPlug(isWiredHeadsetPlugged || isBluetoothHeadsetSupportMicrophone)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }

            override fun onServiceDisconnected(profileType: Int) {
                // As with the headset listener, the cached A2DP devices remain, and
                // isA2dpConnected falls back to the adapter-wide state.
                if (profileType == BluetoothProfile.A2DP) a2dpProfile = null
            }
        }

        private fun setMediaRouter(router: MediaRouter?) {
        }

        // 当前活动的 A2DP 设备地址
        private var a2dpAddress: String = ""
        /**
         * Keyed by address, so repeated events for one device overwrite its entry rather than add
         * another. Insertion order sets the order of the fallback scan in refreshA2dpState.
         */
        private val a2dpDevices = LinkedHashMap<String, BluetoothDevice>(10)
        private var headsetActiveDeviceMethod: Method? = null
        /**
         * Empty means no active headset device is known. refreshHeadsetState then scans every
         * cached device.
         */
        private var headsetAddress: String = ""

        /**
         * Holds headset devices from intents, the proxy list and active-device queries. It is
         * cleared whenever the headset proxy connects.
         */
        private val headsetDevices = LinkedHashMap<String, BluetoothDevice>(10)


        /**
         * -1 means no SCO state, either set from a missing extra or reset by notifyHeadsetPlug.
         */
        private var acoAudioState = -1

        /**
         * Listeners may be added or removed from any thread, and notifyHeadsetPlug locks this list
         * while iterating.
         */
        private val listeners: MutableList<HeadsetPlugListener> = Collections.synchronizedList(arrayListOf())

        private var scoListener: ScoAudioListener ?= null

        private var registeredReceiver: HeadsetPlugReceiver? = null

        /**
         * Set when a proxy request is made, and cleared only when registerProfileProxies sees the
         * adapter disabled.
         */
        private var a2dpProfileConnecting = false

        private var headsetProfileConnecting = false

        private var a2dpProfile: BluetoothA2dp? = null

        private var audioManager: AudioManager? = null

        /**
         * The overall flag passed to the last notifyHeadsetPlug call: wired or any Bluetooth
         * headset profile in use.
         */
        private var isPlugged = false

        private lateinit var appContext: Context

        private var a2dpActiveDeviceMethod: Method? = null

        private var bluetoothAdapter: BluetoothAdapter? = null

        private var getForceUseMethod: Method? = null

        private var headsetProfile: BluetoothHeadset? = null
        /**
         * Written by refreshA2dpState, by the active-device branches and listeners, and cleared
         * when a wired headset is plugged in.
         */
        private var isBluetoothHeadsetSupportA2dp = false
        /**
         * Written by refreshHeadsetState and the same paths as the A2DP flag.
         */
        private var isBluetoothHeadsetSupportMicrophone = false

        private var isConnectedMethod: Method? = null

        /**
         * Changed only by ACTION_HEADSET_PLUG broadcasts, with a state of 1 setting it and 0
         * clearing it.
         */
        private var isWiredHeadsetPlugged = false

        /**
         * Taken from the plug intent's "microphone" extra, where only a value of 1 counts as true.
         */
        private var isWiredHeadsetSupportMicrophone = false

        private var setForceUseMethod: Method? = null
    }
}
