/*
 * Runs a headless file-sharing peer: it loads or creates a JSON config, logs in over HTTP, binds
 * one UDP socket, probes its public mapping and reports an endpoint profile, then answers share
 * and file requests from peers. Sessions arrive as signal events from an HTTP long-poll and live
 * in one map keyed by session id, where UDP packets, signal events and timer tasks all update the
 * same PeerSession flags. Hole punching, or a server relay, leads to an ECDH key exchange, after
 * which keyed messages carry share listings and file frames. One scheduled thread drives
 * reconnects, heartbeats, punch timing and scans, and an admin web server edits and saves the
 * config.
 */
package com.raltatra.headless;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.raltatra.protocol.HolePunchMessage;
import com.raltatra.protocol.JsonCodec;
import com.raltatra.protocol.ProbeMessage;
import com.raltatra.protocol.SessionCrypto;
import com.raltatra.protocol.share.FileAckPayload;
import com.raltatra.protocol.share.FileChunkPayload;
import com.raltatra.protocol.share.FilePlaneBin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.PublicKey;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the entry point and the nested config, session and client types. All runtime state lives
 * in the HeadlessClient instance that main creates.
 */
public class HeadlessMain {
    private static final Logger log = LoggerFactory.getLogger(HeadlessMain.class);

    /**
     * The config path is the first argument, or config.json in the working directory when no
     * argument is given.
     */
    public static void main(String[] args) throws Exception {
        // A relative path resolves against the working directory, and the same Path is later
        // handed to HeadlessClient so every admin save rewrites this file.
        Path configPath = Path.of(args.length > 0 ? args[0] : "config.json");
        ClientConfig config;
        // Three startup cases exist: a missing or zero-byte file gets a fresh config with a new
        // deviceId and is written at once, a whitespace-only file gets an empty config in memory,
        // and any other content is parsed as JSON.
        if (Files.exists(configPath) && Files.size(configPath) != 0) {
            String raw = Files.readString(configPath).trim();
            if (raw.isEmpty()) {
                config = new ClientConfig();
                config.username = "";
                config.password = "";
            } else {
                // Keys absent from the JSON keep the field initialisers of ClientConfig, and
                // unknown keys are skipped because of the class annotation.
                config = JsonCodec.mapper().readValue(raw, ClientConfig.class);
            }
        } else {
            // Username and password start as empty strings rather than null, so serverConfigReady
            // reports the config as incomplete and start returns before contacting the server.
            config = new ClientConfig();
            config.username = "";
            config.password = "";
            config.deviceId = UUID.randomUUID().toString();
            Files.writeString(configPath, JsonCodec.mapper().writerWithDefaultPrettyPrinter().writeValueAsString(config));
            log.info("配置为空，已创建 {}。请在管理界面填写账号后再连接服务器", configPath.toAbsolutePath());
        }
        // Covers a parsed file without a deviceId and the whitespace-only case, which reaches here
        // with a null id. Saving the generated id keeps the device identity stable across
        // restarts.
        if (config.deviceId == null || config.deviceId.isBlank()) {
            config.deviceId = UUID.randomUUID().toString();
            Files.writeString(configPath, JsonCodec.mapper().writerWithDefaultPrettyPrinter().writeValueAsString(config));
            log.info("Generated and saved deviceId={}", config.deviceId);
        }

        // start runs before the shutdown hook is registered, so stop can find the admin server and
        // timers that start created.
        HeadlessClient client = new HeadlessClient(config, configPath);
        client.start();
        // On JVM exit the hook calls stop, which sends CLOSE to peers and reports the device
        // offline before the executors are shut down.
        Runtime.getRuntime().addShutdownHook(new Thread(client::stop));
        // The executors this class builds all use daemon threads, so joining the main thread on
        // itself blocks forever and keeps the process alive until the JVM is told to exit.
        Thread.currentThread().join();
    }

    /**
     * Mutable settings bound straight to and from the config file by Jackson; admin saves change
     * these fields in place and rewrite the whole object.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ClientConfig {
        public String serverBaseUrl = "http://127.0.0.1:8080";
        public String wsUrl = "ws://127.0.0.1:8080/ws/signaling";
        public String username;
        public String password;
        public String deviceId;
        public String deviceName = "headless";
        /**
         * Port 0 lets the operating system choose a free port, so each rebindUdp can end up on a
         * different local port.
         */
        public int udpBindPort = 0;
        /**
         * The admin server binds this port on adminBind, which defaults to all interfaces, and
         * receives adminToken as given.
         */
        public int adminHttpPort = 8787;
        public String adminBind = "0.0.0.0";
        public String adminToken = "";
        /**
         * persistShares swaps this list for a new one of copied, absolute-path items rather than
         * editing entries in place.
         */
        public List<ShareItem> shares = new ArrayList<>();
    }

    /**
     * One shared root as stored in the config. The id lists and the visibility and type strings
     * are passed through to LocalShareStore, and persistShares copies each item with ShareAcl.copy
     * before saving it.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ShareItem {
        public String path;
        public String name = "";
        public String type = "DIR";
        public String visibility = "FRIEND_ALLOW";
        public List<Long> allowFriends = new ArrayList<>();
        public List<Long> denyFriends = new ArrayList<>();
        public List<Long> allowTags = new ArrayList<>();
        public List<Long> denyTags = new ArrayList<>();
    }

    /**
     * State for one negotiated session, keyed by sessionId in HeadlessClient.sessions. Flags are
     * volatile because the UDP thread, the signal-poll thread and the timer thread all read and
     * write them; the key fields are assigned inside synchronized HeadlessClient methods.
     */
    static class PeerSession {
        final String sessionId;
        final String peerDeviceId;
        volatile SocketAddress peerAddress;
        /**
         * recvPunch and recvPunchAck must both become true before maybeHoleOk marks the hole as
         * open.
         */
        volatile boolean recvPunch;
        volatile boolean recvPunchAck;
        volatile boolean holeOk;
        /**
         * holeFailed is terminal for a punch attempt: scheduled sends, scan steps and incoming
         * PUNCH handling all stop once it is set.
         */
        volatile boolean holeFailed;
        volatile boolean wanStarted;
        volatile boolean keySent;
        volatile boolean cryptoReady;
        volatile boolean shareListRequested;
        volatile boolean closed;
        volatile long peerUserId;
        /**
         * Values set here are P2P, LAN_THEN_RELAY and RELAY, compared without case. Only RELAY
         * changes routing: sends then go through the server's forward endpoint instead of the UDP
         * socket.
         */
        volatile String mode = "P2P";
        volatile boolean fileTransferAllowed = true;
        volatile boolean wanPunchAllowed = true;
        volatile boolean fallbackRelay = false;
        volatile boolean relayRequested = false;
        volatile boolean relayTipShown = false;
        volatile String relayReason = "";
        /**
         * The last hole.offer or relay payload. startRelay reads the hole statuses from it when a
         * later relay signal omits them.
         */
        volatile JsonNode offerNode;
        /**
         * Starting at construction time gives a new session the full peer timeout before the
         * watchdog can close it.
         */
        volatile long lastPeerAliveAtMs;
        volatile long punchStartedAtMs;
        volatile String punchPath; // LAN / WAN / RELAY
        /**
         * Scan state: scanPorts holds the ordered port list, scanSeq counts sends made, scanTotal
         * is ports times tries per port, and scanRunning tells the scan to stop on HOLE_OK.
         */
        volatile int[] scanPorts;
        volatile int scanSeq;
        volatile int scanTotal;
        volatile long scanStartedAtMs;
        volatile boolean scanRunning;
        /**
         * Key material is only assigned inside synchronized methods of HeadlessClient; aesKey
         * stays null until both the local key pair and the peer's public key exist.
         */
        KeyPair localKeyPair;
        PublicKey peerPublicKey;
        SecretKey aesKey;
        /**
         * Only P2P sessions get a ReliableTransport; closePeerSession resets it and sets it back
         * to null.
         */
        volatile ReliableTransport reliable;

        PeerSession(String sessionId, String peerDeviceId) {
            this.sessionId = sessionId;
            this.peerDeviceId = peerDeviceId;
            this.lastPeerAliveAtMs = System.currentTimeMillis();
        }

        /**
         * Routing decisions in sendEncrypted, sendFilePlane and startKeyExchange all branch on
         * this check.
         */
        boolean isRelay() {
            return "RELAY".equalsIgnoreCase(mode);
        }
    }

    /**
     * Owns the server link, the UDP socket and every PeerSession. Connection state lives in atomic
     * flags, and most work runs on three single-thread executors: UDP receive, signal poll and
     * timers.
     */
    static class HeadlessClient {
        private final ClientConfig config;
        private final Path configPath;
        private final LocalShareStore shareStore;
        private AdminWebServer adminWeb;
        private final ShareFileHandler shareFiles;
        /**
         * Only the connect phase is capped here; each request sets its own overall timeout, 10
         * seconds normally and 40 for the long poll.
         */
        private final HttpClient http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .build();

        /**
         * A single thread means at most one udpLoop receives at a time; udpLoopRunning decides
         * whether a new loop may be submitted.
         */
        private final ExecutorService udpExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "p2p-udp");
            t.setDaemon(true);
            return t;
        });
        // Signal channel is HTTP long-poll /api/signal/poll, delivering hole.offer / relay.start / net.rebind.
        private final ExecutorService signalExecutor = Executors.newSingleThreadExecutor(r -> {
            // Naming the thread signal-poll makes the long-poll loop easy to spot in thread dumps
            // and logs.
            Thread t = new Thread(r, "signal-poll");
            t.setDaemon(true);
            return t;
        });
        /**
         * P2P sessions send an encrypted HEARTBEAT on this period, and the watchdog runs on the
         * same period.
         */
        private static final long P2P_HEARTBEAT_INTERVAL_MS = 10_000L;
        /**
         * Three missed heartbeat periods. A session silent past this limit is closed on the next
         * watchdog run, so within about 40 seconds of the last sign of life.
         */
        private static final long P2P_PEER_TIMEOUT_MS = 30_000L;
        /**
         * Period of the watchdog that reconnects, restarts the signal poll and runs due profile
         * refreshes.
         */
        private static final long SERVER_WATCH_INTERVAL_MS = 5_000L;
        /**
         * Keeps timer-driven reconnects at least 3 seconds apart; admin account saves bypass this
         * gap by passing ignoreInterval.
         */
        private static final long SERVER_RECONNECT_MIN_INTERVAL_MS = 3_000L;

        /**
         * With the windows below, the LAN phase sends 3000 / 250 + 1 = 13 punches at 0, 250, up to
         * 3000 ms, and the fixed-port WAN phase 15000 / 250 + 1 = 61 over 15 seconds.
         */
        private static final long HOLE_PUNCH_INTERVAL_MS = 250L;
        private static final long HOLE_LAN_MS = 3_000L;
        private static final long HOLE_WAN_MS = 15_000L;
        /**
         * LAN phase: immediate + ~250ms spacing (max window ~3s default).
         */
        private static final int HOLE_LAN_RETRY = (int) (HOLE_LAN_MS / HOLE_PUNCH_INTERVAL_MS) + 1;
        /**
         * WAN fixed-port retries during HOLE_WAN_MS (~61).
         */
        private static final int HOLE_WAN_FIXED_RETRY = (int) (HOLE_WAN_MS / HOLE_PUNCH_INTERVAL_MS) + 1;
        /**
         * Grace time after the last scan send before the hole is declared failed, so late replies
         * can still arrive.
         */
        private static final long HOLE_WAN_SETTLE_MS = 3_000L;
        /**
         * The scan covers 1025 to 65534 inclusive, which is 64510 ports.
         */
        private static final int SCAN_PORT_MIN = 1025;
        private static final int SCAN_PORT_MAX = 65534;
        /** Send each port 3 times in a row. */
        private static final int SCAN_PER_PORT_TRIES = 3;
        /**
         * With 3 sends per port, a full scan is 64510 × 3 = 193530 sends; at 60 ms each that is
         * 11611800 ms, logged as 3h13m31s.
         */
        private static final long SCAN_SEND_INTERVAL_MS = 60L;
        /** log every N sends during port scan */
        private static final int SCAN_PROGRESS_EVERY_SENDS = 500;

        /**
         * Entries are created lazily by offers, relay messages and incoming UDP packets, and
         * removed by closePeerSession or failHoleIfNeeded with a remove(key, value) so a newer
         * session under the same id survives.
         */
        private final ConcurrentHashMap<String, PeerSession> sessions = new ConcurrentHashMap<>();
        /**
         * Maps a probe nonce to the future that probeOnce waits on; deliverProbeResponse completes
         * and removes it.
         */
        private final ConcurrentHashMap<String, CompletableFuture<Observed>> pendingProbes = new ConcurrentHashMap<>();
        /**
         * running gates every loop and timer task; stop clears it first so late callbacks become
         * no-ops.
         */
        private final AtomicBoolean running = new AtomicBoolean(false);
        /**
         * serverConnected is set by a successful reconnect or long poll and cleared by
         * markServerDisconnected; timers call tryReconnectServer while it is false.
         */
        private final AtomicBoolean serverConnected = new AtomicBoolean(false);
        /**
         * reconnecting lets only one tryReconnectServer run at a time and also mutes
         * markServerDisconnected while a reconnect is in progress.
         */
        private final AtomicBoolean reconnecting = new AtomicBoolean(false);
        /**
         * True from submission of udpLoop until it returns; it is reset in a finally block so a
         * crashed loop can be restarted.
         */
        private final AtomicBoolean udpLoopRunning = new AtomicBoolean(false);
        /**
         * Time of the last reconnect attempt, compared against SERVER_RECONNECT_MIN_INTERVAL_MS.
         */
        private volatile long lastReconnectAttemptMs;
        /** when != 0, retry probe + profile report at/after this time (ms) */
        private volatile long nextProbeRetryMs;
        /**
         * Null until scheduleTimers runs. Punch scheduling checks for null and falls back to
         * sending or deciding inline.
         */
        private ScheduledExecutorService timerExecutor;

        /**
         * Bearer token from login. Null or blank means not logged in, and the poll loop, heartbeat
         * and friend refresh all wait or skip in that state.
         */
        private volatile String token;
        /**
         * Passed to the share store after each login; stays 0 when the login reply has no userId.
         */
        private volatile long selfUserId;
        private volatile long lastFriendIndexMs;
        /**
         * Replaced by rebindUdp and set to null by closeUdpQuietly. Readers copy it into a local
         * first, because another thread can swap it.
         */
        private DatagramSocket udpSocket;
        /**
         * Local address and port reported in the endpoint profile; lanIp is also compared against
         * fresh detections to spot network changes.
         */
        private String lanIp;
        private int lanPort;

        /**
         * Ensures only one long-poll task is queued or running; the timer calls
         * startHttpSignalPoll every 5 seconds, so a loop that exits is restarted.
         */
        private final AtomicBoolean signalPollRunning = new AtomicBoolean(false);

        /**
         * Order matters: probeAndBuildProfile treats index 0 as the main server and every later
         * entry as an assist node.
         */
        private final List<InetSocketAddress> probeTargets = new CopyOnWriteArrayList<>();
        /**
         * Preferred target for the UDP device heartbeat, from the login reply's mainUdp; null when
         * the reply has none.
         */
        private volatile InetSocketAddress mainUdpTarget;
        /**
         * Throttles rebindAfterIpChange to one run per 20 seconds, however many triggers arrive.
         */
        private volatile long lastIpRebindMs;

        /**
         * Wires the share store and file handler to this client. The store refreshes the
         * friend-tag index before listing if the index is stale. The file handler's transport
         * casts each session view back to SessionBridge, which holds because every view passed to
         * shareFiles here comes from bridge().
         */
        HeadlessClient(ClientConfig config, Path configPath) {
            this.config = config;
            this.configPath = configPath;
            this.shareStore = new LocalShareStore(config.shares);
            this.shareStore.setBeforeList(this::refreshFriendIndexIfStale);
            // Path "." is handed to ShareFileHandler as its base directory, so it resolves against
            // the process working directory.
            this.shareFiles = new ShareFileHandler(shareStore, Path.of("."), new ShareFileHandler.Transport() {
                @Override
                public void sendEncrypted(ShareFileHandler.SessionCryptoView session, String type, String plainPayload) throws IOException {
                    HeadlessClient.this.sendEncrypted(((SessionBridge) session).peer, type, plainPayload);
                }

                @Override
                public void sendFilePlane(ShareFileHandler.SessionCryptoView session, byte type, byte[] plain) throws IOException {
                    HeadlessClient.this.sendFilePlane(((SessionBridge) session).peer, type, plain);
                }
            });
        }

        /**
         * running is set before the admin server and timers start, so their running checks pass.
         * With an incomplete config the method returns early, but the timers keep calling
         * tryReconnectServer, which connects once an admin save fills in the account.
         */
        void start() {
            running.set(true);
            startAdminWeb();
            scheduleTimers();
            if (!serverConfigReady()) {
                log.warn("配置不完整（缺少服务器地址、用户名或密码），暂不连接服务器。请在管理界面填写账号后保存");
                return;
            }
            tryReconnectServer();
        }

        /**
         * All three values must be non-blank; deviceId is not checked because main always fills it
         * in.
         */
        private boolean serverConfigReady() {
            return notBlank(config.serverBaseUrl)
                    && notBlank(config.username)
                    && notBlank(config.password);
        }

        private static boolean notBlank(String value) {
            return value != null && !value.isBlank();
        }

        /**
         * Shutdown order matters: running goes false first so loops exit and
         * markServerDisconnected ignores the errors that follow. CLOSE messages and the offline
         * report are sent while the socket and token still work. Closing the UDP socket unblocks
         * receive, pending probes are failed, and then the worker executors are interrupted.
         */
        void stop() {
            running.set(false);
            if (adminWeb != null) {
                adminWeb.stop();
                adminWeb = null;
            }
            // Sessions are only marked closed here, not removed, since the process is ending.
            notifyPeersClosing();
            try {
                if (token != null && !token.isBlank()) {
                    // Any failure of this report is logged at debug level and shutdown continues.
                    postJson("/api/devices/offline", Map.of(), token);
                    log.info("Reported offline to server");
                }
            } catch (Exception e) {
                log.debug("offline report failed: {}", e.getMessage());
            }
            if (timerExecutor != null) {
                timerExecutor.shutdownNow();
            }
            shareFiles.shutdown();
            closeUdpQuietly();
            failAllPendingProbes("stopped");
            signalExecutor.shutdownNow();
            udpExecutor.shutdownNow();
        }

        /**
         * A fresh wrapper per call. It reads the live PeerSession fields, so key, address and
         * relay state are current at each access.
         */
        private SessionBridge bridge(PeerSession s) {
            return new SessionBridge(s, config.deviceId);
        }

        /**
         * Exposes the session fields ShareFileHandler needs, without handing it the mutable
         * PeerSession itself.
         */
        private static final class SessionBridge implements ShareFileHandler.SessionCryptoView {
            final PeerSession peer;
            private final String deviceId;

            SessionBridge(PeerSession peer, String deviceId) {
                this.peer = peer;
                this.deviceId = deviceId;
            }

            @Override
            public String sessionId() {
                return peer.sessionId;
            }

            @Override
            public String deviceId() {
                return deviceId;
            }

            @Override
            public SecretKey aesKey() {
                return peer.aesKey;
            }

            @Override
            public boolean fileTransferAllowed() {
                return peer.fileTransferAllowed;
            }

            @Override
            public boolean isRelay() {
                return peer.isRelay();
            }

            @Override
            public SocketAddress peerAddress() {
                return peer.peerAddress;
            }

            @Override
            public long peerUserId() {
                return peer.peerUserId;
            }
        }

        /**
         * Posts credentials without a bearer token; postJson throws unless the reply's code is 0,
         * so a rejected login leaves the previous token in place. On success it resets the probe
         * targets from the reply, main server first, then assist nodes.
         */
        private void login() throws Exception {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("username", config.username);
            body.put("password", config.password);
            body.put("deviceId", config.deviceId);
            body.put("deviceName", config.deviceName);
            body.put("platform", "headless");
            JsonNode data = postJson("/api/auth/login", body, null);
            this.token = data.get("token").asText();
            // A missing userId yields 0, which the share store receives as is.
            this.selfUserId = data.path("userId").asLong(0L);
            this.shareStore.setSelfUserId(selfUserId);
            // Targets are cleared on every login so a changed server list fully replaces the old
            // one.
            this.probeTargets.clear();
            this.mainUdpTarget = null;
            JsonNode mainUdp = data.get("mainUdp");
            if (mainUdp != null && !mainUdp.isNull()) {
                this.mainUdpTarget = new InetSocketAddress(mainUdp.path("host").asText("127.0.0.1"), mainUdp.path("udpPort").asInt(19000));
                probeTargets.add(mainUdpTarget);
            }
            // Without mainUdp, the first assist node ends up at index 0 and probeAndBuildProfile
            // treats it as the main server.
            JsonNode assist = data.get("assistNodes");
            if (assist != null && assist.isArray()) {
                for (JsonNode n : assist) {
                    probeTargets.add(new InetSocketAddress(n.get("host").asText(), n.get("udpPort").asInt()));
                }
            }
            log.info("Login ok userId={} probeTargets={}", data.get("userId").asLong(), probeTargets.size());
            // Runs after the token is set, because the friend endpoints need it.
            refreshFriendIndexQuiet();
        }

        /**
         * The field is cleared before closing, so udpLoop, which rereads the field each pass,
         * stops instead of picking up the dead socket. Closing also makes a blocked receive throw
         * SocketException.
         */
        private void closeUdpQuietly() {
            DatagramSocket old = udpSocket;
            udpSocket = null;
            if (old != null && !old.isClosed()) {
                try {
                    old.close();
                } catch (Exception ignored) {
                }
            }
        }

        /**
         * The old loop is given up to 800 ms to exit after its socket closes, so the following
         * ensureUdpLoop can claim udpLoopRunning and start a loop on the new socket.
         */
        private void rebindUdp() throws SocketException {
            closeUdpQuietly();
            waitUdpLoopStopped(800);
            // Binds the configured port again; with the default 0 the operating system picks a new
            // port, so lanPort usually changes after a rebind.
            udpSocket = new DatagramSocket(config.udpBindPort);
            this.lanPort = udpSocket.getLocalPort();
            // lanIp is detected afresh each time, so a rebind after a network change picks up the
            // new local address.
            this.lanIp = detectLanIp();
            log.info("UDP bound {}:{}", lanIp, lanPort);
        }

        /**
         * Polls every 20 ms instead of blocking. An interrupt ends the wait early and keeps the
         * interrupt flag set for the caller.
         */
        private void waitUdpLoopStopped(long timeoutMs) {
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (udpLoopRunning.get() && System.currentTimeMillis() < deadline) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        /**
         * Safe to call repeatedly, and probes, heartbeats and reconnects all do call it before
         * sending. The compare-and-set lets only one caller submit a loop, and nothing is started
         * once the client is stopping.
         */
        private void ensureUdpLoop() {
            if (!running.get()) {
                return;
            }
            if (!udpLoopRunning.compareAndSet(false, true)) {
                return;
            }
            // The finally block clears the flag however udpLoop ends, so a later call can start a
            // new loop.
            udpExecutor.submit(() -> {
                try {
                    udpLoop();
                } finally {
                    udpLoopRunning.set(false);
                }
            });
        }

        /**
         * Waiters in probeOnce get an ExecutionException and return null rather than waiting out
         * their full timeout.
         */
        private void failAllPendingProbes(String reason) {
            for (Map.Entry<String, CompletableFuture<Observed>> e : pendingProbes.entrySet()) {
                e.getValue().completeExceptionally(new IOException(reason));
            }
            pendingProbes.clear();
        }

        /**
         * The loop waits for a token, asks the server to hold the request for up to 25 seconds,
         * and passes each event in the returned array to handleSignalEvent. The server counts as
         * connected after any successful poll. On failure the link is marked down and the loop
         * pauses 1.5 seconds before trying again.
         */
        private void startHttpSignalPoll() {
            if (!signalPollRunning.compareAndSet(false, true)) {
                return;
            }
            signalExecutor.submit(() -> {
                log.info("HTTP signal poll started");
                try {
                    while (running.get()) {
                        if (token == null || token.isBlank()) {
                            sleepQuiet(1000);
                            continue;
                        }
                        try {
                            // The request timeout in getJsonLongPoll is 40 seconds, leaving margin
                            // over the 25-second server wait so an empty poll returns normally
                            // rather than timing out.
                            JsonNode data = getJsonLongPoll("/api/signal/poll?waitMs=25000");
                            if (!serverConnected.get()) {
                                serverConnected.set(true);
                                log.info("SERVER_CONNECTED via signal poll");
                            }
                            // A null or non-array data field is an empty poll; the loop simply
                            // asks again.
                            if (data == null || !data.isArray()) {
                                continue;
                            }
                            for (JsonNode ev : data) {
                                String event = ev.path("event").asText();
                                JsonNode payload = ev.get("data");
                                handleSignalEvent(event, payload);
                            }
                        } catch (Exception e) {
                            // Once stop has cleared running, the interrupt or closed-client error
                            // is expected, so the loop ends without marking the link down.
                            if (!running.get()) {
                                break;
                            }
                            markServerDisconnected("signal_poll: " + e.getMessage());
                            sleepQuiet(1500);
                        }
                    }
                } finally {
                    signalPollRunning.set(false);
                    log.info("HTTP signal poll stopped");
                }
            });
        }

        /**
         * Restores the interrupt flag instead of throwing; callers rely on their running checks to
         * leave their loops.
         */
        private void sleepQuiet(long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
        }

        /**
         * Routes one signal event by name. Null data becomes an empty object, so the path lookups
         * below return their defaults instead of throwing. A hole.offer whose mode is RELAY skips
         * punching and goes straight to startRelay; unknown events are logged at debug level only.
         */
        private void handleSignalEvent(String event, JsonNode data) {
            try {
                if (data == null || data.isNull()) {
                    data = JsonCodec.mapper().createObjectNode();
                }
                if ("hole.offer".equals(event)) {
                    log.info("Received hole.offer sessionId={} role={} mode={} wanPunch={} fallbackRelay={}",
                            data.path("sessionId").asText(),
                            data.path("role").asText(),
                            data.path("mode").asText("P2P"),
                            data.path("wanPunchAllowed").asBoolean(true),
                            data.path("fallbackRelay").asBoolean(false));
                    if ("RELAY".equalsIgnoreCase(data.path("mode").asText(""))) {
                        startRelay(data);
                    } else {
                        startPunch(data);
                    }
                } else if ("relay.start".equals(event)) {
                    log.info("Received relay.start sessionId={} role={} reason={}",
                            data.path("sessionId").asText(),
                            data.path("role").asText(),
                            data.path("reason").asText(""));
                    startRelay(data);
                } else if ("relay.message".equals(event)) {
                    handleRelayMessage(data);
                } else if ("relay.error".equals(event)) {
                    log.warn("RELAY_ERROR session={} message={}",
                            data.path("sessionId").asText(),
                            data.path("message").asText());
                } else if ("net.rebind".equals(event)) {
                    log.info("NET_REBIND reason={}", data.path("reason").asText(""));
                    scheduleIpRebind();
                } else {
                    log.debug("signal event {}", event);
                }
            } catch (Exception e) {
                log.warn("Bad signal event={}: {}", event, e.getMessage());
            }
        }

        /**
         * Only starts the long-poll task; there is no separate connection to open, so the
         * reconnect flag just adds a log line.
         */
        private void connectSignal(boolean reconnect) throws Exception {
            // HTTP long-poll delivers hole.offer / relay.start / net.rebind.
            startHttpSignalPoll();
            if (reconnect) {
                log.info("HTTP signal poll (re)started");
            }
        }

        /**
         * Does nothing while stopping or while a reconnect is in progress, so errors during login
         * do not flip the state. The compare-and-set logs the warning once per transition and
         * later failures at debug level.
         */
        private void markServerDisconnected(String reason) {
            if (!running.get() || reconnecting.get()) {
                return;
            }
            if (serverConnected.compareAndSet(true, false)) {
                log.warn("SERVER_DISCONNECTED reason={}", reason);
            } else {
                log.debug("server link still down: {}", reason);
            }
        }

        /**
         * Timer-driven form that honours the minimum gap between attempts.
         */
        private void tryReconnectServer() {
            tryReconnectServer(false);
        }

        /**
         * Skips when stopped, already connected or not configured, and when the last attempt was
         * under 3 seconds ago unless ignoreInterval is true. The reconnecting flag lets one
         * attempt run at a time; the order is login for the token, signal poll, UDP rebind and
         * receive loop, then probing.
         */
        private void tryReconnectServer(boolean ignoreInterval) {
            if (!running.get() || serverConnected.get() || !serverConfigReady()) {
                return;
            }
            long now = System.currentTimeMillis();
            if (!ignoreInterval && now - lastReconnectAttemptMs < SERVER_RECONNECT_MIN_INTERVAL_MS) {
                return;
            }
            if (!reconnecting.compareAndSet(false, true)) {
                return;
            }
            // The timestamp is taken only once this call owns the reconnect, so skipped calls do
            // not push the next attempt back.
            lastReconnectAttemptMs = now;
            try {
                log.info("SERVER_RECONNECT_TRY ...");
                // Control plane first; probe and profile report are best-effort.
                login();
                connectSignal(true);
                rebindUdp();
                ensureUdpLoop();
                // A probe failure does not fail the reconnect: the node stays connected for
                // signalling and relay, and nextProbeRetryMs is set 10 seconds ahead so
                // tryRefreshEndpointProfile tries again.
                try {
                    EndpointProfile profile = probeAndBuildProfileWithRetry(3);
                    reportProfile(profile);
                    nextProbeRetryMs = 0;
                    log.info("SERVER_RECONNECTED deviceId={} holeStatus={} wan={}:{} lan={}:{} signal=HTTP-poll",
                            config.deviceId,
                            profile.holeStatus,
                            profile.wanIp, profile.wanPort,
                            profile.lanIp, profile.lanPort);
                } catch (Exception probeEx) {
                    nextProbeRetryMs = System.currentTimeMillis() + 10_000L;
                    log.warn("SERVER_RECONNECTED (control-plane only), probe deferred: {}", probeEx.getMessage());
                }
                // Set only after the whole sequence, so the timers' connected checks do not start
                // profile refreshes mid-reconnect.
                serverConnected.set(true);
                log.info("SHARE_NODE ready roots={} (serve SHARE_LIST/FILE only; no outbound fetch)", shareStore.roots().size());
            } catch (Exception e) {
                // Any failure from login, signal start or binding leaves the link down; the next
                // timer tick retries after the minimum gap.
                serverConnected.set(false);
                log.warn("SERVER_RECONNECT_FAIL: {}", e.getMessage());
            } finally {
                reconnecting.set(false);
            }
        }

        /**
         * Rebinding goes to the timer thread. rebindUdp waits for the UDP loop to exit, which
         * could never happen if the rebind ran on the UDP thread that received DEVICE_HB_ACK, and
         * the signal thread stays free to poll.
         */
        private void scheduleIpRebind() {
            if (timerExecutor == null) {
                return;
            }
            timerExecutor.execute(this::rebindAfterIpChange);
        }

        /** Public IP changed: drop sessions, rebind UDP, re-probe and report the profile. */
        private void rebindAfterIpChange() {
            if (!running.get()) {
                return;
            }
            // Triggers arriving within 20 seconds of the previous rebind are dropped.
            long now = System.currentTimeMillis();
            if (now - lastIpRebindMs < 20_000L) {
                return;
            }
            lastIpRebindMs = now;
            log.info("PUBLIC_IP_CHANGED, dropping sessions and rebinding UDP");
            // Iterates a copy because closePeerSession removes entries. Every session is closed
            // because its hole or peer address belonged to the socket being replaced.
            for (PeerSession session : new ArrayList<>(sessions.values())) {
                closePeerSession(session, "public ip changed");
            }
            try {
                rebindUdp();
                ensureUdpLoop();
                // Two probe attempts here, against three on a full reconnect; a failure schedules
                // another try 10 seconds later.
                EndpointProfile profile = probeAndBuildProfileWithRetry(2);
                reportProfile(profile);
                nextProbeRetryMs = 0;
                log.info("PUBLIC_IP_REBIND_OK holeStatus={} wan={}:{} lan={}:{}",
                        profile.holeStatus, profile.wanIp, profile.wanPort, profile.lanIp, profile.lanPort);
            } catch (Exception e) {
                nextProbeRetryMs = System.currentTimeMillis() + 10_000L;
                log.warn("PUBLIC_IP_REBIND_FAIL: {}", e.getMessage());
            }
        }

        /** Re-probes and reports the endpoint profile once nextProbeRetryMs is due. */
        private void tryRefreshEndpointProfile() {
            // Runs only while connected and idle. nextProbeRetryMs of 0 means nothing is pending,
            // and a future value means not yet due.
            if (!running.get() || !serverConnected.get() || reconnecting.get()) {
                return;
            }
            long now = System.currentTimeMillis();
            if (nextProbeRetryMs <= 0 || now < nextProbeRetryMs) {
                return;
            }
            // The next retry is pushed 30 seconds ahead before trying, so a failure below is
            // retried in 30 seconds, while success clears it to 0.
            nextProbeRetryMs = now + 30_000L;
            // Deferring keeps the UDP socket and its mapping unchanged while a punched P2P path is
            // in use; the retry time set above brings the check back.
            if (hasActiveP2pSessions()) {
                log.info("PROFILE_REFRESH_DEFER active P2P session(s), keeping UDP {}:{}", lanIp, lanPort);
                return;
            }
            try {
                String newLan = detectLanIp();
                // The socket is rebound only when the local address has changed; otherwise probing
                // reuses the current socket.
                if (newLan != null && !newLan.equals(lanIp)) {
                    log.info("LAN IP changed {} -> {}, rebinding UDP", lanIp, newLan);
                    rebindUdp();
                    ensureUdpLoop();
                }
                EndpointProfile profile = probeAndBuildProfileWithRetry(2);
                reportProfile(profile);
                nextProbeRetryMs = 0;
                log.info("PROFILE_REFRESH_OK holeStatus={} wan={}:{} lan={}:{}",
                        profile.holeStatus, profile.wanIp, profile.wanPort, profile.lanIp, profile.lanPort);
            } catch (Exception e) {
                log.warn("PROFILE_REFRESH_FAIL: {}", e.getMessage());
            }
        }

        /**
         * A session counts as active only when it is open, keyed, not relayed, punched and has a
         * peer address, which are the sessions a rebind would break.
         */
        private boolean hasActiveP2pSessions() {
            for (PeerSession session : sessions.values()) {
                if (!session.closed && session.cryptoReady && !session.isRelay()
                        && session.holeOk && session.peerAddress != null) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Tries up to attempts times with growing pauses: with 3 attempts it sleeps 300 ms after
         * the first failure and 600 ms after the second, and does not sleep after the last. An
         * interrupt stops the retries and the last failure is rethrown.
         */
        private EndpointProfile probeAndBuildProfileWithRetry(int attempts) throws Exception {
            Exception last = null;
            for (int i = 1; i <= attempts; i++) {
                try {
                    return probeAndBuildProfile();
                } catch (Exception e) {
                    last = e;
                    log.warn("Probe attempt {}/{} failed: {}", i, attempts, e.getMessage());
                    if (i < attempts) {
                        try {
                            Thread.sleep(300L * i);
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
            }
            throw last != null ? last : new IllegalStateException("all probes failed");
        }

        /**
         * Probes every target in turn, each waiting up to 2.5 seconds, then classifies the NAT
         * from the replies. PORT_FIXED needs the main and an assist server to agree on ip and
         * port, UNHOLEABLE means two or more servers saw different ips, and everything else is
         * PORT_VARIABLE. With no reply at all, a LAN-only PROBE_OFFLINE profile is returned if a
         * socket is bound.
         */
        private EndpointProfile probeAndBuildProfile() throws Exception {
            // With no targets from login, it falls back to a local default and fetches assist
            // nodes from the server.
            if (probeTargets.isEmpty()) {
                probeTargets.add(new InetSocketAddress("127.0.0.1", 19000));
                JsonNode assistNodes = getJson("/api/assist-nodes");
                if (assistNodes != null && assistNodes.isArray()) {
                    for (JsonNode n : assistNodes) {
                        probeTargets.add(new InetSocketAddress(n.get("host").asText(), n.get("udpPort").asInt()));
                    }
                }
            }
            ensureUdpLoop();
            List<Observed> observed = new ArrayList<>();
            int index = 0;
            for (InetSocketAddress target : probeTargets) {
                Observed raw = probeOnce(target);
                // Position decides the role: the first target is the main server and every later
                // one is an assist node.
                boolean assist = index > 0;
                index++;
                if (raw != null) {
                    observed.add(new Observed(raw.ip, raw.port, assist));
                    log.info("Probe {} {} => {}:{}", assist ? "assist" : "main", target, raw.ip, raw.port);
                } else {
                    log.warn("Probe timeout {} {}", assist ? "assist" : "main", target);
                }
            }
            // LAN peers can still punch without WAN data, so a bound socket still yields a
            // reportable profile with null WAN fields.
            if (observed.isEmpty()) {
                if (lanIp != null && !lanIp.isBlank() && lanPort > 0) {
                    EndpointProfile profile = new EndpointProfile();
                    profile.lanIp = lanIp;
                    profile.lanPort = lanPort;
                    profile.holeStatus = "PROBE_OFFLINE";
                    log.warn("WAN probe unreachable; LAN-only profile {}:{} (P2P on LAN still OK)", lanIp, lanPort);
                    return profile;
                }
                throw new IllegalStateException("all probes failed");
            }
            EndpointProfile profile = new EndpointProfile();
            profile.lanIp = lanIp;
            profile.lanPort = lanPort;
            // Both flags count distinct values across all replies, so with a single reply both are
            // true.
            boolean sameIp = observed.stream().map(o -> o.ip).distinct().count() == 1;
            boolean samePort = observed.stream().map(o -> o.port).distinct().count() == 1;
            boolean sawMain = observed.stream().anyMatch(o -> !o.assist);
            boolean sawAssist = observed.stream().anyMatch(o -> o.assist);
            // PORT_FIXED requires BOTH main-udp and assist-udp to report the same ip:port.
            // A single responding server is not trusted as a fixed mapping.
            if (sawMain && sawAssist && sameIp && samePort) {
                profile.holeStatus = "PORT_FIXED";
                profile.wanIp = observed.get(0).ip;
                profile.wanPort = observed.get(0).port;
                log.info("Probe both servers agree {}:{} → PORT_FIXED", profile.wanIp, profile.wanPort);
            } else if (observed.size() >= 2 && !sameIp) {
                profile.holeStatus = "UNHOLEABLE";
                log.info("Probe servers disagree on IP → UNHOLEABLE (relay)");
            } else {
                // 1) Only one probe responded (assist down, or main without assist cross-check).
                // 2) Both responded but port differs (symmetric NAT).
                profile.holeStatus = "PORT_VARIABLE";
                // With one reply, or two replies on the same ip, the first reply gives the WAN
                // address. When the ports differ, the range is widened by 20 on each side: replies
                // on 40000 and 40010 give 39980 to 40030, clamped to 1 to 65535.
                if (sameIp) {
                    profile.wanIp = observed.get(0).ip;
                    int min = observed.stream().mapToInt(o -> o.port).min().orElse(lanPort);
                    int max = observed.stream().mapToInt(o -> o.port).max().orElse(lanPort);
                    profile.wanPort = observed.get(0).port;
                    if (min != max) {
                        profile.wanPortMin = Math.max(1, min - 20);
                        profile.wanPortMax = Math.min(65535, max + 20);
                    }
                }
                log.info("Probe missing a server or port changed (main={} assist={}) → PORT_VARIABLE (relay)", sawMain, sawAssist);
            }
            return profile;
        }

        /**
         * The nonce is registered before sending so even an immediate reply finds its future. A
         * timeout or a future failed by failAllPendingProbes returns null, which the caller counts
         * as no reply, and the finally removes the nonce so a late reply is dropped.
         */
        private Observed probeOnce(InetSocketAddress target) throws Exception {
            if (udpSocket == null || udpSocket.isClosed()) {
                throw new IllegalStateException("udp socket not bound");
            }
            ensureUdpLoop();
            // A random UUID without dashes gives a 32-character hex nonce, unique per probe.
            String nonce = UUID.randomUUID().toString().replace("-", "");
            CompletableFuture<Observed> future = new CompletableFuture<>();
            pendingProbes.put(nonce, future);
            try {
                byte[] req = JsonCodec.toBytes(ProbeMessage.request(nonce, config.deviceId));
                udpSocket.send(new DatagramPacket(req, req.length, target));
                return future.get(2500, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                return null;
            } catch (ExecutionException e) {
                log.debug("Probe wait failed {}: {}", target, e.getMessage());
                return null;
            } finally {
                pendingProbes.remove(nonce);
            }
        }

        /**
         * Returns true when the packet was a probe-server message and has been handled, so udpLoop
         * skips its other parsers. Packets of other types, or that fail to parse, such as binary
         * file frames, return false and go on to the next handler.
         */
        private boolean deliverProbeResponse(byte[] data, int offset, int length) {
            try {
                ProbeMessage resp = JsonCodec.fromBytes(data, offset, length, ProbeMessage.class);
                if (resp == null || resp.getType() == null) {
                    return false;
                }
                // A heartbeat ack asking for reconnect triggers the throttled IP rebind.
                if ("DEVICE_HB_ACK".equals(resp.getType())) {
                    if (Boolean.TRUE.equals(resp.getReconnect())) {
                        scheduleIpRebind();
                    }
                    return true;
                }
                if (!"PROBE_RESP".equals(resp.getType())) {
                    return false;
                }
                String nonce = resp.getNonce();
                // A reply without a nonce is still a probe-server packet, so it is consumed even
                // though nothing can be matched.
                if (nonce == null || nonce.isBlank()) {
                    return true;
                }
                // remove, not get, so a duplicate reply for the same nonce finds nothing.
                CompletableFuture<Observed> fut = pendingProbes.remove(nonce);
                if (fut != null) {
                    // A missing observed port becomes 0.
                    fut.complete(new Observed(resp.getObservedIp(), resp.getObservedPort() == null ? 0 : resp.getObservedPort()));
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        /** Sends the UDP DEVICE_HB to the main UDP server. */
        private void sendUdpDeviceHeartbeat() {
            // Sends to mainUdpTarget, or else the first probe target. It stays silent until logged
            // in and bound, and errors are only logged because it runs every 10 seconds.
            InetSocketAddress target = mainUdpTarget;
            if (target == null && !probeTargets.isEmpty()) {
                target = probeTargets.get(0);
            }
            if (target == null || token == null || token.isBlank()
                    || udpSocket == null || udpSocket.isClosed()) {
                return;
            }
            try {
                ensureUdpLoop();
                byte[] out = JsonCodec.toBytes(ProbeMessage.deviceHeartbeat(token, config.deviceId));
                udpSocket.send(new DatagramPacket(out, out.length, target));
            } catch (Exception e) {
                log.debug("send DEVICE_HB failed: {}", e.getMessage());
            }
        }

        /**
         * Sends every field, so the WAN fields that a LAN-only or UNHOLEABLE profile leaves unset
         * are sent as null.
         */
        private void reportProfile(EndpointProfile profile) throws Exception {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("holeStatus", profile.holeStatus);
            body.put("lanIp", profile.lanIp);
            body.put("lanPort", profile.lanPort);
            body.put("wanIp", profile.wanIp);
            body.put("wanPort", profile.wanPort);
            body.put("wanPortMin", profile.wanPortMin);
            body.put("wanPortMax", profile.wanPortMax);
            postJson("/api/devices/endpoint-profile", body, token);
        }

        /**
         * All periodic tasks share one thread, so they never overlap each other, but a slow one
         * such as a reconnect with probe retries delays the rest, including the 200 ms reliable
         * tick and pending punch sends.
         */
        private void scheduleTimers() {
            timerExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "timers");
                t.setDaemon(true);
                return t;
            });
            // Every 10s: watch for LAN IP changes and send the UDP device heartbeat.
            timerExecutor.scheduleAtFixedRate(() -> {
                // While disconnected this task only tries to reconnect; the LAN check and
                // heartbeat need a live link.
                if (!running.get()) {
                    return;
                }
                if (!serverConnected.get()) {
                    tryReconnectServer();
                    return;
                }
                try {
                    String nowLan = detectLanIp();
                    // A LAN change is not acted on here: setting nextProbeRetryMs to now makes the
                    // next 5-second watchdog run tryRefreshEndpointProfile, which rebinds and
                    // re-probes.
                    if (nowLan != null && lanIp != null && !nowLan.equals(lanIp)) {
                        if (hasActiveP2pSessions()) {
                            log.warn("LAN change {} -> {} deferred (active P2P)", lanIp, nowLan);
                        } else {
                            log.info("Detected LAN change {} -> {}, schedule UDP rebind + probe", lanIp, nowLan);
                            nextProbeRetryMs = System.currentTimeMillis();
                        }
                    }
                    sendUdpDeviceHeartbeat();
                } catch (Exception e) {
                    log.debug("udp DEVICE_HB failed: {}", e.getMessage());
                }
            }, 10, 10, TimeUnit.SECONDS);
            // Second watchdog, every 5 seconds: it reconnects when down and otherwise restarts a
            // stopped long poll and runs any due profile refresh.
            timerExecutor.scheduleAtFixedRate(() -> {
                if (!running.get()) {
                    return;
                }
                if (!serverConnected.get()) {
                    tryReconnectServer();
                } else {
                    // Ensure long-poll loop keeps running and recovers after errors.
                    startHttpSignalPoll();
                    tryRefreshEndpointProfile();
                }
            }, SERVER_WATCH_INTERVAL_MS, SERVER_WATCH_INTERVAL_MS, TimeUnit.MILLISECONDS);
            // Session heartbeat and peer-timeout watchdog.
            timerExecutor.scheduleAtFixedRate(this::p2pHeartbeatAndWatchdog, P2P_HEARTBEAT_INTERVAL_MS, P2P_HEARTBEAT_INTERVAL_MS, TimeUnit.MILLISECONDS);
            // Drives ReliableTransport retransmits every 200 ms; friend-tag data is refreshed
            // every 60 seconds.
            timerExecutor.scheduleAtFixedRate(this::reliableTransportTick, 200, 200, TimeUnit.MILLISECONDS);
            timerExecutor.scheduleAtFixedRate(this::refreshFriendIndexQuiet, 60, 60, TimeUnit.SECONDS);
        }

        /**
         * Reads reliable into a local because closePeerSession can set the field to null at any
         * moment.
         */
        private void reliableTransportTick() {
            for (PeerSession session : sessions.values()) {
                ReliableTransport r = session.reliable;
                if (r != null && r.enabled()) {
                    r.tick();
                }
            }
        }

        /**
         * Runs every 10 seconds over keyed sessions. Relayed sessions are included, since their
         * heartbeat goes through the server, while P2P sessions without an address are skipped. A
         * session whose last sign of life is more than 30 seconds old is closed instead of pinged.
         */
        private void p2pHeartbeatAndWatchdog() {
            long now = System.currentTimeMillis();
            for (PeerSession session : sessions.values()) {
                if (session.closed || !session.cryptoReady) {
                    continue;
                }
                if (!session.isRelay() && session.peerAddress == null) {
                    continue;
                }
                if (now - session.lastPeerAliveAtMs > P2P_PEER_TIMEOUT_MS) {
                    closePeerSession(session, "timeout");
                    continue;
                }
                try {
                    sendEncrypted(session, "HEARTBEAT", "ping");
                } catch (Exception e) {
                    log.debug("session heartbeat send failed session={}: {}", session.sessionId, e.getMessage());
                }
            }
        }

        /** Application-level CLOSE over existing P2P/Relay data path. */
        private void notifyPeersClosing() {
            // Best effort during shutdown: each keyed session gets an encrypted CLOSE over its own
            // path and is marked closed but left in the map.
            for (PeerSession session : sessions.values()) {
                if (session.closed || !session.cryptoReady) {
                    continue;
                }
                try {
                    sendEncrypted(session, "CLOSE", "bye");
                    log.info("CLOSE sent session={} peerDevice={} mode={}", session.sessionId, session.peerDeviceId, session.mode);
                } catch (Exception e) {
                    log.debug("CLOSE send failed session={}: {}", session.sessionId, e.getMessage());
                }
                session.closed = true;
            }
        }

        /**
         * Any authenticated traffic counts as life; the sender's address may also upgrade the
         * stored peer address to a LAN one.
         */
        private void touchPeerAlive(PeerSession session, SocketAddress from) {
            if (from != null) {
                preferPeerAddress(session, from);
            }
            session.lastPeerAliveAtMs = System.currentTimeMillis();
        }

        /**
         * Synchronized and idempotent through the closed flag. The flag is set first so concurrent
         * handlers and timers skip the session; the file handler is told next, then the reliable
         * transport is reset and dropped. remove(key, value) leaves alone any newer session stored
         * under the same id.
         */
        private synchronized void closePeerSession(PeerSession session, String reason) {
            if (session.closed) {
                return;
            }
            session.closed = true;
            shareFiles.onSessionClosed(session.sessionId);
            if (session.reliable != null) {
                session.reliable.reset();
                session.reliable = null;
            }
            sessions.remove(session.sessionId, session);
            log.info("PEER_DISCONNECT session={} peerDevice={} peerAddress={} reason={}",
                    session.sessionId, session.peerDeviceId, session.peerAddress, reason);
        }

        /**
         * Parses a raw envelope with event and data fields and hands it to the same dispatcher the
         * long poll uses; parse errors are logged, not thrown.
         */
        private void handleSignal(String raw) {
            try {
                JsonNode root = JsonCodec.mapper().readTree(raw);
                handleSignalEvent(root.path("event").asText(),
                        root.get("data"));
            } catch (Exception e) {
                log.warn("Bad signal: {}", e.getMessage());
            }
        }

        /**
         * Switches a session to server relay and starts the key exchange over it. It is
         * synchronized and skips sessions that are already keyed or already mid-handshake in relay
         * mode. Setting holeOk stops pending punches, timers and failHoleIfNeeded from acting on
         * the session, and clearing holeFailed lets relay follow a failed punch.
         */
        private synchronized void startRelay(JsonNode offer) {
            String sessionId = offer.path("sessionId").asText();
            JsonNode peer = offer.path("peer");
            JsonNode self = offer.path("self");
            // A relay signal without a peer deviceId reuses the one stored on an existing session.
            String peerIdRaw = peer.path("deviceId").asText(null);
            if (peerIdRaw == null || peerIdRaw.isBlank()) {
                PeerSession existing = sessions.get(sessionId);
                peerIdRaw = existing != null ? existing.peerDeviceId : "";
            }
            // A separate final copy is needed because the computeIfAbsent lambda can only capture
            // effectively final variables.
            String peerDeviceId = peerIdRaw == null ? "" : peerIdRaw;
            PeerSession session = sessions.computeIfAbsent(sessionId, id -> new PeerSession(id, peerDeviceId));
            if (session.cryptoReady) {
                log.info("Skip relay.start, already crypto-ready sessionId={} mode={}", sessionId, session.mode);
                return;
            }
            // Ignore duplicate relay.start once handshake is in progress.
            if (session.isRelay() && (session.keySent || session.localKeyPair != null)) {
                log.info("Skip duplicate relay.start session={} keySent={} (handshake in progress)", sessionId, session.keySent);
                return;
            }
            // Keep original offer unless server sends a FULL payload (has holeStatus).
            if (session.offerNode == null
                    || !self.path("holeStatus").asText("").isBlank()
                    || !peer.path("holeStatus").asText("").isBlank()) {
                // A short relay signal keeps the earlier, fuller offer, which is later read for
                // hole statuses in the log.
                session.offerNode = offer;
            }
            session.mode = "RELAY";
            // The peer user id is updated only when the signal carries a positive one.
            long relayPeerUser = peer.path("userId").asLong(0L);
            if (relayPeerUser > 0) {
                session.peerUserId = relayPeerUser;
            }
            session.fileTransferAllowed = true;
            session.wanPunchAllowed = false;
            session.fallbackRelay = false;
            session.relayRequested = true;
            session.holeFailed = false; // relay can still work after p2p timeout
            String offerReason = offer.path("reason").asText("");
            // A fresh reason replaces the stored one, but RELAY_ALREADY does not override an
            // earlier reason. With no reason at all and none stored, LAN_FAIL_PORT_NOT_FIXED is
            // used.
            if (!offerReason.isBlank() && !"RELAY_ALREADY".equalsIgnoreCase(offerReason)) {
                session.relayReason = offerReason;
            } else if (session.relayReason == null || session.relayReason.isBlank()) {
                session.relayReason = offerReason.isBlank() ? "LAN_FAIL_PORT_NOT_FIXED" : offerReason;
            }
            session.punchPath = "RELAY";
            session.holeOk = true;
            // The relay handshake gets a full peer timeout before the watchdog may close the
            // session.
            session.lastPeerAliveAtMs = System.currentTimeMillis();
            String selfStatus = self.path("holeStatus").asText("");
            String peerStatus = peer.path("holeStatus").asText("");
            // Statuses missing from this signal are taken from the stored offer; they are only
            // used for logging.
            if (session.offerNode != null) {
                if (selfStatus.isBlank()) {
                    selfStatus = session.offerNode.path("self").path("holeStatus").asText("");
                }
                if (peerStatus.isBlank()) {
                    peerStatus = session.offerNode.path("peer").path("holeStatus").asText("");
                }
            }
            // The banner is printed once per session even if relay signals repeat.
            if (!session.relayTipShown) {
                session.relayTipShown = true;
                log.warn("============================================================");
                log.warn("无法进行打洞，通过服务器中转（可传输文件、图片和视频）");
                log.warn("RELAY_MODE session={} reason={} selfStatus={} peerStatus={} peerDevice={}",
                        sessionId, session.relayReason, selfStatus, peerStatus, session.peerDeviceId);
                log.warn("============================================================");
            }
            startKeyExchange(session);
        }

        /**
         * Asks the server to relay this session, at most once, since relayRequested is set before
         * the HTTP call. On success nothing else changes here; the switch happens when a relay
         * signal reaches startRelay. On failure fallbackRelay is cleared, so failHoleIfNeeded
         * marks the hole as failed instead of asking again.
         */
        private void requestRelayFallback(PeerSession session) {
            if (session.relayRequested || session.isRelay() || session.cryptoReady) {
                return;
            }
            session.relayRequested = true;
            session.relayReason = session.relayReason == null || session.relayReason.isBlank()
                    ? "LAN_FAIL_PORT_NOT_FIXED"
                    : session.relayReason;
            log.warn("LAN punch failed session={} → request server relay (no WAN scan), reason={}",
                    session.sessionId, session.relayReason);
            try {
                postJson("/api/hole/relay-fallback", Map.of("sessionId", session.sessionId), token);
            } catch (Exception e) {
                log.warn("relay.request failed session={}: {}", session.sessionId, e.getMessage());
                session.fallbackRelay = false;
                failHoleIfNeeded(session);
            }
        }

        /**
         * Turns a relay.message signal into a HolePunchMessage so the UDP handlers can be reused.
         * A session is created if the message arrives before relay.start, and the mode is forced
         * to RELAY. The from address is null, so handlers leave the peer address untouched.
         */
        private void handleRelayMessage(JsonNode data) {
            try {
                String sessionId = data.path("sessionId").asText();
                String type = data.path("type").asText();
                String fromDeviceId = data.path("fromDeviceId").asText();
                PeerSession session = sessions.computeIfAbsent(sessionId, id -> new PeerSession(id, fromDeviceId));
                session.mode = "RELAY";
                session.fileTransferAllowed = true;
                // Each relayed message refreshes liveness, which is what keeps relayed sessions
                // alive for the watchdog.
                session.lastPeerAliveAtMs = System.currentTimeMillis();
                HolePunchMessage msg = new HolePunchMessage();
                msg.setType(type);
                msg.setSessionId(sessionId);
                msg.setDeviceId(fromDeviceId);
                // Relayed messages count as plaintext unless the data explicitly sets enc.
                msg.setEnc(data.path("enc").asBoolean(false));
                msg.setPayload(data.path("payload").asText(""));
                if ("KEY_EXCHANGE".equals(type)) {
                    handleKeyExchange(session, msg, null);
                } else if ("KEY_CONFIRM".equals(type)) {
                    handleKeyConfirm(session, msg, null);
                } else if ("HEARTBEAT".equals(type)) {
                    log.debug("RELAY HEARTBEAT session={} from={}", sessionId, fromDeviceId);
                } else if ("CLOSE".equals(type)) {
                    log.info("RELAY CLOSE received session={} from={}", sessionId, fromDeviceId);
                    closePeerSession(session, "peer_close");
                } else if ("CHAT".equals(type)) {
                    String plain = decryptPayloadIfNeeded(session, msg);
                    log.info("RELAY CHAT session={} from={} text={}", sessionId, fromDeviceId, plain);
                } else if ("SHARE_LIST_REQ".equals(type) || "SHARE_LIST_RESP".equals(type)
                        || "FILE_META".equals(type) || "FILE_CHUNK".equals(type) || "ACK".equals(type)) {
                    // Share and file messages take the same path as on UDP, including the
                    // fileTransferAllowed checks in dispatchAppMessage.
                    dispatchAppMessage(session, msg, null);
                } else if ("NSF1".equals(type)) {
                    // NSF1 carries a base64 binary file-plane frame; this is how binary frames
                    // travel when there is no UDP path.
                    dispatchAppMessage(session, msg, null);
                } else {
                    log.debug("RELAY message type={} session={}", type, sessionId);
                }
            } catch (Exception e) {
                log.warn("handleRelayMessage failed: {}", e.getMessage());
            }
        }

        /**
         * Posts one message to the server's forward endpoint. Failures are rethrown unchecked, so
         * callers that catch only IOException will not see them; the heartbeat and key-exchange
         * callers catch Exception.
         */
        private void sendRelayForward(PeerSession session, String type, String payload, boolean enc) {
            try {
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("sessionId", session.sessionId);
                data.put("type", type);
                data.put("payload", payload == null ? "" : payload);
                data.put("enc", enc);
                postJson("/api/relay/forward", data, token);
            } catch (Exception e) {
                throw new IllegalStateException("relay.forward send failed: " + e.getMessage(), e);
            }
        }

        /**
         * Sets up a punch attempt from a hole.offer. The LAN address gets 13 spaced punches; if
         * both ends are PORT_FIXED and a WAN address is known, 61 fixed-port WAN punches start at
         * the same time and the hole is judged after 15 seconds. Otherwise the LAN result is
         * judged after 3 seconds and relay is requested if allowed. A missing peer object makes
         * this throw, and handleSignalEvent logs it.
         */
        private void startPunch(JsonNode offer) {
            String sessionId = offer.path("sessionId").asText();
            String role = offer.path("role").asText("");
            JsonNode self = offer.path("self");
            JsonNode peer = offer.get("peer");
            String peerDeviceId = peer.path("deviceId").asText();

            PeerSession session = sessions.computeIfAbsent(sessionId, id -> new PeerSession(id, peerDeviceId));
            // A repeated offer for a session that already punched, keyed or switched to relay is
            // ignored.
            if (session.holeOk || session.cryptoReady || session.isRelay()) {
                log.info("Skip punch, session already finished sessionId={} holeOk={} relay={} crypto={}",
                        sessionId, session.holeOk, session.isRelay(), session.cryptoReady);
                return;
            }

            String selfStatus = self.path("holeStatus").asText("");
            String peerStatus = peer.path("holeStatus").asText("");
            // Only PORT_FIXED on both sides allows WAN punching; any other status pair, including
            // missing statuses, forces LAN then relay.
            boolean bothFixed = "PORT_FIXED".equalsIgnoreCase(selfStatus)
                    && "PORT_FIXED".equalsIgnoreCase(peerStatus);
            // The offer's mode and flags only matter when both ends are fixed; the block below
            // overrides them otherwise.
            String mode = offer.path("mode").asText(bothFixed ? "P2P" : "LAN_THEN_RELAY");
            boolean wanPunchAllowed = offer.path("wanPunchAllowed").asBoolean(bothFixed);
            boolean fallbackRelay = offer.path("fallbackRelay").asBoolean(!bothFixed);
            // Never scan WAN before LAN: not PORT_FIXED on both ends → relay only after LAN fail.
            if (!bothFixed) {
                // For example statuses PORT_FIXED and PORT_VARIABLE end up with mode
                // LAN_THEN_RELAY, no WAN punching, and relay after a LAN failure, whatever the
                // offer said.
                mode = "LAN_THEN_RELAY";
                wanPunchAllowed = false;
                fallbackRelay = true;
            }

            String peerLanIp = peer.path("lanIp").asText(null);
            int peerLanPort = peer.path("lanPort").asInt(0);
            String peerWanIp = peer.path("wanIp").asText(null);
            int peerWanPort = peer.path("wanPort").asInt(0);
            // Resets the punch and scan state, because the session may be left over from an
            // earlier attempt or created by an early incoming PUNCH.
            session.offerNode = offer;
            session.peerUserId = peer.path("userId").asLong(0L);
            session.mode = mode;
            session.fileTransferAllowed = offer.path("fileTransferAllowed").asBoolean(true);
            session.wanPunchAllowed = wanPunchAllowed;
            session.fallbackRelay = fallbackRelay;
            session.relayReason = offer.path("reason").asText(bothFixed ? "BOTH_PORT_FIXED" : "PORT_NOT_FIXED");
            session.punchStartedAtMs = System.currentTimeMillis();
            session.holeFailed = false;
            session.relayRequested = false;
            session.wanStarted = false;
            session.scanRunning = false;
            session.scanSeq = 0;
            session.scanTotal = 0;
            session.scanPorts = null;

            log.info("HOLE_PUNCH start session={} role={} mode={} peerDevice={} selfStatus={} peerStatus={} lanTarget={}:{} wanTarget={}:{} wanPunchAllowed={} fallbackRelay={}",
                    sessionId, role, mode, peerDeviceId, selfStatus, peerStatus, peerLanIp, peerLanPort, peerWanIp, peerWanPort, wanPunchAllowed, fallbackRelay);
            // LAN: immediate send + spaced packets (max ~HOLE_LAN_MS) at HOLE_PUNCH_INTERVAL_MS
            log.info("HOLE_PUNCH phase=LAN begin session={} target={}:{} retries={} intervalMs={} phaseMs={}",
                    sessionId, peerLanIp, peerLanPort, HOLE_LAN_RETRY, HOLE_PUNCH_INTERVAL_MS, HOLE_LAN_MS);
            // WAN punching needs permission plus a non-blank ip and a positive port.
            final boolean wanTargetOk = wanPunchAllowed && peerWanIp != null && !peerWanIp.isBlank() && peerWanPort > 0;
            if (peerLanIp != null && !peerLanIp.isBlank() && peerLanPort > 0) {
                // Sends 13 punches to the peer's LAN address at 250 ms spacing; each send rechecks
                // the session, so it stops once the hole opens.
                scheduleSpacedPunches(session, peerLanIp, peerLanPort, "LAN", HOLE_LAN_RETRY, HOLE_PUNCH_INTERVAL_MS, null);
            } else {
                log.warn("HOLE_PUNCH phase=LAN skip session={} reason=missing_lan_address", sessionId);
            }
            if (timerExecutor != null) {
                if (wanTargetOk) {
                    // The WAN phase is started right away, alongside the LAN sends, with a single
                    // fixed port and no scan.
                    startWanPhaseIfNeeded(session, peerWanIp, peerWanPort, peerWanPort, peerWanPort, false, peerDeviceId);
                    // After the 15-second WAN window the hole is judged; failHoleIfNeeded does
                    // nothing if it has already succeeded.
                    timerExecutor.schedule(
                            () -> failHoleIfNeeded(session), HOLE_WAN_MS, TimeUnit.MILLISECONDS);
                    log.info("HOLE_PUNCH schedule session={} mode=P2P lanMs={} wanMs={} intervalMs={}",
                            sessionId, HOLE_LAN_MS, HOLE_WAN_MS, HOLE_PUNCH_INTERVAL_MS);
                } else {
                    // After the 3-second LAN window, onLanPhaseDoneWithoutWan decides between
                    // success, relay and failure.
                    timerExecutor.schedule(
                            () -> onLanPhaseDoneWithoutWan(session), HOLE_LAN_MS, TimeUnit.MILLISECONDS);
                    log.info("HOLE_PUNCH schedule session={} mode=LAN_THEN_RELAY lanMs={} (no WAN; relay after LAN window if needed)",
                            sessionId, HOLE_LAN_MS);
                }
            } else {
                // Without a timer nothing can be delayed, so the relay-or-fail decision is made
                // immediately.
                if (wanTargetOk) {
                    startWanPhaseIfNeeded(session, peerWanIp, peerWanPort, peerWanPort, peerWanPort, false, peerDeviceId);
                } else {
                    onLanPhaseDoneWithoutWan(session);
                }
            }
        }

        /** LAN phase ended without a WAN phase: request relay if allowed, otherwise fail the hole. */
        private void onLanPhaseDoneWithoutWan(PeerSession session) {
            // Does nothing once the session has closed, punched, keyed or switched to relay; a
            // successful LAN punch is only logged.
            if (!running.get() || session.closed || session.holeOk || session.cryptoReady || session.isRelay()) {
                if (session.holeOk && !session.isRelay()) {
                    log.info("HOLE_PUNCH phase=LAN success session={} path={} peerAddress={}, skip relay",
                            session.sessionId, session.punchPath, session.peerAddress);
                }
                return;
            }
            if (session.fallbackRelay) {
                requestRelayFallback(session);
            } else {
                failHoleIfNeeded(session);
            }
        }

        /**
         * Schedules times sends of PUNCH at i × intervalMs, so 13 sends at 250 ms go out at 0,
         * 250, up to 3000 ms. Each scheduled send rechecks the session and quietly skips once the
         * hole is open, failed or keyed. onLastScheduled fires at the time of the last send.
         * Without a timer all sends go out at once.
         */
        private void scheduleSpacedPunches(PeerSession session, String ip, int port, String phase,
                                           int times, long intervalMs, Runnable onLastScheduled) {
            if (timerExecutor == null) {
                for (int i = 0; i < times; i++) {
                    sendPunch(session.sessionId, ip, port, phase);
                }
                if (onLastScheduled != null) {
                    onLastScheduled.run();
                }
                return;
            }
            log.info("HOLE_PUNCH spaced-send phase={} session={} target={}:{} times={} intervalMs={}",
                    phase, session.sessionId, ip, port, times, intervalMs);
            for (int i = 0; i < times; i++) {
                int attempt = i + 1;
                timerExecutor.schedule(() -> {
                    if (!running.get() || session.closed || session.holeOk || session.holeFailed
                            || session.cryptoReady) {
                        return;
                    }
                    sendPunch(session.sessionId, ip, port, phase);
                    log.info("HOLE_PUNCH send phase={} attempt={}/{} target={}:{} session={}",
                            phase, attempt, times, ip, port, session.sessionId);
                }, i * intervalMs, TimeUnit.MILLISECONDS);
            }
            if (onLastScheduled != null) {
                timerExecutor.schedule(onLastScheduled, Math.max(0, times - 1) * intervalMs,
                        TimeUnit.MILLISECONDS);
            }
        }

        /**
         * Starts a self-paced scan of every port, the priority range first, three sends per port.
         * With no priority range that is 64510 ports and 193530 sends at 60 ms each, logged as
         * about 3h13m31s. The first send happens immediately in pumpPortScan.
         */
        private void startFullPortScan(PeerSession session, String ip, int priorityMin, int priorityMax,
                                       String peerDeviceId) {
            int[] ports = buildScanPortOrder(priorityMin, priorityMax);
            session.scanPorts = ports;
            session.scanSeq = 0;
            session.scanTotal = ports.length * SCAN_PER_PORT_TRIES;
            session.scanStartedAtMs = System.currentTimeMillis();
            session.scanRunning = true;
            long etaMs = session.scanTotal * SCAN_SEND_INTERVAL_MS;
            log.info("PORT_SCAN FULL begin session={} target={} peerDevice={} priorityRange={}-{} fullRange={}-{} ports={} triesPerPort={} intervalMs={} totalSends={} etaApprox={}",
                    session.sessionId, ip, peerDeviceId,
                    priorityMin, priorityMax,
                    SCAN_PORT_MIN, SCAN_PORT_MAX,
                    ports.length, SCAN_PER_PORT_TRIES, SCAN_SEND_INTERVAL_MS,
                    session.scanTotal, formatDuration(etaMs));
            log.info("PORT_SCAN FULL notice session={} 公网端口扫描耗时较长（约 {}），将先扫探测范围再扫 {}-{}；任一端口收到对端回应即 HOLE_OK 并停止扫描",
                    session.sessionId, formatDuration(etaMs), SCAN_PORT_MIN, SCAN_PORT_MAX);
            pumpPortScan(session, ip);
        }

        /**
         * Sends one scan punch and reschedules itself 60 ms later, so at most one send is pending
         * at a time. It stops as soon as the session closes, punches, fails or keys. After the
         * last send it waits HOLE_WAN_SETTLE_MS before failHoleIfNeeded, so late replies can still
         * open the hole.
         */
        private void pumpPortScan(PeerSession session, String ip) {
            if (!running.get() || session.closed || session.holeOk || session.holeFailed || session.cryptoReady) {
                if (session.scanRunning) {
                    session.scanRunning = false;
                    if (session.holeOk) {
                        log.info("PORT_SCAN FULL stopped-on-success session={} path={} peerAddress={} progress={}/{}",
                                session.sessionId, session.punchPath, session.peerAddress,
                                session.scanSeq, session.scanTotal);
                    }
                }
                return;
            }
            int seq = session.scanSeq;
            if (session.scanPorts == null || seq >= session.scanTotal) {
                session.scanRunning = false;
                log.info("PORT_SCAN FULL finished-sending session={} totalSends={} elapsedApprox={}",
                        session.sessionId, session.scanTotal,
                        formatDuration(System.currentTimeMillis() - session.scanStartedAtMs));
                if (timerExecutor != null) {
                    timerExecutor.schedule(() -> failHoleIfNeeded(session), HOLE_WAN_SETTLE_MS, TimeUnit.MILLISECONDS);
                } else {
                    failHoleIfNeeded(session);
                }
                return;
            }
            // Each port is tried three times in a row: seq 0 to 2 hit the first port, and seq 7
            // gives port index 2, try 2.
            int portIdx = seq / SCAN_PER_PORT_TRIES;
            int tryNo = (seq % SCAN_PER_PORT_TRIES) + 1;
            int port = session.scanPorts[portIdx];
            sendPunch(session.sessionId, ip, port, "WAN");
            session.scanSeq = seq + 1;

            int done = seq + 1;
            // Logs the first and last send, every 500th send, and the first try at each port that
            // is a multiple of 1000.
            if (done == 1 || done == session.scanTotal || done % SCAN_PROGRESS_EVERY_SENDS == 0
                    || (tryNo == 1 && port % 1000 == 0)) {
                long left = session.scanTotal - done;
                long remainMs = left * SCAN_SEND_INTERVAL_MS;
                double percent = session.scanTotal <= 0 ? 100.0 : (done * 100.0 / session.scanTotal);
                log.info("PORT_SCAN FULL progress session={} send={}/{} ({}) port={} try={}/{} elapsed={} remainApprox={}",
                        session.sessionId,
                        done, session.scanTotal, String.format("%.2f%%", percent),
                        port, tryNo, SCAN_PER_PORT_TRIES,
                        formatDuration(System.currentTimeMillis() - session.scanStartedAtMs),
                        formatDuration(remainMs));
            }

            if (timerExecutor != null) {
                timerExecutor.schedule(() -> pumpPortScan(session, ip), SCAN_SEND_INTERVAL_MS, TimeUnit.MILLISECONDS);
            }
        }

        /**
         * Builds the scan order: the priority range, clamped to 1025 to 65534, comes first, then
         * the full range. LinkedHashSet drops repeats but keeps first positions, so the total is
         * always 64510. For example 39980 to 40030 puts those 51 ports first, and the rest follow
         * from 1025 without repeating them.
         */
        private static int[] buildScanPortOrder(int priorityMin, int priorityMax) {
            LinkedHashSet<Integer> ordered = new LinkedHashSet<>();
            if (priorityMin > 0 && priorityMax >= priorityMin) {
                int from = Math.max(SCAN_PORT_MIN, priorityMin);
                int to = Math.min(SCAN_PORT_MAX, priorityMax);
                for (int p = from; p <= to; p++) {
                    ordered.add(p);
                }
            }
            for (int p = SCAN_PORT_MIN; p <= SCAN_PORT_MAX; p++) {
                ordered.add(p);
            }
            int[] ports = new int[ordered.size()];
            int i = 0;
            for (Integer p : ordered) {
                ports[i++] = p;
            }
            return ports;
        }

        /**
         * Truncates to whole seconds and leaves out zero leading units: 61500 ms gives 1m1s,
         * 11611800 ms gives 3h13m31s, and a negative value gives a question mark.
         */
        private static String formatDuration(long ms) {
            if (ms < 0) {
                return "?";
            }
            long totalSec = ms / 1000;
            long h = totalSec / 3600;
            long m = (totalSec % 3600) / 60;
            long s = totalSec % 60;
            if (h > 0) {
                return h + "h" + m + "m" + s + "s";
            }
            if (m > 0) {
                return m + "m" + s + "s";
            }
            return s + "s";
        }

        /**
         * Runs the WAN phase at most once per attempt, guarded by wanStarted. A missing ip, or a
         * missing port in fixed mode, fails the hole right away. Fixed mode sends 61 spaced
         * punches to one port; needFullScan starts a whole-range scan that puts portMin to portMax
         * first.
         */
        private void startWanPhaseIfNeeded(PeerSession session, String peerWanIp, int peerWanPort,
                                         int portMin, int portMax, boolean needFullScan, String peerDeviceId) {
            if (!running.get() || session.closed || session.holeOk || session.holeFailed || session.cryptoReady) {
                if (session.holeOk) {
                    log.info("HOLE_PUNCH phase=LAN success session={} path={} peerAddress={}, skip WAN",
                            session.sessionId, session.punchPath, session.peerAddress);
                }
                return;
            }
            if (session.wanStarted) {
                return;
            }
            session.wanStarted = true;
            log.info("HOLE_PUNCH phase=WAN start session={} recvPunch={} recvPunchAck={}",
                    session.sessionId, session.recvPunch, session.recvPunchAck);
            if (peerWanIp == null || peerWanIp.isBlank()) {
                log.warn("HOLE_PUNCH phase=WAN skip session={} reason=missing_wan_address", session.sessionId);
                failHoleIfNeeded(session);
                return;
            }
            if (!needFullScan) {
                if (peerWanPort <= 0) {
                    log.warn("HOLE_PUNCH phase=WAN skip session={} reason=no_valid_wan_port", session.sessionId);
                    failHoleIfNeeded(session);
                    return;
                }
                log.info("HOLE_PUNCH phase=WAN begin session={} mode=PORT_FIXED target={}:{} fixedRetries={} intervalMs={}",
                        session.sessionId, peerWanIp, peerWanPort, HOLE_WAN_FIXED_RETRY, HOLE_PUNCH_INTERVAL_MS);
                scheduleSpacedPunches(session, peerWanIp, peerWanPort, "WAN",
                        HOLE_WAN_FIXED_RETRY, HOLE_PUNCH_INTERVAL_MS, null);
                return;
            }
            log.info("HOLE_PUNCH phase=WAN begin session={} mode=PORT_SCAN_FULL targetIp={} priorityRange={}-{}",
                    session.sessionId, peerWanIp, portMin, portMax);
            startFullPortScan(session, peerWanIp, portMin, portMax, peerDeviceId);
        }

        /**
         * Final check for a punch attempt, synchronized against the key and hole methods. If relay
         * fallback is allowed and not yet asked for, it asks and returns. Otherwise the attempt is
         * marked failed, the reason is derived from which punch messages arrived, and the session
         * is removed so a new hole.offer creates a fresh one.
         */
        private synchronized void failHoleIfNeeded(PeerSession session) {
            if (!running.get() || session.closed || session.holeOk
                    || session.cryptoReady || session.holeFailed || session.isRelay()) {
                return;
            }
            if (session.fallbackRelay && !session.relayRequested) {
                requestRelayFallback(session);
                return;
            }
            session.holeFailed = true;
            long elapsed = session.punchStartedAtMs > 0 ? System.currentTimeMillis() - session.punchStartedAtMs : -1;
            String reason;
            // Only PUNCH_ACK received gives NO_PUNCH_IN, only PUNCH gives NO_PUNCH_ACK, and
            // TIMEOUT, when both arrived, can only occur if maybeHoleOk did not run first.
            if (!session.recvPunch && !session.recvPunchAck) {
                reason = "NO_RESPONSE";
            } else if (!session.recvPunch) {
                reason = "NO_PUNCH_IN";
            } else if (!session.recvPunchAck) {
                reason = "NO_PUNCH_ACK";
            } else {
                reason = "TIMEOUT";
            }
            log.warn("HOLE_FAIL session={} peerDevice={} reason={} elapsedMs={} recvPunch={} recvPunchAck={} wanStarted={} peerAddress={}",
                    session.sessionId, session.peerDeviceId, reason, elapsed,
                    session.recvPunch, session.recvPunchAck, session.wanStarted, session.peerAddress);
            // Allow server to push a new hole.offer for this session id.
            sessions.remove(session.sessionId, session);
        }

        /**
         * Sends one unencrypted PUNCH tagged with the phase. Invalid targets are skipped, and send
         * or resolve errors are logged rather than thrown, so one failed send does not stop a
         * schedule or scan.
         */
        private void sendPunch(String sessionId, String ip, int port, String phase) {
            if (ip == null || ip.isBlank() || port <= 0) {
                return;
            }
            try {
                HolePunchMessage msg = new HolePunchMessage();
                msg.setType("PUNCH");
                msg.setSessionId(sessionId);
                msg.setDeviceId(config.deviceId);
                msg.setPhase(phase);
                byte[] bytes = JsonCodec.toBytes(msg);
                udpSocket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(ip), port));
            } catch (Exception e) {
                log.warn("HOLE_PUNCH send failed phase={} {}:{} err={}", phase, ip, port, e.getMessage());
            }
        }

        /**
         * The receive loop for the one UDP socket. A single 65535-byte buffer is reused, so every
         * handler runs on this thread and finishes with the packet bytes before the next receive.
         * Checks go in order: probe-server replies, then binary file-plane frames, then JSON peer
         * messages. A SocketException, usually from closeUdpQuietly, ends the loop.
         */
        private void udpLoop() {
            byte[] buf = new byte[65535];
            while (running.get()) {
                DatagramSocket sock = udpSocket;
                if (sock == null || sock.isClosed()) {
                    break;
                }
                try {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    sock.receive(packet);
                    if (deliverProbeResponse(packet.getData(), packet.getOffset(), packet.getLength())) {
                        continue;
                    }
                    if (FilePlaneBin.isFilePlanePacket(packet.getData(), packet.getOffset(), packet.getLength())) {
                        handleFilePlaneBin(packet.getData(), packet.getOffset(), packet.getLength(), packet.getSocketAddress());
                        continue;
                    }
                    HolePunchMessage msg = JsonCodec.fromBytes(packet.getData(), packet.getOffset(), packet.getLength(), HolePunchMessage.class);
                    handlePeerMessage(msg, packet.getSocketAddress());
                } catch (SocketException e) {
                    // The warning is printed only if the socket was not replaced on purpose; a
                    // rebind or stop closes it silently.
                    if (running.get() && udpSocket == sock) {
                        log.warn("UDP loop socket closed");
                    }
                    break;
                } catch (Exception e) {
                    log.debug("UDP ignore: {}", e.getMessage());
                }
            }
        }

        /**
         * Handles a JSON peer message. Messages without a session id are ignored, and any other
         * message creates a session if none exists, so a PUNCH that arrives before this side's
         * hole.offer is kept and startPunch continues from it. Punch messages drive hole
         * detection, and key messages, RACKs and heartbeats refresh liveness. Sequenced data goes
         * through ReliableTransport, and everything else is dispatched directly.
         */
        private void handlePeerMessage(HolePunchMessage msg, SocketAddress from) throws Exception {
            String type = msg.getType();
            String sessionId = msg.getSessionId();
            if (sessionId == null || sessionId.isBlank()) {
                return;
            }
            PeerSession session = sessions.computeIfAbsent(sessionId, id -> new PeerSession(id, msg.getDeviceId()));
            if (session.closed) {
                return;
            }
            // A PUNCH is answered with a PUNCH_ACK and a punch-back to the same address. For
            // example, when A's punch reaches B, B sets recvPunch and replies; A's ack and
            // punch-back set both flags on A. A then acks B's punch-back, which completes B.
            if ("PUNCH".equals(type)) {
                if (session.holeOk || session.holeFailed) {
                    return;
                }
                String phase = msg.getPhase() == null ? "?" : msg.getPhase();
                log.info("HOLE_PUNCH recv PUNCH phase={} from {} session={} device={}", phase, from, sessionId, msg.getDeviceId());
                // The first sender becomes the peer address, upgraded later only if a LAN address
                // shows up.
                preferPeerAddress(session, from);
                boolean firstPunch = !session.recvPunch;
                session.recvPunch = true;
                HolePunchMessage ack = new HolePunchMessage();
                ack.setType("PUNCH_ACK");
                ack.setSessionId(sessionId);
                ack.setDeviceId(config.deviceId);
                ack.setPhase(msg.getPhase());
                sendRaw(ack, from);
                if (!session.holeOk && !session.holeFailed) {
                    HolePunchMessage punchBack = new HolePunchMessage();
                    punchBack.setType("PUNCH");
                    punchBack.setSessionId(sessionId);
                    punchBack.setDeviceId(config.deviceId);
                    punchBack.setPhase(msg.getPhase());
                    sendRaw(punchBack, from);
                    if (firstPunch) {
                        log.info("HOLE_PUNCH punch-back to learned {} session={}", from, sessionId);
                    }
                }
                maybeHoleOk(session);
                return;
            }
            if ("PUNCH_ACK".equals(type)) {
                if (session.holeOk || session.holeFailed) {
                    return;
                }
                String phase = msg.getPhase() == null ? "?" : msg.getPhase();
                log.info("HOLE_PUNCH recv PUNCH_ACK phase={} from {} session={} device={}", phase, from, sessionId, msg.getDeviceId());
                preferPeerAddress(session, from);
                session.recvPunchAck = true;
                maybeHoleOk(session);
                return;
            }
            // HELLO only records the sender's address.
            if ("HELLO".equals(type)) {
                log.info("P2P HELLO from {} session={} device={}", from, sessionId, msg.getDeviceId());
                preferPeerAddress(session, from);
                return;
            }
            if ("KEY_EXCHANGE".equals(type)) {
                touchPeerAlive(session, from);
                handleKeyExchange(session, msg, from);
                return;
            }
            if ("KEY_CONFIRM".equals(type)) {
                touchPeerAlive(session, from);
                handleKeyConfirm(session, msg, from);
                return;
            }
            if ("RACK".equals(type)) {
                touchPeerAlive(session, from);
                // RACK acknowledges reliable sends; without an active transport it is ignored.
                if (session.reliable != null && msg.getAck() != null) {
                    session.reliable.onRack(msg.getAck());
                }
                return;
            }
            if ("HEARTBEAT".equals(type)) {
                touchPeerAlive(session, from);
                log.debug("P2P HEARTBEAT from {} session={}", from, sessionId);
                return;
            }
            // Sequenced messages are only taken while reliable transport is enabled. configure
            // refreshes the peer address first, so acks and retransmits go to the latest address.
            // Messages the transport hands back are then dispatched like direct ones, and errors
            // are logged per message.
            if (msg.getSeq() != null && session.reliable != null && session.reliable.enabled()) {
                touchPeerAlive(session, from);
                preferPeerAddress(session, from);
                session.reliable.configure(session.sessionId, config.deviceId, session.peerAddress);
                session.reliable.onReliableData(msg, m -> {
                    try {
                        dispatchAppMessage(session, m, from);
                    } catch (Exception e) {
                        log.warn("dispatch after RACK failed session={}: {}", sessionId, e.getMessage());
                    }
                });
                return;
            }
            // Unsequenced messages still count as life, including FILE_* and ACK, which
            // sendEncrypted never sequences.
            touchPeerAlive(session, from);
            dispatchAppMessage(session, msg, from);
        }

        /**
         * Application dispatch shared by UDP, relay and the reliable-transport callback. Share and
         * file types are routed to ShareFileHandler through a session bridge. SHARE_LIST_REQ,
         * FILE_META, FILE_CHUNK and NSF1 are refused when file transfer is disabled, but
         * SHARE_LIST_RESP and ACK are not. JSON FILE_CHUNK and ACK bodies are decoded into the
         * same handler calls as the binary frames.
         */
        private void dispatchAppMessage(PeerSession session, HolePunchMessage msg, SocketAddress from) throws Exception {
            String type = msg.getType();
            String sessionId = session.sessionId;
            if ("CLOSE".equals(type)) {
                String plain;
                // Closing must not depend on the payload, so a payload that cannot be decrypted is
                // logged as raw text.
                try {
                    plain = decryptPayloadIfNeeded(session, msg);
                } catch (Exception ignored) {
                    plain = msg.getPayload();
                }
                log.info("CLOSE received session={} from {} payload={}", sessionId, from, plain);
                closePeerSession(session, "peer_close");
                return;
            }
            if ("SHARE_LIST_REQ".equals(type)) {
                if (!session.fileTransferAllowed) {
                    log.warn("Reject SHARE_LIST_REQ fileTransfer disabled session={}", sessionId);
                    return;
                }
                shareFiles.onShareListReq(bridge(session), decryptPayloadIfNeeded(session, msg));
                return;
            }
            if ("SHARE_LIST_RESP".equals(type)) {
                shareFiles.onShareListResp(bridge(session), decryptPayloadIfNeeded(session, msg));
                return;
            }
            if ("FILE_META".equals(type)) {
                if (!session.fileTransferAllowed) {
                    log.warn("Reject FILE_META fileTransfer disabled session={}", sessionId);
                    return;
                }
                shareFiles.onFileMeta(bridge(session), decryptPayloadIfNeeded(session, msg));
                return;
            }
            if ("FILE_CHUNK".equals(type)) {
                if (!session.fileTransferAllowed) {
                    return;
                }
                String plain = decryptPayloadIfNeeded(session, msg);
                FileChunkPayload chunk = JsonCodec.mapper().readValue(plain, FileChunkPayload.class);
                // A chunk with null data becomes an empty byte array rather than failing.
                byte[] data = Base64.getDecoder().decode(chunk.data == null ? "" : chunk.data);
                shareFiles.onFileChunkBin(bridge(session), chunk.fileId, chunk.offset, Boolean.TRUE.equals(chunk.last), data);
                return;
            }
            if ("ACK".equals(type)) {
                String plain = decryptPayloadIfNeeded(session, msg);
                FileAckPayload ack = JsonCodec.mapper().readValue(plain, FileAckPayload.class);
                shareFiles.onAckBin(bridge(session), ack.fileId, ack.ackOffset, Boolean.TRUE.equals(ack.done));
                return;
            }
            if ("NSF1".equals(type)) {
                if (!session.fileTransferAllowed) {
                    return;
                }
                String plain = decryptPayloadIfNeeded(session, msg);
                JsonNode body = JsonCodec.mapper().readTree(plain);
                byte[] frame = Base64.getDecoder().decode(body.path("b64").asText(""));
                // The relay-wrapped frame is unpacked into the binary path with a null sender, so
                // the stored peer address is left as is.
                handleFilePlaneBin(frame, 0, frame.length, null);
                return;
            }
            if ("CHAT".equals(type)) {
                log.info("CHAT session={} from {}: {}", sessionId, from, decryptPayloadIfNeeded(session, msg));
                return;
            }
            log.debug("P2P {} ignored/unsupported session={}", type, sessionId);
        }

        /**
         * Synchronized so concurrent PUNCH and PUNCH_ACK handling opens the hole exactly once. It
         * needs both flags; the path is LAN when the peer address is private or loopback and WAN
         * otherwise. Clearing scanRunning stops an ongoing scan, and key exchange starts at once.
         */
        private synchronized void maybeHoleOk(PeerSession session) {
            if (session.holeOk || session.holeFailed) {
                return;
            }
            if (session.recvPunch && session.recvPunchAck) {
                session.holeOk = true;
                session.punchPath = isLan(session.peerAddress) ? "LAN" : "WAN";
                if (session.scanRunning) {
                    session.scanRunning = false;
                    log.info("PORT_SCAN FULL aborted-on-HOLE_OK session={} progress={}/{}",
                            session.sessionId, session.scanSeq, session.scanTotal);
                }
                long elapsed = session.punchStartedAtMs > 0 ? System.currentTimeMillis() - session.punchStartedAtMs : -1;
                log.info("HOLE_OK session={} peerDevice={} path={} peerAddress={} elapsedMs={} wanStarted={}",
                        session.sessionId, session.peerDeviceId, session.punchPath,
                        session.peerAddress, elapsed, session.wanStarted);
                startKeyExchange(session);
            }
        }

        /**
         * The peer address is set from the first sender and later replaced only when a LAN address
         * arrives while the stored one is not LAN. For example a public address learned first is
         * swapped for a private one that arrives later, but never the reverse.
         */
        private void preferPeerAddress(PeerSession session, SocketAddress from) {
            if (session.peerAddress == null) {
                session.peerAddress = from;
            } else if (isLan(from) && !isLan(session.peerAddress)) {
                session.peerAddress = from;
            }
        }

        /**
         * Site-local covers the private IPv4 blocks 10/8, 172.16/12 and 192.168/16; loopback
         * counts too. Anything that is not an InetSocketAddress is not LAN.
         */
        private static boolean isLan(SocketAddress addr) {
            if (addr instanceof InetSocketAddress isa) {
                InetAddress ip = isa.getAddress();
                return ip != null && (ip.isSiteLocalAddress() || ip.isLoopbackAddress());
            }
            return false;
        }

        /**
         * Sends this side's EC public key once per session, guarded by keySent. The key pair is
         * created on first use and kept, so a resend carries the same key. P2P sends go in
         * plaintext to the peer address; relay sends go through the forward endpoint with enc
         * false. If the peer's key has already arrived, tryFinishCrypto then derives the session
         * key. A failed send leaves keySent false so a later call can retry.
         */
        private synchronized void startKeyExchange(PeerSession session) {
            if (session.keySent) {
                return;
            }
            if (session.localKeyPair == null) {
                session.localKeyPair = SessionCrypto.generateEcKeyPair();
            }
            try {
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("alg", "EC");
                body.put("curve", "secp256r1");
                body.put("pub", SessionCrypto.encodePublicKey(session.localKeyPair.getPublic()));
                String payload = JsonCodec.mapper().writeValueAsString(body);
                if (session.isRelay()) {
                    sendRelayForward(session, "KEY_EXCHANGE", payload, false);
                } else {
                    HolePunchMessage msg = new HolePunchMessage();
                    msg.setType("KEY_EXCHANGE");
                    msg.setSessionId(session.sessionId);
                    msg.setDeviceId(config.deviceId);
                    msg.setPayload(payload);
                    sendRaw(msg, session.peerAddress);
                }
                session.keySent = true;
                log.info("KEY_EXCHANGE sent session={} mode={}", session.sessionId, session.mode);
                tryFinishCrypto(session);
            } catch (Exception e) {
                log.warn("KEY_EXCHANGE send failed: {}", e.getMessage());
            }
        }

        /**
         * Stores the peer's public key and moves the handshake on. Its sender replaces the peer
         * address outright, unlike preferPeerAddress. A repeated identical key only makes sure
         * this side has sent its own key. A different key replaces the stored one while the
         * session is not yet keyed.
         */
        private synchronized void handleKeyExchange(PeerSession session, HolePunchMessage msg, SocketAddress from) throws Exception {
            if (from != null) {
                session.peerAddress = from;
            }
            if (session.cryptoReady) {
                log.debug("Ignore KEY_EXCHANGE after CRYPTO_OK session={}", session.sessionId);
                return;
            }
            JsonNode body = JsonCodec.mapper().readTree(msg.getPayload());
            String pub = body.path("pub").asText(null);
            if (pub == null || pub.isBlank()) {
                log.warn("KEY_EXCHANGE missing pub");
                return;
            }
            PublicKey incoming = SessionCrypto.decodePublicKey(pub);
            if (session.peerPublicKey != null && Arrays.equals(session.peerPublicKey.getEncoded(), incoming.getEncoded())) {
                log.debug("Ignore duplicate KEY_EXCHANGE session={}", session.sessionId);
                if (!session.keySent) {
                    startKeyExchange(session);
                }
                tryFinishCrypto(session);
                return;
            }
            if (session.peerPublicKey != null) {
                log.info("KEY_EXCHANGE replaced peer pub session={} mode={}", session.sessionId, session.mode);
            }
            session.peerPublicKey = incoming;
            log.info("KEY_EXCHANGE received session={} mode={} from={}",
                    session.sessionId, session.mode, from != null ? from : msg.getDeviceId());
            // If this side has not sent yet: after a hole or in relay it replies with its key;
            // otherwise both punch flags are set, and maybeHoleOk treats the arrival as a finished
            // hole and sends the key from there.
            if (!session.keySent) {
                if (session.holeOk || session.isRelay()) {
                    startKeyExchange(session);
                } else {
                    // Peer already finished hole + KEY_EXCHANGE; treat as hole success.
                    session.recvPunch = true;
                    session.recvPunchAck = true;
                    maybeHoleOk(session);
                }
            }
            tryFinishCrypto(session);
        }

        /**
         * Runs once both keys are present and derives the AES key from the local key pair, the
         * peer key and the session id. The session is then keyed, liveness is refreshed, and P2P
         * sessions enable reliable transport. An encrypted KEY_CONFIRM follows, which the peer can
         * only decrypt with the same key.
         */
        private synchronized void tryFinishCrypto(PeerSession session) {
            if (session.cryptoReady) {
                return;
            }
            if (session.localKeyPair == null || session.peerPublicKey == null) {
                return;
            }
            session.aesKey = SessionCrypto.deriveAesKey(
                    session.localKeyPair.getPrivate(),
                    session.localKeyPair.getPublic(),
                    session.peerPublicKey,
                    session.sessionId);
            session.cryptoReady = true;
            session.lastPeerAliveAtMs = System.currentTimeMillis();
            if (session.isRelay()) {
                log.info("CRYPTO_OK session={} mode=RELAY aes=AES-256-GCM via ECDH/secp256r1"
                                + " (server relay, fileTransfer=true)",
                        session.sessionId);
                log.info("RELAY_READY session={} peerDevice={} 中转通道已加密就绪，可传输文件",
                        session.sessionId, session.peerDeviceId);
            } else {
                log.info("CRYPTO_OK session={} mode=P2P aes=AES-256-GCM via ECDH/secp256r1"
                                + " (P2P heartbeat every {}s, timeout {}s)",
                        session.sessionId,
                        P2P_HEARTBEAT_INTERVAL_MS / 1000, P2P_PEER_TIMEOUT_MS / 1000);
                enableReliableTransport(session);
            }
            try {
                sendEncrypted(session, "KEY_CONFIRM", "OK:" + config.deviceId);
            } catch (Exception e) {
                log.warn("KEY_CONFIRM send failed: {}", e.getMessage());
            }
            if (session.fileTransferAllowed) {
                log.info("SHARE_NODE_READY session={} peerDevice={} — awaiting SHARE_LIST_REQ / FILE_META",
                        session.sessionId, session.peerDeviceId);
            } else {
                log.info("SHARE_NODE_IDLE session={} reason=no_file_transfer", session.sessionId);
            }
        }

        /**
         * Only checks that the confirm decrypts and logs it; the session is already keyed by
         * tryFinishCrypto whether or not a confirm arrives.
         */
        private void handleKeyConfirm(PeerSession session, HolePunchMessage msg, SocketAddress from) {
            if (from != null) {
                session.peerAddress = from;
            }
            try {
                if (!session.cryptoReady || session.aesKey == null) {
                    log.warn("KEY_CONFIRM before CRYPTO_OK session={}", session.sessionId);
                    return;
                }
                String plain = decryptPayloadIfNeeded(session, msg);
                log.info("KEY_CONFIRM ok session={} mode={} plain={}", session.sessionId, session.mode, plain);
            } catch (Exception e) {
                // Common during relay race: already cryptoReady (we sent confirm); ignore stale peer plaintext.
                log.warn("KEY_CONFIRM decrypt failed session={} (ignored if CRYPTO_OK already): {}",
                        session.sessionId, e.getMessage());
            }
        }

        /**
         * Relay sessions never get reliable transport. The transport is built once with sendRaw as
         * its raw sender and then pointed at the current peer address.
         */
        private void enableReliableTransport(PeerSession session) {
            if (session.isRelay()) {
                return;
            }
            if (session.reliable == null) {
                session.reliable = new ReliableTransport(this::sendRaw, s -> log.info("{}", s));
            }
            session.reliable.configure(session.sessionId, config.deviceId, session.peerAddress);
            session.reliable.setEnabled(true);
            log.info("Reliable UDP enabled session={} (seq/RACK)", session.sessionId);
        }

        /**
         * Handles a binary file-plane frame for an existing keyed session; unlike JSON messages,
         * unknown sessions are dropped, not created. The sealed body is decrypted with the session
         * key, and by frame type goes to onFileMeta as UTF-8 JSON or to the chunk or ack handlers.
         * Frames that fail to decrypt or decode are logged or dropped.
         */
        private void handleFilePlaneBin(byte[] data, int offset, int length, SocketAddress from) throws Exception {
            FilePlaneBin.Frame frame = FilePlaneBin.parseFrame(data, offset, length);
            if (frame == null) {
                return;
            }
            String sessionId = frame.sessionIdUtf8();
            if (sessionId == null || sessionId.isBlank()) {
                return;
            }
            PeerSession session = sessions.get(sessionId);
            if (session == null || session.closed || session.aesKey == null) {
                log.debug("NSF1 drop: no crypto session={}", sessionId);
                return;
            }
            if (!session.fileTransferAllowed) {
                log.warn("Reject NSF1 fileTransfer disabled session={}", sessionId);
                return;
            }
            // A valid frame may upgrade the stored peer address to a LAN one, the same as JSON
            // traffic.
            preferPeerAddress(session, from);
            byte[] plain;
            try {
                plain = SessionCrypto.open(session.aesKey, frame.sealed);
            } catch (Exception e) {
                log.warn("NSF1 decrypt failed type={} session={} from={}: {}",
                        frame.type, sessionId, from, e.getMessage());
                return;
            }
            if (frame.type == FilePlaneBin.TYPE_META) {
                String json = new String(plain, StandardCharsets.UTF_8);
                shareFiles.onFileMeta(bridge(session), json);
                return;
            }
            if (frame.type == FilePlaneBin.TYPE_CHUNK) {
                FilePlaneBin.ChunkPlain chunk = FilePlaneBin.decodeChunkPlain(plain);
                if (chunk == null) {
                    return;
                }
                shareFiles.onFileChunkBin(bridge(session), chunk.fileId, chunk.offset, chunk.last, chunk.data);
                return;
            }
            if (frame.type == FilePlaneBin.TYPE_ACK) {
                FilePlaneBin.AckPlain ack = FilePlaneBin.decodeAckPlain(plain);
                if (ack == null) {
                    return;
                }
                shareFiles.onAckBin(bridge(session), ack.fileId, ack.ackOffset, ack.done);
            }
        }

        /**
         * Seals the plaintext, with null treated as empty, and frames it with the session id and
         * device id. P2P frames go straight to the peer as one datagram, outside reliable
         * transport. In relay mode the frame is base64-wrapped in an NSF1 message, which
         * sendEncrypted encrypts again for the forward endpoint.
         */
        private void sendFilePlane(PeerSession session, byte type, byte[] plain) throws IOException {
            if (session.aesKey == null) {
                throw new IOException("session crypto not ready");
            }
            byte[] sealed = SessionCrypto.seal(session.aesKey, plain == null ? new byte[0] : plain);
            byte[] sid = session.sessionId.getBytes(StandardCharsets.UTF_8);
            byte[] did = config.deviceId.getBytes(StandardCharsets.UTF_8);
            byte[] frame = FilePlaneBin.buildFrame(type, sid, did, sealed);
            if (frame == null) {
                throw new IOException("NSF1 buildFrame failed");
            }
            if (session.isRelay()) {
                String b64 = Base64.getEncoder().encodeToString(frame);
                sendEncrypted(session, "NSF1", "{\"b64\":\"" + b64 + "\"}");
                return;
            }
            if (session.peerAddress == null) {
                throw new IOException("peer address not ready");
            }
            udpSocket.send(new DatagramPacket(frame, frame.length, session.peerAddress));
        }

        /**
         * Encrypts the payload, with null treated as empty, and sends it by relay or UDP. On P2P,
         * HEARTBEAT, key messages, FILE_META, FILE_CHUNK and ACK go out raw; other types such as
         * CHAT, CLOSE and SHARE_LIST_* get sequence numbers and retransmits when reliable
         * transport is on.
         */
        private void sendEncrypted(PeerSession session, String type, String plainPayload) throws IOException {
            if (session.aesKey == null) {
                throw new IOException("session crypto not ready");
            }
            String cipher = SessionCrypto.encryptUtf8(session.aesKey, plainPayload == null ? "" : plainPayload);
            if (session.isRelay()) {
                sendRelayForward(session, type, cipher, true);
                return;
            }
            if (session.peerAddress == null) {
                throw new IOException("peer address not ready");
            }
            HolePunchMessage msg = new HolePunchMessage();
            msg.setType(type);
            msg.setSessionId(session.sessionId);
            msg.setDeviceId(config.deviceId);
            msg.setEnc(true);
            msg.setPayload(cipher);
            boolean useReliable = session.reliable != null
                    && session.reliable.enabled()
                    && !"HEARTBEAT".equals(type)
                    && !"KEY_CONFIRM".equals(type)
                    && !"KEY_EXCHANGE".equals(type)
                    && !"FILE_META".equals(type)
                    && !"FILE_CHUNK".equals(type)
                    && !"ACK".equals(type);
            if (useReliable) {
                // The peer address can change after enabling, so the transport is re-pointed
                // before each reliable send.
                session.reliable.configure(session.sessionId, config.deviceId, session.peerAddress);
                session.reliable.sendReliable(msg);
            } else {
                sendRaw(msg, session.peerAddress);
            }
        }

        /**
         * Encrypted payloads need a key. Plaintext is accepted only before the session is keyed
         * and rejected afterwards, which is why a peer's late plaintext KEY_CONFIRM fails in
         * handleKeyConfirm.
         */
        private String decryptPayloadIfNeeded(PeerSession session, HolePunchMessage msg) {
            if (!msg.isEncrypted()) {
                if (session.aesKey != null) {
                    throw new IllegalStateException("plaintext payload on encrypted session");
                }
                return msg.getPayload();
            }
            if (session.aesKey == null) {
                throw new IllegalStateException("encrypted payload but no session key");
            }
            return SessionCrypto.decryptUtf8(session.aesKey, msg.getPayload());
        }

        /**
         * Serialises one message as JSON into a single datagram; a null address throws so callers
         * can tell an unknown peer apart from a send failure.
         */
        private void sendRaw(HolePunchMessage msg, SocketAddress to) throws IOException {
            if (to == null) {
                throw new IOException("peer address unknown");
            }
            byte[] out = JsonCodec.toBytes(msg);
            udpSocket.send(new DatagramPacket(out, out.length, to));
        }

        /**
         * Gives the admin server a backend that reads and saves through this client. If the server
         * fails to start the error is only logged, so the node keeps running without an admin
         * page.
         */
        private void startAdminWeb() {
            try {
                adminWeb = new AdminWebServer(new AdminWebServer.Backend() {
                    @Override
                    public ClientConfig config() {
                        return HeadlessClient.this.config;
                    }

                    @Override
                    public Map<String, Object> state() throws Exception {
                        return HeadlessClient.this.adminState();
                    }

                    @Override
                    public void saveShares(List<ShareItem> shares) throws Exception {
                        HeadlessClient.this.persistShares(shares);
                    }

                    @Override
                    public void saveAccount(String username, String password, String deviceName) throws Exception {
                        HeadlessClient.this.persistAccount(username, password, deviceName);
                    }

                    @Override
                    public void saveDeviceName(String deviceName) throws Exception {
                        HeadlessClient.this.persistDeviceName(deviceName);
                    }

                    @Override
                    public JsonNode listFriends() throws Exception {
                        return HeadlessClient.this.getJson("/api/friends");
                    }

                    @Override
                    public JsonNode listTags() throws Exception {
                        return HeadlessClient.this.getJson("/api/friends/tags");
                    }
                }, config.adminHttpPort, config.adminBind, config.adminToken);
                adminWeb.start();
            } catch (Exception e) {
                log.warn("ADMIN_WEB start failed: {}", e.getMessage());
            }
        }

        /**
         * Builds the admin status snapshot. Friend and tag fetch errors become empty lists plus an
         * error field, so the page still loads while the server is down.
         */
        private Map<String, Object> adminState() {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("deviceName", config.deviceName);
            out.put("deviceId", config.deviceId);
            out.put("username", config.username == null ? "" : config.username);
            out.put("serverBaseUrl", config.serverBaseUrl == null ? "" : config.serverBaseUrl);
            out.put("serverConnected", serverConnected.get());
            out.put("configReady", serverConfigReady());
            out.put("shares", config.shares == null ? List.of() : config.shares);
            try {
                out.put("friends", getJson("/api/friends"));
            } catch (Exception e) {
                out.put("friends", List.of());
                out.put("friendsError", e.getMessage());
            }
            try {
                out.put("tags", getJson("/api/friends/tags"));
            } catch (Exception e) {
                out.put("tags", List.of());
                out.put("tagsError", e.getMessage());
            }
            return out;
        }

        /**
         * Synchronized with the other admin saves. Items with blank paths are dropped, the rest
         * are copied and their paths made absolute and normalised against the working directory,
         * so a relative path depends on where the process started. Paths that do not exist are
         * kept with a warning. The config file is written before the share store is updated.
         */
        private synchronized void persistShares(List<ShareItem> incoming) throws Exception {
            List<ShareItem> next = new ArrayList<>();
            if (incoming != null) {
                for (ShareItem item : incoming) {
                    if (item == null || item.path == null || item.path.isBlank()) {
                        continue;
                    }
                    ShareItem copy = ShareAcl.copy(item);
                    Path abs = Path.of(copy.path).toAbsolutePath().normalize();
                    copy.path = abs.toString();
                    if (!Files.exists(abs)) {
                        log.warn("ADMIN_WEB share path missing (kept): {}", abs);
                    }
                    next.add(copy);
                }
            }
            config.shares = next;
            Files.writeString(configPath, JsonCodec.mapper().writerWithDefaultPrettyPrinter().writeValueAsString(config));
            shareStore.replaceShares(next);
            log.info("ADMIN_WEB shares saved count={}", next.size());
            for (LocalShareStore.Root r : shareStore.roots()) {
                log.info("  share {} -> {} ({}) vis={}", r.shareId, r.absolutePath, r.type,
                        r.acl == null ? "?" : r.acl.visibility);
            }
        }

        /**
         * Checks the inputs, saves them, then logs in to prove them; on failure the previous
         * values are restored and rewritten and an error is thrown. An empty password keeps the
         * stored one, and the 6-character minimum applies only to a new password. Device names are
         * limited to 128 characters after trimming.
         */
        private synchronized void persistAccount(String username, String password, String deviceName) throws Exception {
            String user = username == null ? "" : username.trim();
            if (user.isEmpty()) {
                throw new IllegalArgumentException("请填写用户名");
            }
            String name = deviceName == null ? "" : deviceName.trim();
            if (name.isEmpty()) {
                throw new IllegalArgumentException("请填写终端名称");
            }
            if (name.length() > 128) {
                throw new IllegalArgumentException("终端名称不超过 128 个字符");
            }
            boolean changingPassword = password != null && !password.isEmpty();
            String pass = changingPassword ? password : (config.password == null ? "" : config.password);
            if (pass.isEmpty()) {
                throw new IllegalArgumentException("请填写密码");
            }
            if (changingPassword && pass.length() < 6) {
                throw new IllegalArgumentException("密码至少 6 位");
            }
            String oldUser = config.username;
            String oldPass = config.password;
            String oldName = config.deviceName;
            config.username = user;
            config.password = pass;
            config.deviceName = name;
            writeConfig();
            try {
                login();
                refreshFriendIndexQuiet();
                log.info("ADMIN_WEB account saved username={} deviceName={}", user, name);
                // Clearing the connected flag stops tryReconnectServer from returning early, so
                // the signal poll, UDP binding and profile are redone under the new account at
                // once.
                serverConnected.set(false);
                tryReconnectServer(true);
            } catch (Exception e) {
                config.username = oldUser;
                config.password = oldPass;
                config.deviceName = oldName;
                try {
                    writeConfig();
                } catch (Exception restore) {
                    log.warn("ADMIN_WEB restore account config failed: {}", restore.getMessage());
                }
                String msg = e.getMessage() == null ? "登录失败" : e.getMessage();
                throw new IllegalStateException("登录失败，账号未修改：" + msg);
            }
        }

        /**
         * Saves a new device name and, when the account is configured, logs in again so the server
         * sees it, restoring the old name if that login fails. An unchanged name does nothing. If
         * already connected, tryReconnectServer returns at once, so the login alone updates the
         * name on the server.
         */
        private synchronized void persistDeviceName(String deviceName) throws Exception {
            String name = deviceName == null ? "" : deviceName.trim();
            if (name.isEmpty()) {
                throw new IllegalArgumentException("请填写设备名称");
            }
            if (name.length() > 128) {
                throw new IllegalArgumentException("设备名称不超过 128 个字符");
            }
            String old = config.deviceName;
            if (name.equals(old)) {
                log.info("ADMIN_WEB deviceName unchanged");
                return;
            }
            config.deviceName = name;
            writeConfig();
            if (!serverConfigReady()) {
                log.info("ADMIN_WEB deviceName saved name={} (server not configured yet)", name);
                return;
            }
            try {
                login();
                log.info("ADMIN_WEB deviceName saved name={}", name);
                tryReconnectServer(true);
            } catch (Exception e) {
                config.deviceName = old;
                try {
                    writeConfig();
                } catch (Exception restore) {
                    log.warn("ADMIN_WEB restore deviceName failed: {}", restore.getMessage());
                }
                String msg = e.getMessage() == null ? "登录失败" : e.getMessage();
                throw new IllegalStateException("登录失败，设备名称未修改：" + msg);
            }
        }

        /**
         * Rewrites the whole config, password included, as pretty-printed JSON.
         */
        private void writeConfig() throws IOException {
            Files.writeString(configPath, JsonCodec.mapper().writerWithDefaultPrettyPrinter().writeValueAsString(config));
        }

        /**
         * Refreshes the friend-tag index before a share listing only if the last refresh began
         * more than 20 seconds ago.
         */
        private void refreshFriendIndexIfStale() {
            if (System.currentTimeMillis() - lastFriendIndexMs < 20_000L) {
                return;
            }
            refreshFriendIndexQuiet();
        }

        /**
         * Non-positive ids are ignored, and a tag already listed for the user is not added twice.
         */
        private static void addTag(Map<Long, List<Long>> index, long uid, long tagId) {
            if (uid <= 0 || tagId <= 0) {
                return;
            }
            List<Long> tags = index.computeIfAbsent(uid, k -> new ArrayList<>());
            if (!tags.contains(tagId)) {
                tags.add(tagId);
            }
        }

        /**
         * Rebuilds the user to tag-id map used for allowTags and denyTags and hands it to the
         * share store. The timestamp is set before the requests, so a failure also counts as a
         * refresh for the 20-second limit. For example, a friend with tagIds [3] plus a tag 5
         * listing that friend gives that user [3, 5].
         */
        private void refreshFriendIndexQuiet() {
            if (token == null || token.isBlank()) {
                return;
            }
            lastFriendIndexMs = System.currentTimeMillis();
            try {
                // Build local friend-tag index for allowTags/denyTags.
                Map<Long, List<Long>> index = new HashMap<>();
                JsonNode friends = getJson("/api/friends");
                if (friends != null && friends.isArray()) {
                    for (JsonNode f : friends) {
                        long uid = f.path("userId").asLong(0);
                        if (uid <= 0) {
                            continue;
                        }
                        // Friends without tags still get an entry with an empty list, so the index
                        // lists them.
                        index.putIfAbsent(uid, new ArrayList<>());
                        JsonNode tagIds = f.get("tagIds");
                        if (tagIds != null && tagIds.isArray()) {
                            for (JsonNode t : tagIds) {
                                addTag(index, uid, t.asLong(0));
                            }
                        }
                    }
                }
                // Tag member lists complement the per-friend tagIds.
                JsonNode tags = getJson("/api/friends/tags");
                // Members of a tag who are not in the friend list also get index entries through
                // addTag.
                if (tags != null && tags.isArray()) {
                    for (JsonNode t : tags) {
                        long tagId = t.path("id").asLong(0);
                        JsonNode members = t.get("memberUserIds");
                        if (tagId <= 0 || members == null || !members.isArray()) {
                            continue;
                        }
                        for (JsonNode m : members) {
                            addTag(index, m.asLong(0), tagId);
                        }
                    }
                }
                shareStore.setFriendTagIndex(index);
                int tagged = 0;
                for (List<Long> v : index.values()) {
                    if (v != null && !v.isEmpty()) {
                        tagged++;
                    }
                }
                log.info("friend-tag index friends={} tagged={}", index.size(), tagged);
            } catch (Exception e) {
                log.warn("friend index refresh failed: {}", e.getMessage());
            }
        }

        /**
         * Posts JSON and returns the envelope's data node, which may be null. Any code other than
         * 0, including a missing code, throws with the server's message. The bearer header is
         * added only when a token is given, which lets login call this before it has one.
         */
        private JsonNode postJson(String path, Object body, String bearer) throws Exception {
            byte[] bytes = JsonCodec.toBytes(body);
            HttpRequest.Builder b = HttpRequest.newBuilder()
                    .uri(URI.create(config.serverBaseUrl + path))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofByteArray(bytes));
            if (bearer != null) {
                b.header("Authorization", "Bearer " + bearer);
            }
            HttpResponse<String> resp = http.send(b.build(), HttpResponse.BodyHandlers.ofString());
            JsonNode root = JsonCodec.mapper().readTree(resp.body());
            if (root.path("code").asInt(-1) != 0) {
                throw new IllegalStateException(path + " failed: " + root.path("message").asText());
            }
            return root.get("data");
        }

        /**
         * Authenticated GET with a 10-second timeout. Success is judged only by the envelope code,
         * and a body that is not JSON throws while parsing.
         */
        private JsonNode getJson(String path) throws Exception {
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(config.serverBaseUrl + path))
                    .timeout(Duration.ofSeconds(10))
                    .header("Authorization", "Bearer " + token)
                    .GET()
                    .build();
            HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
            JsonNode root = JsonCodec.mapper().readTree(resp.body());
            if (root.path("code").asInt(-1) != 0) {
                throw new IllegalStateException(path + " failed: " + root.path("message").asText());
            }
            return root.get("data");
        }

        /**
         * Unlike getJson, an HTTP status of 400 or more fails right away, before the body is
         * parsed.
         */
        private JsonNode getJsonLongPoll(String path) throws Exception {
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(config.serverBaseUrl + path))
                    .timeout(Duration.ofSeconds(40))
                    .header("Authorization", "Bearer " + token)
                    .GET()
                    .build();
            HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() >= 400) {
                throw new IllegalStateException(path + " HTTP " + resp.statusCode());
            }
            JsonNode root = JsonCodec.mapper().readTree(resp.body());
            if (root.path("code").asInt(-1) != 0) {
                throw new IllegalStateException(path + " failed: " + root.path("message").asText());
            }
            return root.get("data");
        }

        private static String detectLanIp() throws SocketException {
            try (DatagramSocket s = new DatagramSocket()) {
                s.connect(InetAddress.getByName("8.8.8.8"), 53);
                return s.getLocalAddress().getHostAddress();
            } catch (Exception e) {
                Enumeration<NetworkInterface> nics = NetworkInterface.getNetworkInterfaces();
                while (nics.hasMoreElements()) {
                    NetworkInterface nic = nics.nextElement();
                    if (!nic.isUp() || nic.isLoopback()) {
                        continue;
                    }
                    for (InterfaceAddress addr : nic.getInterfaceAddresses()) {
                        InetAddress ip = addr.getAddress();
                        if (ip instanceof Inet4Address && !ip.isLoopbackAddress()) {
                            return ip.getHostAddress();
                        }
                    }
                }
                return "127.0.0.1";
            }
        }
    }

    /**
     * One observed public mapping. The two-argument form is used for probe replies; assist is set
     * only when probeAndBuildProfile records which server answered.
     */
    static class Observed {
        final String ip;
        final int port;
        final boolean assist;

        Observed(String ip, int port) {
            this(ip, port, false);
        }

        Observed(String ip, int port, boolean assist) {
            this.ip = ip;
            this.port = port;
            this.assist = assist;
        }
    }

    /**
     * Boxed WAN fields stay null when unknown, so reportProfile sends them as null; wanPortMin and
     * wanPortMax are set only when the observed ports differ.
     */
    static class EndpointProfile {
        String holeStatus;
        String lanIp;
        int lanPort;
        String wanIp;
        Integer wanPort;
        Integer wanPortMin;
        Integer wanPortMax;
    }
}
