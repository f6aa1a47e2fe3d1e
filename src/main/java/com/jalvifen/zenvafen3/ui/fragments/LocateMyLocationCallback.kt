/*
 * Reacts to fused location updates for the main map. Each result clears the pending-request flag
 * and passes the coordinates to the ad manager. When the map exists, it also redraws the user's
 * pin, schedules a second pin built from the user's downloaded avatar, and refreshes the bound
 * device's marker before zooming to show both. If location availability is lost while a request is
 * pending, updates stop. locationRequested is a flag owned by the caller and written here on both
 * paths.
 */
package com.jalvifen.zenvafen3.ui.fragments

import android.graphics.BitmapFactory
import android.location.Location
import android.text.TextUtils
import com.bumptech.glide.request.transition.Transition
import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.ads.AppAdsManager
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.config.GlideProvider
import com.jalvifen.zenvafen3.config.loadUrlWithCookies
import com.jalvifen.zenvafen3.entity.ZenvafenUser
import com.jalvifen.zenvafen3.utils.CachedFileTarget
import com.jalvifen.zenvafen3.utils.MapAddressResolver
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.ifAllNotNull
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Location callback for watching the current user and device location updating.
 */
class LocateMyLocationCallback internal constructor(
    private val locationRequested: Ref.BooleanRef,
    private val fragment: MainFragment
) : LocationCallback() {
    override fun onLocationAvailability(availability: LocationAvailability) {
        super.onLocationAvailability(availability)
        fragment.logger.info(fragment.logTag, "LocationAvailability:${availability.isLocationAvailable}")
        // Updates stop only when a request is still outstanding. If availability drops after a
        // result has arrived, updates keep running.
        if (!availability.isLocationAvailable && locationRequested.element) {
            locationRequested.element = false
            fragment.stopLocationUpdates()
        }
    }

    override fun onLocationResult(locationResult: LocationResult) {
        super.onLocationResult(locationResult)
        // Cleared on every result, so a later loss of availability no longer stops updates.
        locationRequested.element = false
        fragment.logger.info(fragment.logTag, "User location:$locationResult")
        // Ad targeting gets the coordinates even when the map is not ready yet.
        locationResult.lastLocation?.also {
            AppAdsManager.updateLocation(it.latitude, it.longitude)
        }
        ifAllNotNull(arrayOf<Any?>(locationResult.lastLocation, fragment.googleMap)) {
            val location: Location = locationResult.lastLocation!!

            //显示用户当前位置图标
            fragment.loadMarkIcon(R.drawable.ic_map_pin2, null, enlarged = true) {
                // The previous pin is removed first so that only one user marker stays on the map.
                fragment.locationMarker?.also { marker ->
                    marker.remove()
                }
                fragment.locationMarker = fragment.googleMap!!.addMarker(
                    MarkerOptions()
                        .alpha(0.85f)
                        .position(LatLng(location.latitude, location.longitude))
                        .icon(BitmapDescriptorFactory.fromBitmap(it))
                )
            }

            //显示用户头像图层 及已绑定的设备图层
            AppConfig.getCurrentUser()?.let { user ->
                if (!TextUtils.isEmpty(user.User_img) && !InnerClassHelper.isActivityDestroyed(fragment.appActivity)) {
                    // The avatar marker is loaded 150 ms later on the main handler, and only when
                    // the user has an image and the activity is still alive.
                    Schedulers.mainExecutor.handler.postDelayed({
                        loadUserImageMarker(user, fragment, location)
                    }, 150)
                }
            }

            AppConfig.getCurrentDeviceBind()?.also { deviceBind ->

                fragment.updateDevMarkerByChildInfo(
                    fragment.childInfoStr, deviceBind
                ) { marker ->
                    val infoWindowShown: Boolean = fragment
                        .selectedMarker?.isInfoWindowShown ?: false
                    // When the callback hands back a new marker, the old selected marker is taken
                    // off the map. If it is the same marker, it is kept.
                    if (marker != fragment.selectedMarker) {
                        fragment.selectedMarker?.also {
                            it.remove()
                        }
                    }
                    // The info window state was read before the swap, so the window can be
                    // reopened on the new marker.
                    fragment.infoWindowMarker = null
                    fragment.selectedMarker = marker
                    infoWindowShown.takeIf { it }?.also {
                        marker.showInfoWindow()
                    }

                    // Fit the user's location and the device marker on the map,
                    // padded by the height of the marker icon
                    val resources = fragment.appActivity!!.resources
                    val bitmapOptions = BitmapFactory.Options()
                    // Only the image bounds are decoded, so no pixels are loaded. The outHeight
                    // value, for example 120 for a 96×120 icon, is what the camera move receives.
                    bitmapOptions.inJustDecodeBounds = true
                    BitmapFactory.decodeResource(
                        resources, R.drawable.ic_map_user_male, bitmapOptions
                    )
                    val markerSize = intArrayOf(
                        bitmapOptions.outWidth,
                        bitmapOptions.outHeight
                    )
                    // The builder is passed to moveCameraToBounds without being built, along with
                    // the icon height.
                    LatLngBounds.builder()
                        .include(LatLng(location.latitude, location.longitude))
                        .include(marker.position)
                        .also {
                            fragment.moveCameraToBounds(it, markerSize[1])
                        }
                    // The device marker's address is refreshed after every location update.
                    MapAddressResolver.refreshMarkerAddress(marker)
                }
            }
        }
    }

    /**
     * Downloads the avatar to a cached file. When the file is non-empty, it builds a pin from it
     * and swaps it in as locationMarker, replacing the plain pin added earlier.
     */
    private fun loadUserImageMarker(
        user: ZenvafenUser,
        fragment: MainFragment,
        location: Location
    ) {
        // The stored image path is appended to the download base URL to form the request URL,
        // which is also passed to CachedFileTarget.
        val downloadUrl = Constant.DownloadFile_Base_URL + user.User_img
        GlideProvider.withFragment(fragment)
            .downloadOnly()
            .loadUrlWithCookies(downloadUrl)
            .into(object : CachedFileTarget(downloadUrl) {
                override fun onResourceReady(resource: File, transition: Transition<in File>?) {
                    // An empty file adds no marker, so the plain pin stays.
                    if (resource.length() > 0L) {
                        fragment.googleMap?.also { googleMap ->
                            val latLng = LatLng(location.latitude, location.longitude)
                            fragment.loadMarkIcon(
                                R.drawable.ic_map_pin2, resource.absolutePath
                            ) {
                                fragment.locationMarker?.also { marker ->
                                    marker.remove()
                                }
                                fragment.locationMarker = googleMap.addMarker(
                                    MarkerOptions()
                                        .position(latLng)
                                        .alpha(0.85f)
                                        .icon(BitmapDescriptorFactory.fromBitmap(it))
                                )
                            }

                        }
                    }
                }
            })
    }
}
