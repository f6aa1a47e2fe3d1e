/*
 * Stand-in for the MQTT broker that the server-area list names: Debian's mosquitto, started on a
 * free loopback port for the tests and the start command, and stopped when the JVM exits.
 */
package stubs.server;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

public final class MqttBroker {
    private static MqttBroker shared;

    public final int port;
    private final Process process;

    private MqttBroker(int port, Process process) {
        this.port = port;
        this.process = process;
    }

    /** The one broker of this JVM, started on first use. */
    public static synchronized MqttBroker shared() throws IOException, InterruptedException {
        if (shared == null || !shared.process.isAlive()) {
            shared = start();
        }
        return shared;
    }

    public static MqttBroker start() throws IOException, InterruptedException {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File conf = File.createTempFile("mosquitto", ".conf");
        conf.deleteOnExit();
        Files.writeString(conf.toPath(), "listener " + port + " localhost\nallow_anonymous true\n");
        String exe = new File("/usr/sbin/mosquitto").exists() ? "/usr/sbin/mosquitto" : "mosquitto";
        Process process = new ProcessBuilder(exe, "-c", conf.getPath())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("localhost", port)) {
                return new MqttBroker(port, process);
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
        process.destroy();
        throw new IOException("mosquitto did not start on port " + port);
    }

    public String url() {
        return "tcp://localhost:" + port;
    }

    public void stop() {
        process.destroy();
    }
}
