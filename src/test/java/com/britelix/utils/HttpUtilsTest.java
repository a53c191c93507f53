/*
 * Runs HttpUtils.submitText against a loopback HttpServer that the JVM proxy properties point at,
 * so requests to any named host land there. The handler echoes the method, request URI and body as
 * the response text, which lets each test compare the whole request in one string. setUp saves the
 * previous proxy properties and tearDown puts them back before stopping the server.
 */
package com.britelix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

/** The app's fixed hosts reach a loopback server acting as the HTTP proxy. */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

    private HttpServer server;
    private String oldHost;
    private String oldPort;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the OS pick a free port, which is read back when setting http.proxyPort.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                InputStream in = ex.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                int b;
                while ((b = in.read()) >= 0) {
                    body.write(b);
                }
                String uri = ex.getRequestURI().toString();
                byte[] reply = (ex.getRequestMethod() + " " + uri + " " + body.toString("UTF-8")).getBytes("UTF-8");
                // Any URI containing "fail" gets status 500, which drives the error-path test.
                ex.sendResponseHeaders(uri.contains("fail") ? 500 : 200, reply.length);
                ex.getResponseBody().write(reply);
                ex.close();
            }
        });
        server.start();
        // Kept so tearDown can restore whatever the JVM had before.
        oldHost = System.getProperty("http.proxyHost");
        oldPort = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void tearDown() {
        restore("http.proxyHost", oldHost);
        restore("http.proxyPort", oldPort);
        server.stop(0);
    }

    /**
     * A null saved value means the property was absent, so it is cleared; System.setProperty would
     * throw on a null value.
     */
    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    @Test
    public void submitTextPostsFormFieldsAndReturnsBody() {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("user_id", "7");
        params.put("name", "a b&c");
        // The URI is absolute because a proxied request carries the full URL. The body keeps
        // LinkedHashMap insertion order, and form encoding turns "a b&c" into "a+b%26c".
        assertEquals("POST http://api.server.example/?s=Ucam.x user_id=7&name=a+b%26c",
                HttpUtils.submitText("http://api.server.example/?s=Ucam.x", params));
    }

    @Test
    public void submitTextGivesNullOnServerError() {
        // The handler answers 500 here, and submitText must turn that into null rather than a
        // body.
        assertNull(HttpUtils.submitText("http://api.server.example/?s=fail", new LinkedHashMap<String, String>()));
    }
}
