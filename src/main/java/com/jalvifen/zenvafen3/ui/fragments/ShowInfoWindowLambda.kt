/*
 * Makes the given marker the fragment's only selected marker. It removes a previous, different
 * selection, shows this marker's info window and asks MapAddressResolver to refresh its address.
 */
package com.jalvifen.zenvafen3.ui.fragments

import com.google.android.gms.maps.model.Marker
import com.jalvifen.zenvafen3.utils.MapAddressResolver

internal class ShowInfoWindowLambda(private val fragment: MainFragment) : Function1<Marker, Unit> {
    override fun invoke(marker: Marker) {
        if (fragment.selectedMarker != marker) {
            fragment.selectedMarker?.remove()
        }
        fragment.selectedMarker = marker
        marker.showInfoWindow()
        fragment.logger.warn("showInfoWindow", "line 2128")
        MapAddressResolver.refreshMarkerAddress(marker)
    }
}
