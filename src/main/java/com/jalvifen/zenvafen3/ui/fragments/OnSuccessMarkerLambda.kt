/*
 * Selects marker and shows its info window, clears infoWindowMarker and refreshes the address. The
 * identity check stops a marker passed in twice from removing itself.
 */
package com.jalvifen.zenvafen3.ui.fragments

import com.google.android.gms.maps.model.Marker
import com.jalvifen.zenvafen3.utils.MapAddressResolver

internal class OnSuccessMarkerLambda(private val fragment: MainFragment) : Function1<Marker, Unit> {
    override fun invoke(marker: Marker) {
        if (fragment.selectedMarker != marker) {
            fragment.selectedMarker?.remove()
        }
        fragment.infoWindowMarker = null
        fragment.selectedMarker = marker
        marker.showInfoWindow()
        fragment.logger.warn("showInfoWindow", "line 980")
        MapAddressResolver.refreshMarkerAddress(marker)
    }
}
