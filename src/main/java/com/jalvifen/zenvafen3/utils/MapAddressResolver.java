/*
 * Turns a latitude and longitude into an address string by trying three sources in order. First an
 * in-memory LRU cache keyed by coordinates and locale, then stored GeoLocation rows near the
 * point, and last the Google Geocoding web API. Fresh API answers are written back to both the
 * cache and the database. All state is static and shared by every caller: the cache, the lazily
 * opened DAO, the decoded API key and the over-quota flag. refreshMarkerAddress runs a lookup for
 * a map marker on the IO executor.
 */
package com.jalvifen.zenvafen3.utils;

import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.LruCache;

import com.lorrerel.java.memoryleakfixer.InnerClassHelper;
import com.google.android.gms.maps.model.Marker;
import com.zenvafen.timsdk.DateExtKt;
import com.zenvafen.timsdk.utils.Base64Cipher;
import com.jalvifen.zenvafen3.R;
import com.jalvifen.zenvafen3.config.AppConfig;
import com.jalvifen.zenvafen3.db.AppDatabase;
import com.jalvifen.zenvafen3.entity.Device_Bind;
import com.jalvifen.zenvafen3.entity.GeoLocation;

import app.calllog.dao.GeoLocationDao;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapAddressResolver {

    private static boolean quotaExceeded;
    private static long quotaExceededTime;
    /**
     * The limit of 40 × 1024 units is measured by sizeOf as two units per character of the value,
     * so a 50-character address costs 100. Keys are not counted.
     */
    private static final LruCache<String, String> addressCache = new LruCache<String, String>(40 * 1024) {
        @Override
        protected int sizeOf(String key, String value) {
            return value.length() * 2;
        }
    };

    private static GeoLocationDao addressDao;
    private static String apiKey;

    public static void clearCache() {
        addressCache.evictAll();
    }

    /**
     * Returns the response body only for HTTP 200, with its lines joined without separators. Any
     * other status, or any exception, gives null. Both timeouts are 5 s.
     */
    private static String requestGeocode(String type, String endpoint, String params) {
        final String method = "GET";// method: POST or GET
        final String urlPath = "https://maps.googleapis.com/maps/api/";
        String url = urlPath + type + "/" + endpoint + "?" + params;
        // the query carries the API key, so only the path is logged
        String logUrl = urlPath + type + "/" + endpoint;
        Log.w("doHttpRequest", "Do Request:" + logUrl);

        String result = null;
        HttpURLConnection connection = null;
        try {
            connection = ((HttpURLConnection) new URL(url).openConnection());
            connection.setRequestMethod(method);
            connection.setDoInput(true);
            connection.setDoOutput(false);
            connection.setUseCaches(false);

            connection.setReadTimeout(5000);
            connection.setConnectTimeout(5000);
            connection.setRequestProperty("Connection", "keep-alive");
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.connect();

            int responsCode = connection.getResponseCode();
            Log.w("doHttpRequest", "HttpResponseCode : " + responsCode);
            if (responsCode == 200) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                    StringBuilder sb = new StringBuilder();
                    String line = reader.readLine();
                    while (line != null) {
                        sb.append(line);
                        line = reader.readLine();
                    }
                    result = sb.toString();
                }
                Log.w("doHttpRequest", "result:" + result);
            }
        } catch (Exception ex) {
            Log.e("doHttpRequest", "Call Googel Api Error:" + logUrl + ";" + ex.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return result;
    }

    public static String resolveAddress(double lat, double lng, String language, String region) {
        // The DAO is opened on first use. At that point deleteBefore is called with a cutoff 30
        // days before the adjusted current time. This happens once per process, since addressDao
        // stays set afterwards.
        if (addressDao == null) {
            addressDao = AppDatabase.Companion.getInstance(AppConfig.getAppContext()).getGeoLocationDao();
            addressDao.deleteBefore(KotlinExtensionsKt.addDays(DateExtKt.adjustToSystemTime(new Date()), -30).getTime());
        }
        final String language_region = region + "-" + language;
        // Example: lat 22.5, lng 114.1, language "en" and region "hk" give the key
        // "geocode_22.5,114.1_hk-en", with the region first.
        final String cacheKey = "geocode_" + lat + "," + lng + "_" + language_region;
        String loc = addressCache.get(cacheKey);
        // Any non-null hit is returned at once. This includes the empty string cached for
        // ZERO_RESULTS, so such points skip the database and the network from then on.
        if (loc != null) {
            return loc;
        }

        final float BIAS_LAT_VALUE = 0.00005f;
        String result = "";
        // Rows around the point are fetched by passing float coordinates and BIAS_LAT_VALUE
        // 0.00005 to queryNearby.
        List<GeoLocation> queryResult = addressDao.queryNearby((float) lat, (float) lng, BIAS_LAT_VALUE);
        GeoLocation block = null;
        if (queryResult != null && !queryResult.isEmpty()) {
            float[] results = new float[]{0, 0, 0};
            for (GeoLocation add : queryResult) {
                // The first row whose stored float coordinates equal the request exactly is kept
                // as block, so a later API answer updates that row instead of adding a new one.
                if (block == null && add.getLat() == (float) lat && add.getLng() == (float) lng) {
                    block = add;
                }
                Location.distanceBetween(lat, lng, add.getLat(), add.getLng(), results);
                add.setDistance(results[0]);
            }
            // Each row gets its distance from the request point before the list is sorted by
            // GeoLocation's own ordering.
            Collections.sort(queryResult);
            // A first pass with the true flag returns and caches the first non-empty address. A
            // second pass with false only keeps a fallback in result; that fallback is not cached
            // and does not prevent the API call.
            for (GeoLocation add : queryResult) {
                result = add.getAddr(language_region, true);
                if (!TextUtils.isEmpty(result)) {
                    addressCache.put(cacheKey, result);
                    return result;
                }
            }
            for (GeoLocation add : queryResult) {
                result = add.getAddr(language_region, false);
                if (!TextUtils.isEmpty(result)) {
                    break;
                }
            }
        }

        if (quotaExceeded && quotaExceededTime != 0) {
            Calendar calen = Calendar.getInstance();
            int currDay = calen.get(Calendar.DAY_OF_MONTH);
            calen.setTimeInMillis(quotaExceededTime);
            int dayVal = calen.get(Calendar.DAY_OF_MONTH) - currDay;

            if (dayVal != 0) {
                quotaExceeded = false;
            }
        }
        // While the quota flag stays set, no request is made and the local fallback is returned,
        // which may be empty.
        if (!quotaExceeded) {
            if (apiKey == null) {
                // The key is decoded once from a string resource and reused for all later calls.
                apiKey = Base64Cipher.decrypt(AppConfig.getAppContext().getString(R.string.map_key), null);
            }
            String geocodeUrl = String.format("latlng=%s&language=%s&region=%s&key=%s", lat + "," + lng, language, region, apiKey);
            String response = requestGeocode("geocode", "json", geocodeUrl);
            if (response != null) {
                try {
                    JSONObject response_data = new JSONObject(response);
                    String status = response_data.getString("status");
                    if ("OK".equals(status)) {
                        JSONArray result_data = response_data.getJSONArray("results");
                        if (result_data != null && result_data.length() > 0) {
                            // Only the first result's formatted_address is used. It is cached,
                            // stamped with the current time, added to the row under the
                            // region-language key, and inserted.
                            JSONObject valueObj = result_data.getJSONObject(0);
                            String address = valueObj.getString("formatted_address");
                            addressCache.put(cacheKey, address);
                            Date nowTime = DateExtKt.adjustToSystemTime(new Date());
                            if (block == null) {
                                block = new GeoLocation(0, (float) lat, (float) lng, nowTime, "");
                            } else {
                                block.setTime(nowTime);
                            }
                            block.addAddr(language_region, address);
                            addressDao.insert(block);
                            return address;
                        }
                    } else if ("ZERO_RESULTS".equals(status)) {
                        addressCache.put(cacheKey, "");
                    } else if ("OVER_QUERY_LIMIT".equals(status)) {
                        // Records the time the limit was hit; the check earlier in this method
                        // decides when requests resume.
                        quotaExceeded = true;
                        quotaExceededTime = System.currentTimeMillis();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Reached on any failure, non-OK status or empty results array, and returns the database
        // fallback or "".
        return result;
    }

    public static void refreshMarkerAddress(Marker refreshMarker) {
        // The marker's tag must be a Device_Bind. A missing tag or a missing Dev skips the lookup.
        Device_Bind tag = (Device_Bind) refreshMarker.getTag();
        if (tag == null || tag.Dev == null) return;

        ThreadPools.ioExecutor.execute(InnerClassHelper.createProxyInnerClassInstance(true, new AddressLookupTask(tag, refreshMarker)));
    }

}
