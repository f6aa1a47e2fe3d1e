/*
 * The settings of this machine's stand-in for the app's own servers: the fixed loopback port the
 * API server listens on, the URL templates the app formats with the host, and the keys the server
 * shares with the app (the root key the app sends at login, the access key behind the x-sign of
 * GetUrl_V4). ServerSettingsGenerator writes them, encrypted with the project's Base64Cipher, into
 * src/main/res/values/server_settings.xml; the app reads them back in Constant.initServerUrls.
 */
package stubs.server;

public final class ServerSettings {
    private ServerSettings() {
    }

    /** The API server's port on localhost. */
    public static final int PORT = 28733;

    /** The host the app formats into every template (Constant.AppHostDefault). */
    public static final String HOST = "localhost:" + PORT;

    /** Service templates: String.format patterns taking the host as their one argument. */
    public static final String ROBOT_SERVICE = "http://%s/zenvafen/robot/";
    public static final String UPLOAD_SERVICE = "http://%s/zenvafen/upload/";
    public static final String MQTT_SERVICE = "http://%s/zenvafen/mqtt/";
    public static final String DOWNLOAD_FILE = "http://%s/zenvafen/download/";

    /** Sent by the app as "Key" with every login (Constant.SERVER_KEY). */
    public static final String ROOT_KEY = "stand-in-root-key-7f3a91c2";

    /** The x-ak both sides put into the signed text of GetUrl_V4. */
    public static final String ACCESS_KEY = "stand-in-access-key-5d20e8b4";

    /** The app's geocoding key (R.string.map_key); only the app's map code reads it. */
    public static final String MAP_KEY = "stand-in-map-key-c61f0a37";

    /** The base URL of this server, as the server-area list names it. */
    public static String webUrl() {
        return "http://" + HOST;
    }
}
