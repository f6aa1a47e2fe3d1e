/*
 * Places a child's device on the Google map once its head image has been fetched as a cached file.
 * Both the success and the failure path first animate the camera to the device's last offset
 * location, and they only touch markers in onFinish, so a cancelled animation adds nothing. Either
 * way the resulting marker is tagged with the bind and passed to block.
 */
package com.jalvifen.zenvafen3.ui.fragments

import android.graphics.drawable.Drawable
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.utils.CachedFileTarget
import java.io.File

/**
 * 加载更新孩子头像 */
internal class ChildHeadImageTarget(
    url: String,
    private val fragment: MainFragment,
    private val bind: Device_Bind,
    private val block: (Marker) -> Unit
): CachedFileTarget(url) {
    override fun onResourceReady(resource: File, transition: Transition<in File>?) {
        // An empty file is treated like a missing image, and without a map there is nothing to
        // draw on, so both cases stop silently.
        if (resource.length()<=0 || fragment.googleMap == null)
            return
        val latLng = LatLng(bind.Dev.lastLocation.offsetLat, bind.Dev.LastLocation.offsetLng)
        // The device currently chosen in AppConfig keeps the fragment's working zoom, and any
        // other device is shown at the default zoom.
        val zoom = if (AppConfig.getCurrentDeviceBind()?.Serialnumber == bind.Serialnumber) fragment.zoom else fragment.defaultZoom
        fragment.animateCameraTo(
            latLng, zoom,
            object: GoogleMap.CancelableCallback{
                override fun onFinish() {
                        // The default point drawable is passed along with the file path, and the
                        // lambda receives the finished bitmap as it.
                        fragment.loadBitmap(R.drawable.icon_map_point_default, resource.absolutePath) b@{
                            val oldMarker = fragment.selectedMarker
                            // The selected marker is reused only when its tag already holds the
                            // same serial number, so a refresh swaps the icon instead of stacking
                            // a second marker, and moves it to the new fix.
                            if (oldMarker != null && (oldMarker.tag as? Device_Bind)?.Serialnumber == bind.Serialnumber) {
                                oldMarker.setIcon(BitmapDescriptorFactory.fromBitmap(it))
                                oldMarker.tag = bind
                                oldMarker.position = latLng
                                // A hidden selected marker is not handed on: control falls through
                                // and a fresh marker is added at latLng.
                                if (fragment.selectedMarker?.isVisible == true)
                                    return@b block.invoke(oldMarker)
                            }
                            val newMarker = fragment.googleMap?.addMarker(MarkerOptions().position(latLng).alpha(0.85f).icon(BitmapDescriptorFactory.fromBitmap(it)))
                            if (newMarker != null) {
                                newMarker.tag = bind
                                fragment.logger.info(fragment.TAG, "loadAllowedDevicesOnMap(-) updateChildHeadFromImgId1 addMarker  ${bind.Serialnumber} $newMarker")
                                block.invoke(newMarker)
                            }
                            return@b
                    }
                }
                override fun onCancel() {}
            }
        )
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        if (fragment.googleMap == null)
            return
        val latLng = LatLng(bind.Dev.lastLocation.offsetLat, bind.Dev.LastLocation.offsetLng)
        val zoom = if (AppConfig.getCurrentDeviceBind()?.Serialnumber == bind.Serialnumber) fragment.zoom else fragment.defaultZoom
        fragment.animateCameraTo(
            latLng, zoom,
            object: GoogleMap.CancelableCallback{
                override fun onFinish() {
                    // No icon is set here, so the map's own default marker image is used.
                    val marker = fragment.googleMap?.addMarker(MarkerOptions().position(latLng).alpha(0.85f))
                    if (marker != null) {
                        marker.tag = bind
                        block.invoke(marker)
                    }
                }
                override fun onCancel() {}
            }
        )
    }
}
