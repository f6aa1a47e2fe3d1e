/*
 * Handles a ready marker bitmap for an allowed device while the fragment is locating all devices.
 * It adds a marker tagged with the device at latLng, then keeps it as selectedMarker for the
 * current device or appends it to markers. When locating has stopped, it only calls
 * postponeRunnable(250) on the locate-all button.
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

internal class AllowedDeviceAlphaMarkerCallback(
    private val fragment: MainFragment,
    private val googleMap: GoogleMap,
    private val latLng: LatLng,
    private val device: Device_Bind,
    private val curDevSerialnumber: String
) : (Bitmap) -> Unit {
    override fun invoke(markerBitmap: Bitmap) {
        if (!fragment.isLocatingAllDevices) {
            val btnLocateAll =
                fragment.view?.findViewById<StatedButton>(R.id.btn_locate_all_devices)
            btnLocateAll?.postponeRunnable(250)
            return
        }
        // The 0.85 set here is only a starting value. The alpha assigned after the marker is
        // created is the one that stays, 0.90 for the current device.
        val marker = googleMap.addMarker(
            MarkerOptions()
                .position(latLng)
                .alpha(0.85f)
                .icon(BitmapDescriptorFactory.fromBitmap(markerBitmap))
        )!!
        marker.tag = device
        marker.alpha = if (curDevSerialnumber == device.Serialnumber) 0.90f else 0.85f
        fragment.logger.info(
            fragment.logTag,
            "loadAllowedDevicesOnMap()  addMarker  default2 ${device.Serialnumber} $latLng"
        )
        if (curDevSerialnumber == device.Serialnumber) {
            fragment.selectedMarker = marker
        } else {
            fragment.markers.add(marker)
        }
    }
}
