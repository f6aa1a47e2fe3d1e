/*
 * Stand-in for the video-player library's data source (imported as media.MediaData, the same thing
 * the app also names MediaRequest and PlaybackListener): what a player plays — a URL or path, a
 * Uri, or an asset path — with optional request headers.
 */
package media;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class MediaData {
    private static final String ASSETS_PREFIX = "file:///android_asset/";

    private String url;
    private Uri uri;
    private String assetsPath;
    private Map<String, String> headers;

    public MediaData() {
    }

    public MediaData(String url) {
        this.url = url;
    }

    public MediaData(Uri uri) {
        this.uri = uri;
    }

    /** A file:///android_asset/ URL is kept as an asset path. */
    public void setUrl(String url) {
        if (url != null && url.startsWith(ASSETS_PREFIX)) {
            this.assetsPath = url.substring(ASSETS_PREFIX.length());
            this.url = null;
        } else {
            this.url = url;
        }
    }

    public String getUrl() {
        return url;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public void setAssetsPath(String assetsPath) {
        this.assetsPath = assetsPath;
    }

    public String getAssetsPath() {
        return assetsPath;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void addHeader(String name, String value) {
        if (headers == null) {
            headers = new HashMap<>();
        }
        headers.put(name, value);
    }

    public static Uri buildAssetsUri(String assetsPath) {
        return Uri.parse(ASSETS_PREFIX + assetsPath);
    }
}
