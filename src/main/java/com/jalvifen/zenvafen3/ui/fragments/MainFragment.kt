/*
 * Home of a user with full access to the current watch: a Google map with the watch's last fix,
 * the user's own position and, on request, every bound watch. The buttons locate the watch
 * (querySingleAddress520, answered through LocateCallback and CountdownListener), locate the user
 * (fused location, LocateMyLocationCallback), show all watches (the AllowedDevice* marker
 * callbacks), open the route history (HistoryRouteActivity) and the "super hear" call-back
 * (ShowSuperHearDialogAction), call the watch (MainActivity's call route: call permissions, then
 * startVoipCall), video-call it (MainActivity's online check, then its confirmation) and open
 * the single or group chats (MainActivity.chat). The marker helpers read and write the marker
 * state held here.
 */
package com.jalvifen.zenvafen3.ui.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.gson.Gson
import com.lorrerel.qutts.RequestSender
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.ChildInfo
import com.jalvifen.zenvafen3.entity.Device
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.entity.Device_extend
import com.jalvifen.zenvafen3.iot.MqttApi
import com.jalvifen.zenvafen3.iot.MqttCustomMessage
import com.jalvifen.zenvafen3.iot.MqttMessageDispatcher
import com.jalvifen.zenvafen3.ui.EditChildInfoActivity
import com.jalvifen.zenvafen3.ui.HistoryRouteActivity
import com.jalvifen.zenvafen3.ui.MainActivity
import com.jalvifen.zenvafen3.ui.TipsActivity
import com.jalvifen.zenvafen3.ui.requestRecordAudioStoragePermission
import com.jalvifen.zenvafen3.ui.requestPhoneStatePermission
import com.jalvifen.zenvafen3.config.MyAppJavaMemoryTools
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.createFragmentProxy
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.withParams
import com.jalvifen.zenvafen3.widgets.StatedButton
import org.json.JSONObject
import kotlin.jvm.internal.Ref

/**
 * Serves as the map fragment, as a MainActivity device-change listener and as an MQTT message
 * listener. The MQTT registration is made in onViewCreated and undone in onDestroyView, so it
 * follows the view's lifetime and not the fragment's.
 */
class MainFragment : BaseMapFragment(), MainActivity.DeviceChangeListener, MqttMessageDispatcher.MessageListener {

    companion object {
        /** Id of the last locate button clicked, -1 for none. */
        private var lastClickedId = -1

        /**
         * The id lives in the companion, so all MainFragment instances share it. Every call also
         * logs the new value through the given fragment's logger.
         */
        @JvmStatic
        fun setLastClickedId(fragment: MainFragment, id: Int) {
            lastClickedId = id
            fragment.logger.d(fragment.logTag, "lastClickedId=$id")
        }
    }

    /**
     * Holds the watch markers drawn by the marker helpers. Both resetState and locateAllDevices
     * empty it, together with a map clear, so it never points at markers from an earlier drawing.
     */
    val markers: MutableList<Marker> = ArrayList()

    /** Marker of the current watch. */
    var selectedMarker: Marker? = null
        /**
         * The property setter is renamed on the JVM because its default name would be
         * setSelectedMarker(Marker), the same signature as the explicit function below. Without
         * the rename the two declarations clash.
         */
        @JvmName("assignSelectedMarker") set

    fun setSelectedMarker(marker: Marker?) {
        selectedMarker = marker
    }

    /** Marker whose info window is waiting for its address. */
    var infoWindowMarker: Marker? = null

    /** The user's own position. */
    var locationMarker: Marker? = null

    /**
     * locateAllDevices sets this and resetState clears it. updateDeviceList reads it to choose
     * between redrawing every watch and reloading only the current one.
     */
    var isLocatingAllDevices = false
    var isLocatingUser = false
    var isLocatingDevice = false
        /**
         * The setter is renamed for the same reason as selectedMarker's: to avoid a JVM signature
         * clash with setLocatingDevice.
         */
        @JvmName("assignLocatingDevice") set

    fun setLocatingDevice(locating: Boolean) {
        isLocatingDevice = locating
    }

    /** Zoom for the current watch and for the others. */
    var zoom = 16f
    val defaultZoom = 14f

    /** GoogleMap.MAP_TYPE_* shown, switched by btn_switch_map_type. */
    var mapType = GoogleMap.MAP_TYPE_NORMAL

    /** ChildInfo JSON of the current watch, as last shown. */
    var childInfoStr: String = ""
        /**
         * Renamed for the same JVM clash reason, here against setChildInfoStr.
         */
        @JvmName("assignChildInfoStr") set

    fun setChildInfoStr(info: String) {
        childInfoStr = info
    }

    var showEditChildInfoTips = false
        @JvmName("assignShowEditChildInfoTips") set

    fun setShowEditChildInfoTips(show: Boolean) {
        showEditChildInfoTips = show
    }

    /**
     * A one-shot request. onResume clears it before calling refreshCurrentDevice, so each request
     * causes at most one reload.
     */
    private var needRefresh = false

    fun setNeedRefresh(refresh: Boolean) {
        needRefresh = refresh
    }

    /** 60-second wait of a locate request. */
    var countDownTimer: MyAppJavaMemoryTools.MyCountDownTimer? = null

    /** Message 1: locate-animation timeout, message 2: frame animation timeout. */
    private val handler = Handler(Looper.getMainLooper())

    fun getHandler(): Handler = handler



    /**
     * A shared Ref, so LocateMyLocationCallback and this fragment read and write the same flag.
     * startLocationUpdates sets it true, and stopLocationUpdates sets it false.
     */
    private val locationRequested = Ref.BooleanRef()
    /**
     * Created once and then reused. removeLocationUpdates can only unregister the exact instance
     * that was passed to requestLocationUpdates.
     */
    private var locationCallback: LocateMyLocationCallback? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    override fun createMapView(mapViewBundle: Bundle?): MapView? {
        // The saved bundle goes to the MapView's onCreate before the map is requested. getMapAsync
        // reports back to this fragment, which leads to onMapReady.
        return requireView().findViewById<MapView>(R.id.map_view).also { it.onCreate(mapViewBundle); it.getMapAsync(this) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each button below first calls releaseLock(1000) on the clicked view and drops the click
        // when that returns true. The three locate buttons also record their id in lastClickedId
        // before acting.
        view.findViewById<StatedButton>(R.id.btn_locate_dev).setOnClickListener { v ->
            if (v.releaseLock(1000)) return@setOnClickListener
            setLastClickedId(this, v.id)
            locateDevice(v as StatedButton)
        }
        view.findViewById<StatedButton>(R.id.btn_locate_user).setOnClickListener { v ->
            if (v.releaseLock(1000)) return@setOnClickListener
            setLastClickedId(this, v.id)
            locateUser(v as StatedButton)
        }
        view.findViewById<StatedButton>(R.id.btn_locate_all_devices).setOnClickListener { v ->
            if (v.releaseLock(1000)) return@setOnClickListener
            setLastClickedId(this, v.id)
            locateAllDevices(v as StatedButton)
        }
        view.findViewById<View>(R.id.btn_history_trace).setOnClickListener { v ->
            if (v.releaseLock(1000)) return@setOnClickListener
            startActivity(Intent(requireContext(), HistoryRouteActivity::class.java))
        }
        view.findViewById<View>(R.id.btn_reminder).setOnClickListener { v ->
            if (v.releaseLock(1000)) return@setOnClickListener
            ShowSuperHearDialogAction(this).invoke()
        }
        view.findViewById<View>(R.id.btn_call).setOnClickListener { v ->
            if (v.releaseLock(1000)) return@setOnClickListener
            val main = activity as? MainActivity ?: return@setOnClickListener
            // On API level 31 and up the call goes straight to prepareVoipCall. Below that,
            // MainActivity's record-audio/storage permission request comes first. The video-call
            // button below splits in the same way.
            if (Build.VERSION.SDK_INT >= 31) main.prepareVoipCall() else main.requestRecordAudioStoragePermission()
        }
        view.findViewById<View>(R.id.btn_video_call).setOnClickListener { v ->
            if (v.releaseLock(1000)) return@setOnClickListener
            val main = activity as? MainActivity ?: return@setOnClickListener
            if (Build.VERSION.SDK_INT >= 31) main.prepareDeviceOnlineCheck() else main.requestPhoneStatePermission()
        }
        view.findViewById<View>(R.id.btn_msg).setOnClickListener { v ->
            if (v.releaseLock(1000)) return@setOnClickListener
            (activity as? MainActivity)?.chat(false)
        }
        view.findViewById<View>(R.id.btn_group_chat).setOnClickListener { v ->
            if (v.releaseLock(1000)) return@setOnClickListener
            (activity as? MainActivity)?.chat(true)
        }
        view.findViewById<View>(R.id.btn_switch_map_type).setOnClickListener {
            // Toggles between normal and satellite, and any other value falls back to normal. The
            // value is kept in mapType because googleMap may still be null here; onMapReady then
            // applies it.
            mapType = if (mapType == GoogleMap.MAP_TYPE_NORMAL) GoogleMap.MAP_TYPE_SATELLITE else GoogleMap.MAP_TYPE_NORMAL
            googleMap?.mapType = mapType
        }
        // Listens for RD_Device_LocationChange replies. The matching removeListener in
        // onDestroyView keeps a destroyed view from receiving them.
        MqttMessageDispatcher.addListener(MqttApi.RD_Device_LocationChange.resp, this)
    }

    /** A watch reported a new fix (RD_Device_LocationChange): the current one is reloaded and redrawn. */
    override fun onMessage(message: MqttCustomMessage?) {
        // The return inside the elvis leaves onMessage when the message or its data is null, and
        // malformed JSON also returns. "Serialnumber" is read first and "SerialNumber" is the
        // fallback key.
        val serialNumber = try {
            JSONObject(message?.data ?: return).let { it.optString("Serialnumber", it.optString("SerialNumber")) }
        } catch (e: Exception) {
            return
        }
        // The reload runs later on the main executor, so it checks again that the view still
        // exists. Only a fix from the currently selected watch triggers a reload; fixes from other
        // serials are ignored.
        Schedulers.mainExecutor.execute {
            if (view != null && AppConfig.getCurrentDeviceBind()?.Serialnumber == serialNumber) updateDevLocationOf(serialNumber, null)
        }
    }

    override fun onMapReady(map: GoogleMap) {
        super.onMapReady(map)
        map.mapType = mapType
        // Only markers tagged with a Device_Bind open the info window. Returning false lets the
        // map also apply its default marker-click behaviour.
        map.setOnMarkerClickListener { marker ->
            (marker.tag as? Device_Bind)?.let { ShowInfoWindowLambda(this).invoke(marker) }
            false
        }
        // updateDevMarkerByChildInfo draws nothing while googleMap is null, so the current watch
        // is drawn again here once the map exists.
        AppConfig.getCurrentDeviceBind()?.let { onDeviceChanged(it) }
    }

    override fun onResume() {
        super.onResume()
        // Both flags are cleared before acting, so each request leads to a single reload or a
        // single dialog.
        if (needRefresh) {
            needRefresh = false
            refreshCurrentDevice()
        }
        if (showEditChildInfoTips) {
            showEditChildInfoTips = false
            AppConfig.getCurrentDeviceBind()?.let { bind ->
                baseActivity?.showSimpleTwoButtonsDialogTips(R.string.tips_edit_child_info, -1)?.setListener(
                    object : com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog.DialogCallback() {
                        override fun onRightClick(dialog: com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog?) {
                            super.onRightClick(dialog)
                            // Uses the binding captured when onResume ran, even if the current
                            // watch changes while the dialog is open.
                            startActivity(Intent(requireContext(), EditChildInfoActivity::class.java)
                                .putExtra(EditChildInfoActivity.serialNumberKey, bind.Serialnumber))
                        }
                    })
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        handleLocationPermissionResult(requestCode, grantResults)
    }

    override fun onDestroyView() {
        // Before super, the fragment unregisters from MQTT, stops location updates, cancels the
        // countdown and drops pending handler work. This way none of these sources reach the
        // fragment after its view is gone.
        MqttMessageDispatcher.removeListener(MqttApi.RD_Device_LocationChange.resp, this)
        stopLocationUpdates()
        countDownTimer?.cancel()
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    // ---- current watch ----

    /** Shows the binding on the map: its head marker at its last fix, selected. */
    override fun onDeviceChanged(deviceBind: Device_Bind, isRefreshed: Boolean, isSwitched: Boolean, isForced: Boolean) {
        // Only a switch or a forced change wipes the map and locate state. A plain refresh keeps
        // the markers and redraws the current watch over them.
        if (isSwitched || isForced) resetState()
        childInfoStr = childInfoOf(deviceBind) ?: ""
        updateDevMarkerByChildInfo(childInfoStr, deviceBind)
    }

    /**
     * Draws the watch's marker from its child info: the head picture when there is one
     * (ChildHeadImageTarget), else the default child head (ChildHeadImageCallback).
     */
    fun updateDevMarkerByChildInfo(childInfo: String?, bind: Device_Bind, onMarker: ((Marker) -> Unit)? = null) {
        // Nothing is drawn when the watch has no LastLocation or the map is not ready yet. An info
        // string that fails to parse, or has no imgUrl, takes the default-head branch below.
        val location = bind.Dev?.LastLocation ?: return
        if (googleMap == null) return
        val imgUrl = try {
            Gson().fromJson(childInfo, ChildInfo::class.java)?.imgUrl
        } catch (e: Exception) {
            null
        }
        if (!imgUrl.isNullOrEmpty()) {
            // The picture is downloaded as a File into ChildHeadImageTarget. When onMarker is
            // null, this branch uses DevLocationMarkerSelectionHandler and the other uses
            // OnSuccessMarkerLambda, so a caller's onMarker replaces both defaults.
            Glide.with(this).asFile().load(Constant.DownloadFile_Base_URL + imgUrl)
                .into(ChildHeadImageTarget(Constant.DownloadFile_Base_URL + imgUrl, this, bind,
                    onMarker ?: DevLocationMarkerSelectionHandler(this)))
        } else {
            // Positions are built from offsetLat/offsetLng, in both this method and
            // locateAllDevices.
            val latLng = LatLng(location.offsetLat, location.offsetLng)
            animateCameraTo(latLng, zoom, ChildHeadImageCallback(this, latLng, bind, onMarker ?: OnSuccessMarkerLambda(this)))
        }
    }

    /** Reloads the watch from the server (getDeviceDetail), then redraws it; done runs after. */
    fun updateDevLocationOf(serialNumber: String, done: (() -> Unit)?) {
        // The result is applied only if the response is valid, has data and the current binding
        // still has the requested serial. If the user switched watches meanwhile, the answer is
        // dropped. done runs on every success, including when nothing was applied.
        RequestSender.send(ZenvafenApi.getDeviceDetail.api.withParams("SerialNumber" to serialNumber),
            createFragmentProxy(object : ZenvafenApi.ResultCallback<Device>() {
                override fun onSuccess(call: com.lorrerel.qutts.ApiCall?, response: ZenvafenApi.ApiResponse<Device>?) {
                    val dev = response?.data
                    val bind = AppConfig.getCurrentDeviceBind()
                    if (isValidResponse(response) && dev != null && bind != null && bind.Serialnumber == serialNumber) {
                        bind.Dev = dev
                        AppConfig.put(AppConfig.ConfigKey.currentDeviceBind, bind)
                        onDeviceChanged(bind)
                    }
                    done?.invoke()
                }
            }))
    }

    fun refreshCurrentDevice() {
        AppConfig.getCurrentDeviceBind()?.let { updateDevLocationOf(it.Serialnumber, null) }
    }

    /** Redraws after the list of bound watches changed; a page just put in (not attached yet) draws on its own start. */
    fun updateDeviceList() {
        (activity as? MainActivity ?: return).refreshDeviceAdapter(true)
        // The button is looked up again and may be null. locateAllDevices only uses it through
        // safe calls.
        if (isLocatingAllDevices) locateAllDevices(view?.findViewById(R.id.btn_locate_all_devices))
        else refreshCurrentDevice()
    }

    /** Clears the map and every locate state (switching to another watch). */
    fun resetState() {
        // isLocatingUser is cleared here directly because stopLocationUpdates returns early,
        // leaving it set, when no callback exists or the fragment is detached. The marker
        // references are nulled because map.clear removes the markers they point to.
        countDownTimer?.cancel()
        countDownTimer = null
        handler.removeCallbacksAndMessages(null)
        isLocatingAllDevices = false
        isLocatingDevice = false
        isLocatingUser = false
        stopLocationUpdates()
        googleMap?.clear()
        markers.clear()
        selectedMarker = null
        infoWindowMarker = null
        locationMarker = null
        resetButtons()
    }

    fun resetButtons() {
        val root = view ?: return
        // Each locate button is unselected and enabled again. A button missing from the layout is
        // skipped.
        for (id in intArrayOf(R.id.btn_locate_dev, R.id.btn_locate_user, R.id.btn_locate_all_devices)) {
            root.findViewById<StatedButton>(id)?.let {
                it.isSelected = false
                it.isEnabled = true
            }
        }
    }

    // ---- locate ----

    /** Asks the watch for a fresh fix; LocateCallback starts the 60-second wait. */
    fun locateDevice(button: StatedButton?) {
        // Does nothing without a current binding. The flag, the button state and the progress bar
        // are set before the request, and LocateCallback receives the button and serial it needs
        // to undo them.
        val bind = AppConfig.getCurrentDeviceBind() ?: return
        isLocatingDevice = true
        button?.isSelected = true
        baseActivity?.showProgressBar()
        RequestSender.send(ZenvafenApi.querySingleAddress520.api.withParams("Serialnumber" to bind.Serialnumber),
            createFragmentProxy(LocateCallback(button, this, false, bind.Serialnumber)))
    }

    /** Shows the user's own position, after the location permission. */
    fun locateUser(button: StatedButton?) {
        // Only marks the locate as in progress and asks for permission. Location updates are not
        // started in this method.
        isLocatingUser = true
        button?.isSelected = true
        requestLocationPermission()
    }

    /** Puts every usable bound watch on the map, each with its head marker. */
    fun locateAllDevices(button: StatedButton?) {
        // Needs a ready map. The map and marker list are cleared before binds are read, so an
        // absent bind list leaves an empty map.
        val map = googleMap ?: return
        isLocatingAllDevices = true
        button?.isSelected = true
        map.clear()
        markers.clear()
        selectedMarker = null
        val curSerial = AppConfig.getCurrentDeviceBind()?.Serialnumber ?: ""
        val loadingMarkers = HashMap<String, Marker>()
        val bounds = LatLngBounds.Builder()
        var any = false
        val binds = AppConfig.getList(AppConfig.ConfigKey.deviceBinds, Device_Bind::class.java) ?: return
        for (bind in binds) {
            // Watches with no last fix are skipped, as are watches that are neither enabled nor
            // main. For example, a disabled non-main watch never gets a marker or widens the
            // bounds.
            val location = bind.Dev?.LastLocation ?: continue
            if (!bind.IsEnable && !bind.IsMain) continue
            val latLng = LatLng(location.offsetLat, location.offsetLng)
            bounds.include(latLng)
            any = true
            val imgUrl = childInfoOf(bind)?.let {
                try { Gson().fromJson(it, ChildInfo::class.java)?.imgUrl } catch (e: Exception) { null }
            }
            // Both branches first load the default childhead_putong icon. The picture branch also
            // passes the full download URL and the loadingMarkers map, which is shared by every
            // iteration of this loop.
            if (imgUrl.isNullOrEmpty()) {
                loadMarkIcon(R.drawable.childhead_putong, null) {
                    AllowedDeviceMarkerNoDownloadCallback(this, map, latLng, bind, curSerial).invoke(it)
                }
            } else {
                loadMarkIcon(R.drawable.childhead_putong, null) {
                    AllowedDeviceMarkerCallback(this, map, latLng, bind, curSerial, loadingMarkers,
                        Constant.DownloadFile_Base_URL + imgUrl).invoke(it)
                }
            }
        }
        // The camera only moves when at least one watch was included, because building
        // LatLngBounds from an empty builder throws. With two watches, the camera fits both with
        // the map_bounds_padding margin.
        if (any) moveCameraToBounds(bounds, resources.getDimensionPixelSize(R.dimen.map_bounds_padding))
    }

    fun moveCameraToBounds(builder: LatLngBounds.Builder, padding: Int) {
        animateCameraBounds(builder, padding)
    }

    /** Loads a marker icon (resId, or the picture at path) and hands it to onLoaded. */
    fun loadMarkerBitmap(resId: Int, path: String?, onLoaded: (Bitmap) -> Unit) =
        loadMarkIcon(resId, path, false, onLoaded)

    fun loadBitmap(resId: Int, path: String?, onLoaded: (Bitmap) -> Unit) =
        loadMarkIcon(resId, path, true, onLoaded)

    @SuppressLint("MissingPermission")
    fun startLocationUpdates() {
        // Requests high-accuracy fixes every 10 000 ms. The results are delivered on the main
        // looper, so the callback can touch the map directly.
        val callback = locationCallback ?: LocateMyLocationCallback(locationRequested, this).also { locationCallback = it }
        locationRequested.element = true
        val request = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setInterval(10_000L)
        LocationServices.getFusedLocationProviderClient(requireActivity())
            .requestLocationUpdates(request, callback, Looper.getMainLooper())
    }

    fun stopLocationUpdates() {
        // When no callback was ever created or the fragment is detached, this returns without
        // changing locationRequested or isLocatingUser.
        val callback = locationCallback ?: return
        val activity = activity ?: return
        LocationServices.getFusedLocationProviderClient(activity).removeLocationUpdates(callback)
        locationRequested.element = false
        isLocatingUser = false
    }

    /** Location refused for good: explain, with a way to the settings. */
    fun onLocationNeverAskAgain() {
        // Clears the user-locate flag and button. Location updates are not stopped by this method.
        resetLocationFlags()
        baseActivity?.showSimpleDialogTips(R.string.hint, R.string.tips_location_permission_denied)
    }

    fun resetLocationFlags() {
        isLocatingUser = false
        view?.findViewById<StatedButton>(R.id.btn_locate_user)?.isSelected = false
    }

    /** A watch that cannot be reached may sit behind the firewall setting: show the tips page. */
    fun showFirewallTipsFor(dev: Device?) {
        // The tips page opens when a device is given and its lastLocation is missing or does not
        // report isOnline as true. A device with isOnline = true shows nothing.
        if (dev == null || dev.lastLocation?.isOnline == true) return
        TipsActivity.start(requireContext(), null, null, TipsDeviceOfflineFragment())
    }

    /**
     * Returns the Conntext of the binding's "ZENVAFEN3" extend entry for its serial. Without
     * Dev_extend or a matching entry the result is null, and callers then fall back to "".
     */
    private fun childInfoOf(bind: Device_Bind): String? =
        bind.Dev_extend?.let { Device_extend.findDevice_extend(it, bind.Serialnumber, "ZENVAFEN3")?.Conntext }
}
