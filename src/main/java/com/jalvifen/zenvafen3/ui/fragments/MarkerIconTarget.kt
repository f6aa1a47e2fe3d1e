/*
 * Receives a downloaded marker icon file for one device while all devices are shown on the map,
 * and swaps that device's loading marker for one built from the icon. The bitmap is made
 * asynchronously by fragment.loadMarkIcon, so the isLocatingAllDevices check runs both before and
 * inside that callback.
 */
package com.jalvifen.zenvafen3.ui.fragments

import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.utils.CachedFileTarget
import com.jalvifen.zenvafen3.utils.postponeRunnable
import com.jalvifen.zenvafen3.widgets.StatedButton
import java.io.File

class MarkerIconTarget(
    url: String,
    private val fragment: MainFragment,
    private val loadingMarkerMap: MutableMap<String, Marker>,
    private val bind: Device_Bind,
    private val latLng: LatLng,
    private val curDevSerialnumber: String
) : CachedFileTarget(url) {

    override fun onResourceReady(source: File, transition: Transition<in File>?) {
        // Locating all devices ended before the file arrived, so no marker is added.
        if (!fragment.isLocatingAllDevices) {
            fragment.requireView().findViewById<StatedButton>(R.id.btn_locate_all_devices)
                .postponeRunnable(250)
            return
        }

        // An empty file is ignored, which leaves the loading marker in place.
        if (source.length() > 0L) {
            val map = fragment.googleMap
            if (map != null) {
                fragment.loadMarkIcon(R.drawable.avatar_default, source.absolutePath) { bitmap ->
                    if (!fragment.isLocatingAllDevices) {
                        fragment.requireView().findViewById<StatedButton>(R.id.btn_locate_all_devices)
                            .postponeRunnable(250)
                        return@loadMarkIcon
                    }

                    // Before the new marker is added, the placeholder for this serial number is
                    // taken out of loadingMarkerMap, out of fragment.markers and off the map
                    // itself.
                    loadingMarkerMap[bind.Serialnumber]?.let {
                        loadingMarkerMap.remove(bind.Serialnumber)
                        fragment.markers.remove(it)
                        it.remove()
                        fragment.logger.info(fragment.logTag, "loadAllowedDevicesOnMap()  removeMarker  ${bind.Serialnumber} $it")
                    }

                    val marker = map.addMarker(MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(bitmap)))!!
                    marker.tag = bind
                    // The current device's marker is drawn slightly more opaque than the others.
                    marker.alpha = if (curDevSerialnumber == bind.Serialnumber) 0.9f else 0.85f

                    fragment.logger.info(fragment.logTag, "loadAllowedDevicesOnMap()  replaceMarker  ${bind.Serialnumber} $latLng")
                    // The current device's marker goes to setSelectedMarker instead of into the
                    // markers list.
                    if (curDevSerialnumber == bind.Serialnumber) {
                        fragment.setSelectedMarker(marker)
                    } else {
                        fragment.markers.add(marker)
                    }
                }
            }
        }
    }
}
