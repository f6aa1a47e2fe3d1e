/*
 * Handles a ready marker bitmap for an allowed device without downloading any image. If the
 * fragment is still locating all devices, it adds a marker at latLng tagged with the device. It
 * stores that marker as the fragment's selectedMarker when it is the current device, and appends
 * it to markers otherwise. If the fragment is no longer locating, it calls postponeRunnable(250)
 * on the locate-all button and adds nothing.
 */
package com.jalvifen.zenvafen3.ui.fragments

import android.graphics.Bitmap
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.utils.postponeRunnable
import com.jalvifen.zenvafen3.widgets.StatedButton

internal class AllowedDeviceMarkerNoDownloadCallback(
    private val fragment: MainFragment,
    private val googleMap: GoogleMap,
    private val latLng: LatLng,
    private val device: Device_Bind,
    private val curDevSerialnumber: String
) : (Bitmap) -> Unit {
    override fun invoke(markerBitmap: Bitmap) {
        if (!fragment.isLocatingAllDevices) {
            val btnLocateAll =
                fragment.view?.findViewById<StatedButton>(R.id.btn_locate_all_devices)!!
            btnLocateAll.postponeRunnable(250)
            return
        }
        val marker = googleMap.addMarker(
            MarkerOptions()
                .position(latLng)
                .icon(BitmapDescriptorFactory.fromBitmap(markerBitmap))
        )!!
        marker.tag = device
        // Alpha is 0.90 for the current device and 0.85 for every other device.
        marker.alpha = if (curDevSerialnumber == device.Serialnumber) 0.90f else 0.85f
        fragment.logger.info(
            fragment.logTag,
            "loadAllowedDevicesOnMap()  addMarker default1 ${device.Serialnumber} $latLng"
        )
        if (curDevSerialnumber == device.Serialnumber) {
            fragment.selectedMarker = marker
        } else {
            fragment.markers.add(marker)
        }
    }
}
