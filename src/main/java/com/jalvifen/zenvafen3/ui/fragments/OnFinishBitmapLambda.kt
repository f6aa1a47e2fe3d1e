/*
 * Once a device's marker bitmap is ready, this puts a new marker at latlng with that bitmap as its
 * 85% opaque icon and tags it with the Device_Bind. The new marker becomes the fragment's selected
 * marker, its info window is shown and its address is refreshed.
 */
package com.jalvifen.zenvafen3.ui.fragments

import android.graphics.Bitmap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.utils.MapAddressResolver

internal class OnFinishBitmapLambda(
    private val fragment: MainFragment,
    private val latlng: LatLng,
    private val device: Device_Bind
) : Function1<Bitmap, Unit> {
    override fun invoke(input: Bitmap) {
        fragment.selectedMarker?.remove()
        fragment.infoWindowMarker = null
        // The old selection is removed and infoWindowMarker is cleared before this map check, so
        // with no map the old marker is still taken away.
        if (fragment.googleMap == null) return
        val hue = BitmapDescriptorFactory.fromBitmap(input)
        val markerOptions =
            MarkerOptions().position(latlng)
                .alpha(0.85f)
                .icon(hue)
        // addMarker can return null. In that case selectedMarker becomes null below, and only the
        // "no marker" warning is logged.
        val addedMarker = fragment.googleMap!!.addMarker(markerOptions)
        if (addedMarker != null) {
            // The tag keeps the Device_Bind on the marker, so code that holds the marker can
            // recover the device.
            addedMarker.tag = device
            fragment.logger.info(
                fragment.logTag,
                "loadAllowedDevicesOnMap(-) addMarker  " + device.Serialnumber + " " + addedMarker
            )
        }
        fragment.selectedMarker = addedMarker
        fragment.selectedMarker?.showInfoWindow()
        val shownMarker = fragment.selectedMarker
        if (shownMarker != null) {
            fragment.logger.warn("showInfoWindow", "line 650")
            MapAddressResolver.refreshMarkerAddress(shownMarker)
        } else {
            fragment.logger.warn("showInfoWindow", "no marker")
        }
    }
}
