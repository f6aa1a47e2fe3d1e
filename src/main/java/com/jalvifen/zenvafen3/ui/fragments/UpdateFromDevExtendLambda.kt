/*
 * Sets marker as the selected marker, removing a different earlier selection first. It then clears
 * infoWindowMarker, shows the info window and refreshes the marker's address.
 */
package com.jalvifen.zenvafen3.ui.fragments

import com.google.android.gms.maps.model.Marker
import com.jalvifen.zenvafen3.utils.MapAddressResolver

internal class UpdateFromDevExtendLambda(private val f: MainFragment) : Function1<Marker, Unit> {
    override fun invoke(marker: Marker) {
        if (f.selectedMarker != marker) {
            f.selectedMarker?.remove()
        }
        f.infoWindowMarker = null
        f.selectedMarker = marker
        marker.showInfoWindow()
        f.logger.warn("showInfoWindow", "line 937")
        MapAddressResolver.refreshMarkerAddress(marker)
    }
}
