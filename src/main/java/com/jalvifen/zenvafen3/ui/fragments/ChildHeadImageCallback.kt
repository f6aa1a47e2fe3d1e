/*
 * Runs after a map camera animation finishes and puts a child head marker for one device at a
 * given position. The marker bitmap loads asynchronously. If the fragment's selected marker
 * already belongs to the same serial number, that marker is updated (icon and position) and reused
 * when visible.
 * Otherwise a new marker is added. The marker that ends up shown is handed to block.
 */
package com.jalvifen.zenvafen3.ui.fragments

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.entity.Device_Bind

/**
 * block receives the marker that was reused or newly added. It is never called when no marker
 * results.
 */
class ChildHeadImageCallback(
    private val fragment: MainFragment,
    private val latLng: LatLng,
    private val bind: Device_Bind,
    private val block: (Marker) -> Unit
) :
    GoogleMap.CancelableCallback {
    override fun onFinish() {
        fragment.loadMarkerBitmap(R.drawable.childhead_putong, null) { childHeadBitmap ->
            val currentMarker = fragment.selectedMarker
            if (currentMarker != null) {
                val currentBind = currentMarker.getTag() as? Device_Bind
                // 当前 marker 属于同一设备时先更新图标
                if (currentBind?.Serialnumber == bind.Serialnumber) {
                    currentMarker.setIcon(BitmapDescriptorFactory.fromBitmap(childHeadBitmap))
                    currentMarker.setTag(bind)
                    currentMarker.position = latLng
                    if (fragment.selectedMarker?.isVisible == true) {
                        block(currentMarker)
                        return@loadMarkerBitmap
                    }
                }
            }

            // Nothing happens if the map is null. If addMarker returns null, block is not called.
            fragment.googleMap?.apply {
                val options = MarkerOptions().position(latLng).alpha(0.85f).icon(BitmapDescriptorFactory.fromBitmap(childHeadBitmap))
                val marker = addMarker(options)
                if (marker != null) {
                    marker.setTag(bind)
                    fragment.logger.info(fragment.TAG, "loadAllowedDevicesOnMap(-) updateChildHeadFromImgId2 addMarker  ${bind.Serialnumber} $marker")
                    block(marker)
                }
            }
        }
    }

    override fun onCancel() {
    }
}
