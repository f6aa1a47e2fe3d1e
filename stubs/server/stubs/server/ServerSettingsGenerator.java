/*
 * Writes the string resources that point the app at this machine's stand-ins, each value
 * encrypted with the project's own Base64Cipher the way Constant.initServerUrls and
 * ZenvafenApi.refreshServerList read it back. Run it and paste the output into
 * src/main/res/values/server_settings.xml:
 *   java -cp target/classes:target/test-classes:<android-all jar> stubs.server.ServerSettingsGenerator
 */
package stubs.server;

import com.zenvafen.timsdk.utils.Base64Cipher;

public final class ServerSettingsGenerator {
    public static void main(String[] args) {
        // refreshServerList decrypts key_secret_1 with a key ending in the bytes of "TimSdk"
        byte[] sdk = "TimSdk".getBytes();
        byte[] xk = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, sdk[0], sdk[1], sdk[2], sdk[3], sdk[4], sdk[5]};

        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        xml.append("<!-- Server setting: points the app at this machine's stand-ins (stubs/server).\n");
        xml.append("     Made by stubs.server.ServerSettingsGenerator with the project's Base64Cipher. -->\n");
        xml.append("<resources>\n");
        line(xml, "app_host", Base64Cipher.encryptToString(ServerSettings.HOST, null));
        line(xml, "url_service_robot", Base64Cipher.encryptToString(ServerSettings.ROBOT_SERVICE, null));
        line(xml, "url_service_upload_file", Base64Cipher.encryptToString(ServerSettings.UPLOAD_SERVICE, null));
        line(xml, "url_service_mqtt", Base64Cipher.encryptToString(ServerSettings.MQTT_SERVICE, null));
        line(xml, "url_download_file", Base64Cipher.encryptToString(ServerSettings.DOWNLOAD_FILE, null));
        line(xml, "mqtt_service_rootkey", Base64Cipher.encryptToString(ServerSettings.ROOT_KEY, null));
        line(xml, "key_secret_1", Base64Cipher.encryptToString(ServerSettings.ACCESS_KEY, xk));
        line(xml, "map_key", Base64Cipher.encryptToString(ServerSettings.MAP_KEY, null));
        xml.append("</resources>\n");
        System.out.print(xml);
    }

    private static void line(StringBuilder xml, String name, String value) {
        xml.append("    <string name=\"").append(name).append("\" translatable=\"false\">")
                .append(value).append("</string>\n");
    }
}
