/*
 * Starts a local JDK HttpServer that records the request path and the VersionCode header and
 * answers with a fixed JSON body. It points the isUserExists request at that server and sends it
 * through RequestSender. It then idles the main looper until the callback gives a result or an
 * error, and checks the path, the header and the parsed fields.
 */
package com.jalvifen.zenvafen3.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorrerel.qutts.ApiCall;
import com.lorrerel.qutts.HttpRequest;
import com.lorrerel.qutts.RequestSender;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

/** The app asks its server through ZenvafenApi: RequestSender, the Retrofit engine, the answer parsed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ZenvafenApiRequestTest {

    @Test
    public void apiRequestReachesTheServerAndItsAnswerIsParsed() throws Exception {
        AtomicReference<String> path = new AtomicReference<>();
        AtomicReference<String> versionCode = new AtomicReference<>();
        // Port 0 lets the system pick a free port, which is read back through getAddress when the
        // request URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            path.set(exchange.getRequestURI().getPath());
            versionCode.set(exchange.getRequestHeaders().getFirst("VersionCode"));
            // The answer carries code as the string "0" and the result under d, while the asserts
            // expect code parsed as the int 0 and d landed in data as true.
            byte[] answer = "{\"code\":\"0\",\"d\":true}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(answer);
            }
        });
        server.start();
        try {
            AppConfig.init(RuntimeEnvironment.getApplication());
            HttpRequest request = ZenvafenApi.isUserExists.cloneRequest();
            // The base URL ends in /RobotService/, and the request adds its own R_UserIsExists to
            // it, which is the path the assert expects.
            request.setUrl("http://localhost:" + server.getAddress().getPort() + "/RobotService/");
            AtomicReference<ZenvafenApi.ApiResponse<Boolean>> result = new AtomicReference<>();
            AtomicReference<Throwable> error = new AtomicReference<>();
            RequestSender.send(request, new ZenvafenApi.ResultCallback<Boolean>() {
                @Override
                public void onResult(ApiCall call, ZenvafenApi.ApiResponse<Boolean> response) {
                    result.set(response);
                }

                @Override
                public void onError(ApiCall call, Throwable e) {
                    error.set(e);
                }
            });
            long end = System.currentTimeMillis() + 15000;
            // The main looper is idled each turn so that anything posted to it can run. The loop
            // ends at the first result, the first error or 15 s.
            while (result.get() == null && error.get() == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // The error's text is the failure message, so a failed request shows its cause rather
            // than only a missing result.
            assertNull(String.valueOf(error.get()), error.get());
            assertEquals("/RobotService/R_UserIsExists", path.get());
            assertEquals("68", versionCode.get());
            assertEquals(0, result.get().code);
            assertTrue(result.get().data);
        } finally {
            // Stopping with delay 0 inside finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
