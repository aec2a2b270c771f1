/*
 * STAND-IN for the control server, which lies outside this code. It is not the real server: a
 * small working replacement written from HeadlessMain's calls, for runs and tests on this machine.
 */
package com.raltatra.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.raltatra.protocol.JsonCodec;
import com.raltatra.protocol.ProbeMessage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Control server stand-in: login, long-poll signals, endpoint profiles, hole offers, relay, friends
 * and tags over HTTP; PROBE_REQ and DEVICE_HB on a main and an assist UDP port. Users, friendships
 * and tags come from a JSON data file.
 */
public final class ControlServerStub {
    private static final Logger log = LoggerFactory.getLogger(ControlServerStub.class);

    /** A logged-in device and its signal queue. */
    private static final class Device {
        final String deviceId;
        final LinkedBlockingQueue<Map<String, Object>> signals = new LinkedBlockingQueue<>();
        volatile long userId;
        volatile ObjectNode profile = JsonCodec.mapper().createObjectNode();
        volatile boolean online;

        Device(String deviceId) {
            this.deviceId = deviceId;
        }
    }

    /** A session between two devices; relay once either end asked for it. */
    private static final class Session {
        final String id = UUID.randomUUID().toString();
        final Device a;
        final Device b;
        boolean relay;

        Session(Device a, Device b, boolean relay) {
            this.a = a;
            this.b = b;
            this.relay = relay;
        }

        Device other(Device d) {
            return d == a ? b : d == b ? a : null;
        }
    }

    /** A failed call: answered with a non-zero code and a message. */
    private static final class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final JsonNode data;
    private final String host;
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final Map<String, Device> tokens = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final List<DatagramSocket> udp = new ArrayList<>();
    private HttpServer http;

    /**
     * @param dataFile users, friendships and tags
     * @param host the address it binds and hands out to clients
     */
    public ControlServerStub(Path dataFile, String host) throws IOException {
        this.data = JsonCodec.mapper().readTree(Files.readAllBytes(dataFile));
        this.host = host;
    }

    /** Starts HTTP and both UDP ports; 0 picks a free port. */
    public void start(int httpPort, int mainUdpPort, int assistUdpPort) throws IOException {
        InetAddress bind = InetAddress.getByName(host);
        for (int port : new int[] {mainUdpPort, assistUdpPort}) {
            DatagramSocket sock = new DatagramSocket(new InetSocketAddress(bind, port));
            udp.add(sock);
            Thread t = new Thread(() -> udpLoop(sock), "stub-udp-" + sock.getLocalPort());
            t.setDaemon(true);
            t.start();
        }
        http = HttpServer.create(new InetSocketAddress(bind, httpPort), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        log.info("STUB_SERVER http://{}:{}/ mainUdp={} assistUdp={}", host, httpPort(),
                udp.get(0).getLocalPort(), udp.get(1).getLocalPort());
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        udp.forEach(DatagramSocket::close);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            JsonNode body = "POST".equals(ex.getRequestMethod())
                    ? JsonCodec.mapper().readTree(ex.getRequestBody().readAllBytes()) : null;
            if ("POST /api/auth/login".equals(route)) {
                reply(ex, 200, Map.of("code", 0, "data", login(body)));
                return;
            }
            Device me = tokens.get(bearer(ex));
            if (me == null) {
                throw new Refused(401, "bad token");
            }
            Object out = switch (route) {
                case "GET /api/assist-nodes" -> List.of(udpNode(1));
                case "GET /api/signal/poll" -> poll(me, ex.getRequestURI().getQuery());
                case "POST /api/devices/endpoint-profile" -> {
                    me.profile = (ObjectNode) body;
                    log.info("STUB_PROFILE device={} holeStatus={}", me.deviceId, body.path("holeStatus").asText());
                    yield Map.of();
                }
                case "POST /api/devices/offline" -> {
                    me.online = false;
                    yield Map.of();
                }
                case "POST /api/hole/request" -> requestSession(me, body.path("targetDeviceId").asText(""));
                case "POST /api/hole/relay-fallback" -> relayFallback(me, session(me, body));
                case "POST /api/relay/forward" -> forward(me, session(me, body), body);
                case "GET /api/friends" -> friends(me.userId);
                case "GET /api/friends/tags" -> tags(me.userId);
                default -> throw new Refused(404, "not found");
            };
            reply(ex, 200, Map.of("code", 0, "data", out));
        } catch (Refused r) {
            reply(ex, r.status, Map.of("code", r.status, "message", r.getMessage()));
        } catch (Exception e) {
            reply(ex, 500, Map.of("code", 500, "message", String.valueOf(e.getMessage())));
        } finally {
            ex.close();
        }
    }

    private Map<String, Object> login(JsonNode body) throws Refused {
        JsonNode user = null;
        for (JsonNode u : data.path("users")) {
            if (u.path("username").asText().equals(body.path("username").asText())) {
                user = u;
            }
        }
        if (user == null || !user.path("password").asText().equals(body.path("password").asText())) {
            throw new Refused(401, "bad username or password");
        }
        String deviceId = body.path("deviceId").asText("");
        if (deviceId.isBlank()) {
            throw new Refused(400, "deviceId required");
        }
        Device d = devices.computeIfAbsent(deviceId, Device::new);
        d.userId = user.path("id").asLong();
        d.online = true;
        String token = UUID.randomUUID().toString();
        tokens.put(token, d);
        log.info("STUB_LOGIN user={} device={}", user.path("username").asText(), deviceId);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("token", token);
        out.put("userId", d.userId);
        out.put("mainUdp", udpNode(0));
        out.put("assistNodes", List.of(udpNode(1)));
        return out;
    }

    private Map<String, Object> udpNode(int i) {
        return Map.of("host", host, "udpPort", udp.get(i).getLocalPort());
    }

    /** Held until the first event or waitMs; then hands over everything queued. */
    private List<Map<String, Object>> poll(Device me, String query) throws InterruptedException {
        long waitMs = 25_000;
        if (query != null && query.startsWith("waitMs=")) {
            waitMs = Long.parseLong(query.substring(7));
        }
        List<Map<String, Object>> out = new ArrayList<>();
        Map<String, Object> first = me.signals.poll(waitMs, TimeUnit.MILLISECONDS);
        if (first != null) {
            out.add(first);
            me.signals.drainTo(out);
        }
        return out;
    }

    private static void signal(Device to, String event, Object payload) {
        to.signals.add(Map.of("event", event, "data", payload));
    }

    private Map<String, Object> requestSession(Device me, String targetId) throws Refused {
        Device target = devices.get(targetId);
        if (target == null || !target.online || target == me) {
            throw new Refused(404, "device offline: " + targetId);
        }
        String mine = me.profile.path("holeStatus").asText("");
        String theirs = target.profile.path("holeStatus").asText("");
        String mode = "UNHOLEABLE".equals(mine) || "UNHOLEABLE".equals(theirs) ? "RELAY"
                : "PORT_FIXED".equals(mine) && "PORT_FIXED".equals(theirs) ? "P2P" : "LAN_THEN_RELAY";
        Session s = new Session(me, target, "RELAY".equals(mode));
        sessions.put(s.id, s);
        String reason = switch (mode) {
            case "RELAY" -> "UNHOLEABLE";
            case "P2P" -> "BOTH_PORT_FIXED";
            default -> "PORT_NOT_FIXED";
        };
        Map<String, Object> offer = new LinkedHashMap<>();
        offer.put("mode", mode);
        offer.put("wanPunchAllowed", "P2P".equals(mode));
        offer.put("fallbackRelay", "LAN_THEN_RELAY".equals(mode));
        offer.put("fileTransferAllowed", true);
        offer.put("reason", reason);
        signalBoth(s, "hole.offer", offer);
        log.info("STUB_SESSION id={} mode={} {} -> {}", s.id, mode, me.deviceId, target.deviceId);
        return Map.of("sessionId", s.id, "mode", mode);
    }

    /** Sends the event to both ends, each with the session id, its role, itself and the other end. */
    private static void signalBoth(Session s, String event, Map<String, Object> fields) {
        for (Device d : new Device[] {s.a, s.b}) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("sessionId", s.id);
            m.put("role", d == s.a ? "INITIATOR" : "RESPONDER");
            m.putAll(fields);
            m.put("self", endpoint(d));
            m.put("peer", endpoint(s.other(d)));
            signal(d, event, m);
        }
    }

    /** The device's reported profile with its deviceId and userId. */
    private static ObjectNode endpoint(Device d) {
        ObjectNode n = d.profile.deepCopy();
        n.put("deviceId", d.deviceId);
        n.put("userId", d.userId);
        return n;
    }

    private Session session(Device me, JsonNode body) throws Refused {
        Session s = sessions.get(body.path("sessionId").asText(""));
        if (s == null || s.other(me) == null) {
            throw new Refused(404, "unknown session");
        }
        return s;
    }

    private Map<String, Object> relayFallback(Device me, Session s) {
        synchronized (s) {
            if (!s.relay) {
                s.relay = true;
                signalBoth(s, "relay.start", Map.of("reason", "LAN_FAIL_PORT_NOT_FIXED"));
                log.info("STUB_RELAY_START session={} by={}", s.id, me.deviceId);
            }
        }
        return Map.of("sessionId", s.id);
    }

    private Map<String, Object> forward(Device me, Session s, JsonNode body) {
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("sessionId", s.id);
        msg.put("type", body.path("type").asText());
        msg.put("payload", body.path("payload").asText(""));
        msg.put("enc", body.path("enc").asBoolean(false));
        msg.put("fromDeviceId", me.deviceId);
        signal(s.other(me), "relay.message", msg);
        return Map.of();
    }

    /** Friends of the user, each with the ids of the user's tags that hold it. */
    private ArrayNode friends(long userId) {
        ArrayNode out = JsonCodec.mapper().createArrayNode();
        ArrayNode myTags = tags(userId);
        for (JsonNode pair : data.path("friendships")) {
            long a = pair.path(0).asLong();
            long b = pair.path(1).asLong();
            long other = a == userId ? b : b == userId ? a : 0;
            for (JsonNode u : data.path("users")) {
                if (other > 0 && u.path("id").asLong() == other) {
                    ObjectNode f = out.addObject();
                    f.put("userId", other);
                    f.put("username", u.path("username").asText());
                    f.put("nickname", u.path("nickname").asText());
                    ArrayNode tagIds = f.putArray("tagIds");
                    for (JsonNode t : myTags) {
                        for (JsonNode m : t.path("memberUserIds")) {
                            if (m.asLong() == other) {
                                tagIds.add(t.path("id").asLong());
                            }
                        }
                    }
                }
            }
        }
        return out;
    }

    private ArrayNode tags(long userId) {
        ArrayNode out = JsonCodec.mapper().createArrayNode();
        for (JsonNode t : data.path("tags")) {
            if (t.path("ownerId").asLong() == userId) {
                out.add(t);
            }
        }
        return out;
    }

    private void udpLoop(DatagramSocket sock) {
        byte[] buf = new byte[2048];
        while (!sock.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                sock.receive(p);
                ProbeMessage m = JsonCodec.fromBytes(p.getData(), p.getOffset(), p.getLength(), ProbeMessage.class);
                String ip = p.getAddress().getHostAddress();
                ProbeMessage out = null;
                if (ProbeMessage.TYPE_REQ.equals(m.getType())) {
                    out = ProbeMessage.response(m.getNonce(), ip, p.getPort());
                } else if (ProbeMessage.TYPE_DEVICE_HB.equals(m.getType())) {
                    Device d = m.getToken() == null ? null : tokens.get(m.getToken());
                    if (d != null && d.deviceId.equals(m.getDeviceId())) {
                        // A PORT_FIXED device heard from another address must reconnect and re-probe.
                        boolean moved = "PORT_FIXED".equals(d.profile.path("holeStatus").asText())
                                && (!ip.equals(d.profile.path("wanIp").asText())
                                || p.getPort() != d.profile.path("wanPort").asInt());
                        out = ProbeMessage.deviceHeartbeatAck(d.deviceId, moved);
                    }
                }
                if (out != null) {
                    byte[] bytes = JsonCodec.toBytes(out);
                    sock.send(new DatagramPacket(bytes, bytes.length, p.getSocketAddress()));
                }
            } catch (SocketException e) {
                return;
            } catch (Exception e) {
                log.debug("STUB_UDP ignore err={}", e.getMessage());
            }
        }
    }

    private static String bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
    }

    private static void reply(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = JsonCodec.toBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** {@code [data file]}; host from -Dstub.host (127.0.0.1), HTTP 8080, UDP 19000 and 19001. */
    public static void main(String[] args) throws Exception {
        Path dataFile = Path.of(args.length > 0 ? args[0] : "stubs/data.json");
        new ControlServerStub(dataFile, System.getProperty("stub.host", "127.0.0.1")).start(8080, 19000, 19001);
        Thread.currentThread().join();
    }
}
