/*
 * Makes a given device marker the single selected one. A different previous selection is removed
 * from the map, and the new marker shows its info window and gets its address refreshed.
 */
package com.jalvifen.zenvafen3.ui.fragments

import com.google.android.gms.maps.model.Marker
import com.jalvifen.zenvafen3.utils.MapAddressResolver

// Handle DevLocation(marker) selection
internal class DevLocationMarkerSelectionHandler(val fragment: MainFragment): (Marker)->Unit {
    override fun invoke(marker: Marker) {
        if (marker != fragment.selectedMarker)
            fragment.selectedMarker?.remove()
        fragment.infoWindowMarker = null
        fragment.selectedMarker = marker
        marker.showInfoWindow()
        fragment.logger.warn("showInfoWindow", "line 1129")
        MapAddressResolver.refreshMarkerAddress(marker)
    }
}
