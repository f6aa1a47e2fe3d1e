/*
 * Runs once a marker bitmap is ready for an allowed device. It places a default marker on the map,
 * registers it with MainFragment as either the selected marker or one of its other markers, and
 * records it in loadingMarkerMap by serial number. It then starts a Glide download of url that
 * carries cookies, and AllowedDeviceDownloadTarget receives the result. If the fragment has
 * stopped locating all devices, it calls postponeRunnable(250) on the locate-all button instead.
 */
package com.jalvifen.zenvafen3.ui.fragments

import android.graphics.Bitmap
import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.GlideProvider
import com.jalvifen.zenvafen3.config.loadUrlWithCookies
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.utils.postponeRunnable
import com.jalvifen.zenvafen3.widgets.StatedButton

/**
 * Adds an allowed device's marker on the map, then downloads the image at [url].
 */
internal class AllowedDeviceMarkerCallback(
    private val fragment: MainFragment,
    private val googleMap: GoogleMap,
    private val latLng: LatLng,
    private val device: Device_Bind,
    private val curDevSerialnumber: String,
    private val loadingMarkerMap: MutableMap<String, Marker>,
    private val url: String
) : (Bitmap) -> Unit {
    override fun invoke(markerBitmap: Bitmap) {
        // A bitmap that arrives after locate-all mode has ended adds nothing to the map.
        if (!fragment.isLocatingAllDevices) {
            val btnLocateAll =
                fragment.view?.findViewById<StatedButton>(R.id.btn_locate_all_devices)
            btnLocateAll?.postponeRunnable(250)
            return
        }
        val marker = googleMap.addMarker(
            MarkerOptions()
                .position(latLng)
                .icon(BitmapDescriptorFactory.fromBitmap(markerBitmap))
        )!!
        marker.tag = device
        // The current device's marker is slightly more opaque, at 0.90 against 0.85 for the
        // others.
        marker.alpha = if (curDevSerialnumber == device.Serialnumber) 0.90f else 0.85f
        fragment.logger.info(
            fragment.logTag,
            "loadAllowedDevicesOnMap()  addMarker default ${device.Serialnumber} $latLng"
        )
        // The current device is kept apart as selectedMarker and never joins markers.
        if (curDevSerialnumber == device.Serialnumber) {
            fragment.selectedMarker = marker
        } else {
            fragment.markers.add(marker)
        }
        // A second device with the same serial number replaces the earlier entry.
        loadingMarkerMap[device.Serialnumber] = marker
        // Glide is started only while the host activity is alive and locate-all mode is still on.
        // The target gets the same map, position and serial number to work with.
        if (!InnerClassHelper.isActivityDestroyed(fragment.appActivity) &&
            fragment.isLocatingAllDevices
        ) {
            GlideProvider
                .withFragment(fragment)
                .downloadOnly()
                .loadUrlWithCookies(url)
                .into(
                    MarkerIconTarget(
                        url, fragment, loadingMarkerMap, device, latLng, curDevSerialnumber
                    )
                )
        } else {
            val btnLocateAll =
                fragment.view?.findViewById<StatedButton>(R.id.btn_locate_all_devices)
            btnLocateAll?.postponeRunnable(250)
        }
    }
}
