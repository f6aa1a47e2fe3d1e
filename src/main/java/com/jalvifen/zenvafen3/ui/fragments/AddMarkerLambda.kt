/*
 * Adds each new map marker to the fragment's markers list and refreshes its address. The selected
 * marker and info window are left unchanged.
 */
package com.jalvifen.zenvafen3.ui.fragments

import com.google.android.gms.maps.model.Marker
import com.jalvifen.zenvafen3.utils.MapAddressResolver

internal class AddMarkerLambda(private val fragment: MainFragment) : Function1<Marker, Unit> {
    override fun invoke(newMarker: Marker) {
        fragment.markers.add(newMarker)
        MapAddressResolver.refreshMarkerAddress(newMarker)
    }
}
