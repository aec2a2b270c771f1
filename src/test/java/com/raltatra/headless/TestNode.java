/*
 * Helpers for tests that run a headless node in this JVM: a static block copies everything written
 * to System.err into an in-memory buffer that logged and awaitLog search with regular expressions,
 * start boots a HeadlessClient from a config written to disk, and admin calls its HTTP admin API
 * on the loopback address. The buffer is shared by all tests in the JVM and never cleared, so a
 * pattern can also match lines from an earlier test.
 */
package com.raltatra.headless;

import static org.junit.jupiter.api.Assertions.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.raltatra.protocol.JsonCodec;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Starts a node the way main does, calls its admin API, and reads its log lines (slf4j-simple writes to System.err). */
final class TestNode {
    /**
     * Written by any thread that logs and read by the test thread, so every access synchronizes on
     * this object.
     */
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    static {
        // The original stream is kept so output still reaches the console as well as the buffer.
        PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                // Single bytes go through the array overload, so both write paths feed the buffer.
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                err.write(b, off, len);
                synchronized (LOG) {
                    LOG.write(b, off, len);
                }
            }
        }, true, StandardCharsets.UTF_8));
    }

    private TestNode() {}

    /**
     * Binds port 0 to get a port the system assigns and closes the socket again, so the caller can
     * bind that number itself.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Writes the config file, reads it back and starts a HeadlessClient on it, as main does. */
    static HeadlessMain.HeadlessClient start(HeadlessMain.ClientConfig config, Path configPath) throws Exception {
        // Writing and reading back means the client gets only what survives JSON serialization, as
        // it would from a config file on disk.
        Files.writeString(configPath, JsonCodec.mapper().writerWithDefaultPrettyPrinter().writeValueAsString(config));
        HeadlessMain.ClientConfig read = JsonCodec.mapper().readValue(Files.readString(configPath), HeadlessMain.ClientConfig.class);
        HeadlessMain.HeadlessClient client = new HeadlessMain.HeadlessClient(read, configPath);
        client.start();
        return client;
    }

    /** Admin API call; the body is sent as JSON when not null. */
    static HttpResponse<String> admin(int port, String token, String method, String path, Object body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
        // With a null token no Authorization header is sent, so a call can be made without
        // credentials.
        if (token != null) {
            b.header("Authorization", "Bearer " + token);
        }
        b.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofByteArray(JsonCodec.toBytes(body)));
        return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    static JsonNode json(HttpResponse<String> resp) throws Exception {
        return JsonCodec.mapper().readTree(resp.body());
    }

    /** Whether a log line so far matches. */
    static boolean logged(String regex) {
        synchronized (LOG) {
            // Searches the whole buffer so far, so a match may span lines and may come from any
            // earlier test.
            return Pattern.compile(regex).matcher(LOG.toString(StandardCharsets.UTF_8)).find();
        }
    }

    /** Waits up to 20 s for a log line that matches. */
    static Matcher awaitLog(String regex) throws InterruptedException {
        Pattern p = Pattern.compile(regex);
        // Checks, then tests the 20,000 ms deadline, then sleeps 50 ms; fail throws, ending the
        // loop, and the returned Matcher holds the first match so callers can read its groups.
        for (long end = System.currentTimeMillis() + 20_000; ; Thread.sleep(50)) {
            Matcher m;
            synchronized (LOG) {
                m = p.matcher(LOG.toString(StandardCharsets.UTF_8));
            }
            if (m.find()) {
                return m;
            }
            if (System.currentTimeMillis() > end) {
                fail("no log line matching " + regex);
            }
        }
    }
}
