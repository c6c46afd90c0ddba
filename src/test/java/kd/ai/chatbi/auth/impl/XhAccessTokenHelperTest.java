/*
 * Checks the app-token caching of XhAccessTokenHelper against a local HTTP server. The server
 * counts its requests and answers each one with a numbered token that expires 12 seconds later.
 * The helper comes from ServiceFactory, which must return one shared instance for its cache to be
 * seen across calls.
 */
package kd.ai.chatbi.auth.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.ai.chatbi.servicehelper.ServiceFactory;

class XhAccessTokenHelperTest {

    @Test
    void appTokenIsCachedUntilTenSecondsBeforeItsExpiry() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // Binding to port 0 lets the system choose a free port, which is read back below to build
        // the domain.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/getAppToken.do", exchange -> {
            int n = calls.incrementAndGet();
            // expires in just under 12 s: 11 s whole, cached for 1 s
            String body = "{\"status\":true,\"state\":\"success\",\"data\":{\"app_token\":\"token" + n
                    + "\",\"expire_time\":" + (System.currentTimeMillis() + 12_000) + "}}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            XhAccessTokenHelper helper = ServiceFactory.getService("XhAccessTokenHelper");
            assertSame(helper, ServiceFactory.getService("XhAccessTokenHelper"));
            String domain = "http://127.0.0.1:" + server.getAddress().getPort();

            assertEquals("token1", helper.getAppToken(domain, "app", "secret", "acc", false));
            assertEquals("token1", helper.getAppToken(domain, "app", "secret", "acc", false));
            // The second call was served from the cache, so the server has seen only one request.
            assertEquals(1, calls.get());

            // After 1.5 s the cached token is less than ten seconds from its expiry, so the next
            // call fetches token2. Passing true as the last argument fetches again at once, giving
            // token3 even though token2 was just cached.
            Thread.sleep(1_500);
            assertEquals("token2", helper.getAppToken(domain, "app", "secret", "acc", false));
            assertEquals("token3", helper.getAppToken(domain, "app", "secret", "acc", true));
        } finally {
            server.stop(0);
        }
    }
}
