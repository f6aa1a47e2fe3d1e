/*
 * Adds a marker at a fixed position, using a bitmap that has already been loaded as its icon, then
 * tags the marker with the bind and hands it to block.
 */
package com.jalvifen.zenvafen3.ui.fragments

import android.graphics.Bitmap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.jalvifen.zenvafen3.entity.Device_Bind

internal class DefaultChildMarkerCallback(
    private val fragment: MainFragment,
    private val latlng: LatLng,
    private val bind: Device_Bind,
    private val block: (Marker) -> Unit
): (Bitmap)->Unit{
    override fun invoke(bitmap: Bitmap) {
        // The non-null assertion means that a missing map throws here instead of skipping the
        // marker.
        val marker = fragment.googleMap!!.addMarker(
            MarkerOptions()
            .position(latlng)
            .alpha(0.85f)
            .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
        )
        if (marker != null) {
            fragment.logger.info(fragment.TAG, "loadAllowedDevicesOnMap(-) addMarker default ${bind.Serialnumber} $marker")
            // The bind tag lets the selection code compare serial numbers on this marker later.
            marker.tag = bind
            block.invoke(marker)
        }
    }
}
