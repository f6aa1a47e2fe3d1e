/*
 * Background job for one marker. It resolves the device's last offset location into an address,
 * using the app's language and its lowercase country code. It then passes the text to setA_Desc
 * and posts a MarkerInfoWindowUpdater to the main executor.
 */
package com.jalvifen.zenvafen3.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.maps.model.Marker;
import com.jalvifen.zenvafen3.config.AppConfig;
import com.jalvifen.zenvafen3.entity.Device_Bind;

class AddressLookupTask implements Runnable {

    final Device_Bind bind;
    final Marker marker;

    AddressLookupTask(Device_Bind tag, Marker refreshMarker) {
        bind = tag;
        marker = refreshMarker;
    }

    @Override
    public void run() {
        Context appContext = AppConfig.getAppContext();
        // Dev.LastLocation must be non-null. The lowercase country code becomes the region, which
        // leads the cache key.
        final String address = MapAddressResolver.resolveAddress(
                bind.Dev.LastLocation.getOffsetLat(),
                bind.Dev.LastLocation.getOffsetLng(),
                KotlinExtensionsKt.getLanguageCompat(appContext),
                KotlinExtensionsKt.getCountryCompat(appContext).toLowerCase()
        );
        // An empty result leaves both the location and the marker untouched.
        if (!TextUtils.isEmpty(address)) {
            bind.Dev.LastLocation.setA_Desc(address);
            ThreadPools.mainExecutor.execute(new MarkerInfoWindowUpdater(this));
        }
    }
}
