/*
 * Sets marker as the selected marker, removing a different earlier selection first. It then clears
 * infoWindowMarker, shows the info window and refreshes the marker's address.
 */
package com.jalvifen.zenvafen3.ui.fragments

import com.google.android.gms.maps.model.Marker
import com.jalvifen.zenvafen3.utils.MapAddressResolver

internal class UpdateFromDevExtendLambda(private val fragment: MainFragment) : Function1<Marker, Unit> {
    override fun invoke(marker: Marker) {
        if (fragment.selectedMarker != marker) {
            fragment.selectedMarker?.remove()
        }
        fragment.infoWindowMarker = null
        fragment.selectedMarker = marker
        marker.showInfoWindow()
        fragment.logger.warn("showInfoWindow", "line 937")
        MapAddressResolver.refreshMarkerAddress(marker)
    }
}
