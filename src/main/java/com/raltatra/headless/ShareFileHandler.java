/*
 * Moves shared files between peers over a session, in both directions: it answers and issues
 * directory-list requests, serves file ranges as uploads, and writes incoming ranges as downloads.
 * A download starts as a META REQ stored under a "pending:session:path" key. The peer's META RESP
 * moves it to a key made of the fileId, after which binary chunks are written strictly in order
 * and each chunk for a known fileId is acknowledged. On the serving side, a META REQ creates an
 * Upload whose chunks go out on a per-session thread pool with an ACK-driven sliding window,
 * head-chunk resends when ACKs stall, and window growth or shrinking. The four concurrent maps
 * hold all state shared across calls, and closing a session or calling shutdown cancels uploads
 * and stops the executors.
 */
package com.raltatra.headless;

import com.raltatra.protocol.JsonCodec;
import com.raltatra.protocol.share.FileMetaPayload;
import com.raltatra.protocol.share.FilePlaneBin;
import com.raltatra.protocol.share.ShareListRequest;
import com.raltatra.protocol.share.ShareListResponse;
import com.raltatra.protocol.share.SharePathUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShareFileHandler {
    private static final Logger log = LoggerFactory.getLogger(ShareFileHandler.class);
    /** Max chunks per send burst for chunks larger than 2KB. */
    private static final int MAX_CHUNKS_PER_BURST = 8;
    /** Initial in-flight window; ACK-driven, grows and shrinks per upload. */
    private static final int SEND_WINDOW_INITIAL = 128 * 1024;
    /**
     * Floor for shrinkWindow: halving goes 128KB to 64KB to 32KB and then stays at 32KB.
     */
    private static final int SEND_WINDOW_MIN = 32 * 1024;
    /**
     * How long sendChunks blocks on the upload lock waiting for any ACK advance before it counts
     * one idle poll.
     */
    private static final long ACK_POLL_MS = 120;
    /** Resend head chunk after this many idle ACK polls (~0.24s). */
    private static final int FAST_REXMIT_POLLS = 2;
    /**
     * Limit on head resends before the send loop gives up. The counter is kept for the whole
     * upload and is not reset when ACKs advance.
     */
    private static final int MAX_HEAD_REXMIT = 200;

    /**
     * Resolves and lists shared paths, checked against the peer's user id.
     */
    private final LocalShareStore store;
    private final Path downloadDir;
    private final Transport transport;
    /** Per-session sender thread pool, shut down when the session closes. */
    private final ConcurrentHashMap<String, ExecutorService> sendExecutors = new ConcurrentHashMap<>();
    /**
     * Keyed by "sessionId|normalizedPath". A second request for the same key replaces the earlier
     * future in the map, so a response completes only the newest one, and the older one fails on
     * its 15 second timeout.
     */
    private final ConcurrentHashMap<String, CompletableFuture<ShareListResponse>> pendingLists = new ConcurrentHashMap<>();
    /**
     * Each Download sits under two keys in turn: "pending:sid:path" until the META RESP arrives,
     * then its fileId. A second download of the same path in one session replaces the first
     * pending entry.
     */
    private final ConcurrentHashMap<String, Download> downloads = new ConcurrentHashMap<>();
    /**
     * Keyed by a random fileId, and entries are removed with remove(key, value) so one Upload
     * never evicts another that reused the key.
     */
    private final ConcurrentHashMap<String, Upload> uploads = new ConcurrentHashMap<>();

    public ShareFileHandler(LocalShareStore store, Path downloadDir, Transport transport) {
        this.store = store;
        this.downloadDir = downloadDir;
        this.transport = transport;
        try {
            // A failure here is only logged; handleMetaResp creates the parent directory again
            // before each file is written.
            Files.createDirectories(downloadDir);
        } catch (IOException e) {
            log.warn("Cannot create download dir {}: {}", downloadDir, e.getMessage());
        }
    }

    /**
     * sessionId keys every map, fileTransferAllowed gates requests, isRelay and peerAddress choose
     * the chunk size, and peerUserId is passed to the store for access checks.
     */
    public interface SessionCryptoView {
        String sessionId();
        String deviceId();
        SecretKey aesKey();
        boolean fileTransferAllowed();
        boolean isRelay();
        SocketAddress peerAddress();
        long peerUserId();
    }

    /**
     * sendEncrypted carries JSON control messages named by type, while sendFilePlane carries
     * binary frames tagged with a FilePlaneBin type (META, CHUNK or ACK).
     */
    public interface Transport {
        void sendEncrypted(SessionCryptoView session, String messageType, String plaintext) throws IOException;
        void sendFilePlane(SessionCryptoView session, byte binType, byte[] plaintext) throws IOException;
    }

    /**
     * Uploads are cancelled before the pools are interrupted, so send loops waiting on an ACK wake
     * and exit. Failing a download future also runs the completion handler from download(), which
     * removes the entry and closes its file.
     */
    public void shutdown() {
        for (Upload u : uploads.values()) {
            u.cancel();
        }
        for (ExecutorService ex : sendExecutors.values()) {
            ex.shutdownNow();
        }
        sendExecutors.clear();
        downloads.values().forEach(d -> d.future.completeExceptionally(new IOException("shutdown")));
        pendingLists.values().forEach(f -> f.completeExceptionally(new IOException("shutdown")));
    }

    /**
     * One cached pool per session, so concurrent uploads in a session each get their own thread.
     * The threads are daemons so they don't keep the JVM alive, and their name uses up to the
     * first 8 characters of the session id.
     */
    private ExecutorService sendExecutorFor(String sessionId) {
        return sendExecutors.computeIfAbsent(sessionId, sid -> {
            String tag = sid.substring(0, Math.min(8, sid.length()));
            return Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "file-send-" + tag);
                t.setDaemon(true);
                return t;
            });
        });
    }

    /** Stops in-flight uploads and the send executor when a session closes. */
    public void onSessionClosed(String sessionId) {
        // Setting the cancel flags first lets loops end on their own, and shutdownNow then
        // interrupts any thread still blocked.
        cancelUploadsForSession(sessionId, false, null);
        ExecutorService ex = sendExecutors.remove(sessionId);
        if (ex != null) {
            ex.shutdownNow();
        }
    }

    /** Stop all in-flight uploads for a session. */
    public void cancelUploadsForSession(String sessionId) {
        cancelUploadsForSession(sessionId, false, null);
    }

    /**
     * @param streamOnly only stop stream-range uploads, so range-download uploads keep running.
     * @param relPath when non-blank, only cancel uploads for that rel path.
     */
    public void cancelUploadsForSession(String sessionId, boolean streamOnly, String relPath) {
        // A null or blank session id cancels nothing.
        if (sessionId == null || sessionId.isBlank()) {
            return;
        }
        // The wanted path and each upload's path both go through normalizeRel before they are
        // compared, and a blank relPath means every path matches.
        String wantRel = (relPath == null || relPath.isBlank()) ? null : SharePathUtil.normalizeRel(relPath);
        for (Upload u : uploads.values()) {
            if (u.session == null || !sessionId.equals(u.session.sessionId())) {
                continue;
            }
            if (streamOnly && !u.streamRange) {
                continue;
            }
            if (wantRel != null) {
                String ur = u.relPath == null ? "" : SharePathUtil.normalizeRel(u.relPath);
                if (!wantRel.equals(ur)) {
                    continue;
                }
            }
            // The flag wakes the send thread, and remove(fileId, u) drops only this exact
            // instance; sendChunks removes it again in its finally block.
            u.cancel();
            uploads.remove(u.fileId, u);
            log.info("NSF1 upload cancel fileId={} stream={} acked={} offset={}",
                    u.fileId, u.streamRange, u.acked, u.offset);
        }
    }

    public CompletableFuture<ShareListResponse> requestList(SessionCryptoView session, String relPath) {
        if (!session.fileTransferAllowed()) {
            return CompletableFuture.failedFuture(new IllegalStateException("file transfer not allowed"));
        }
        // For example, session "abc" and path "docs" give the key "abc|docs", and onShareListResp
        // rebuilds the same key from the path in the reply.
        String key = session.sessionId() + "|" + SharePathUtil.normalizeRel(relPath);
        CompletableFuture<ShareListResponse> fut = new CompletableFuture<>();
        // The future is stored before sending so that a reply arriving quickly can find it.
        pendingLists.put(key, fut);
        try {
            ShareListRequest req = ShareListRequest.ofPath(relPath);
            transport.sendEncrypted(session, "SHARE_LIST_REQ", JsonCodec.mapper().writeValueAsString(req));
            log.info("SHARE_LIST_REQ path={} session={}", req.path, session.sessionId());
        } catch (Exception e) {
            // If the send fails, the future fails at once with no timeout attached, and the map
            // entry is taken back out.
            pendingLists.remove(key, fut);
            fut.completeExceptionally(e);
            return fut;
        }
        // On reply, timeout or failure, the key is removed only if it still maps to this future.
        return fut.orTimeout(15, TimeUnit.SECONDS).whenComplete((r, ex) -> pendingLists.remove(key, fut));
    }

    /**
     * The returned future completes with the written file's path after it has been checked and, if
     * asked, opened.
     */
    public CompletableFuture<Path> download(SessionCryptoView session, String relPath, Path outOrNull, boolean openAfter) {
        if (!session.fileTransferAllowed()) {
            return CompletableFuture.failedFuture(new IllegalStateException("file transfer not allowed"));
        }
        String rel = SharePathUtil.normalizeRel(relPath);
        CompletableFuture<Path> fut = new CompletableFuture<>();
        Download d = new Download();
        d.relPath = rel;
        d.outHint = outOrNull;
        d.openAfter = openAfter;
        d.future = fut;
        d.session = session;
        // For example, session "s1" and path "a/b.txt" give "pending:s1:a/b.txt". The META RESP
        // and ERR handlers rebuild this key from the reply's relPath, so the peer must send the
        // same path back.
        String pendingKey = "pending:" + session.sessionId() + ":" + rel;
        downloads.put(pendingKey, d);
        try {
            // The default chunk size is only a request; the serving side clamps it and may lower
            // it.
            FileMetaPayload meta = FileMetaPayload.request(rel, FilePlaneBin.CHUNK_DEFAULT);
            sendMeta(session, meta);
            log.info("NSF1 META REQ relPath={} session={}", rel, session.sessionId());
        } catch (Exception e) {
            downloads.remove(pendingKey, d);
            fut.completeExceptionally(e);
            return fut;
        }
        // The timeout covers the whole transfer, not just the metadata reply. A failed download,
        // by timeout or shutdown too, leaves the map and closes its file.
        return fut.orTimeout(10, TimeUnit.MINUTES).whenComplete((p, ex) -> {
            if (ex != null) {
                downloads.remove(pendingKey, d);
                finishDownload(d, false);
            }
        });
    }

    /**
     * A null, blank or "{}" body lists the root, and the store filters the listing by the peer's
     * user id.
     */
    public void onShareListReq(SessionCryptoView session, String plaintextJson) throws Exception {
        ShareListRequest req = plaintextJson == null || plaintextJson.isBlank() || "{}".equals(plaintextJson.trim())
                ? ShareListRequest.root() : JsonCodec.mapper().readValue(plaintextJson, ShareListRequest.class);
        ShareListResponse resp = store.list(req, session.peerUserId());
        transport.sendEncrypted(session, "SHARE_LIST_RESP", JsonCodec.mapper().writeValueAsString(resp));
        log.info("SHARE_LIST_RESP path={} entries={} error={}", resp.path,
                resp.entries == null ? 0 : resp.entries.size(), resp.error);
    }

    /**
     * A response that matches no pending request is logged and otherwise dropped.
     */
    public void onShareListResp(SessionCryptoView session, String plaintextJson) throws Exception {
        ShareListResponse resp = JsonCodec.mapper().readValue(plaintextJson, ShareListResponse.class);
        String key = session.sessionId() + "|" + SharePathUtil.normalizeRel(resp.path);
        CompletableFuture<ShareListResponse> fut = pendingLists.remove(key);
        if (fut != null) {
            fut.complete(resp);
        } else {
            log.info("SHARE_LIST_RESP (unsolicited) path={} entries={}", resp.path,
                    resp.entries == null ? 0 : resp.entries.size());
        }
    }

    /**
     * The op is matched without regard to case, and an op other than CANCEL, REQ, RESP or ERR is
     * ignored without a log line.
     */
    public void onFileMeta(SessionCryptoView session, String plaintextJson) throws Exception {
        FileMetaPayload meta = JsonCodec.mapper().readValue(plaintextJson, FileMetaPayload.class);
        if ("CANCEL".equalsIgnoreCase(meta.op)) {
            // Scope "stream" limits the cancel to stream-range uploads; a blank relPath cancels
            // every path in the session.
            boolean streamOnly = "stream".equalsIgnoreCase(meta.scope);
            log.info("NSF1 CANCEL from peer session={} relPath={} scope={}",
                    session.sessionId(), meta.relPath, meta.scope);
            cancelUploadsForSession(session.sessionId(), streamOnly, meta.relPath);
            return;
        }
        if ("REQ".equalsIgnoreCase(meta.op)) {
            handleMetaReq(session, meta);
        } else if ("RESP".equalsIgnoreCase(meta.op)) {
            handleMetaResp(session, meta);
        } else if ("ERR".equalsIgnoreCase(meta.op)) {
            // ERR is looked up only under the pending key, so it has no effect once a download has
            // moved to its fileId key.
            String pendingKey = "pending:" + session.sessionId() + ":" + SharePathUtil.normalizeRel(meta.relPath);
            Download d = downloads.remove(pendingKey);
            if (d != null) {
                d.future.completeExceptionally(new IOException(meta.error == null ? "FILE_META ERR" : meta.error));
            }
            log.warn("FILE_META ERR relPath={} error={}", meta.relPath, meta.error);
        }
    }

    /**
     * Only the chunk whose offset equals the received count is written, which keeps the output
     * file contiguous.
     */
    public void onFileChunkBin(SessionCryptoView session, String fileId, long offset, boolean last, byte[] payload) throws Exception {
        Download d = downloads.get(fileId);
        // Unknown fileIds, including chunks that arrive before the META RESP has been handled, get
        // no ACK.
        if (d == null) {
            log.debug("NSF1 CHUNK unknown fileId={}", fileId);
            return;
        }
        if (payload == null) {
            payload = new byte[0];
        }
        // A duplicate or a chunk after a gap is dropped and answered with the current received
        // offset. That does not move the sender's acked value, so the missing data comes back
        // through the sender's head resend from acked.
        if (offset != d.received) {
            sendAck(session, fileId, d.received, false);
            return;
        }
        try {
            d.out.write(payload);
        } catch (IOException e) {
            // The future fails before the rethrow, and download()'s completion handler then
            // removes the entry and closes the stream.
            d.future.completeExceptionally(e);
            throw e;
        }
        d.received += payload.length;
        // For example, size 10000 with 4096-byte chunks gives received counts of 4096, 8192 and
        // 10000, and the third chunk completes the download even if its last flag is not set.
        boolean done = last || d.received >= d.size;
        sendAck(session, fileId, d.received, done);
        // Logs once each time a 512KB boundary is crossed: a 4096-byte chunk that takes received
        // from 520192 to 524288 gives 0, which is less than 4096.
        if (d.received % (512 * 1024) < payload.length || done) {
            log.info("FILE download progress fileId={} {}/{}", d.fileId, d.received, d.size);
        }
        if (done) {
            finishDownload(d, true);
        }
    }

    /**
     * ACKs carry a cumulative offset, and onAck only moves acked forward, so stale or repeated
     * ACKs change nothing. An ACK for an unknown fileId is ignored.
     */
    public void onAckBin(SessionCryptoView session, String fileId, long ackOffset, boolean done) {
        Upload up = uploads.get(fileId);
        if (up != null) {
            // The send loop sees the final ack itself.
            up.onAck(ackOffset);
        }
    }

    private void handleMetaReq(SessionCryptoView session, FileMetaPayload meta) throws Exception {
        if (!session.fileTransferAllowed()) {
            sendMeta(session, FileMetaPayload.error(meta.relPath, "file transfer disabled"));
            return;
        }
        // A path that does not resolve for this peer and a path that is not a regular file both
        // get the same "file not found" error.
        LocalShareStore.Resolved resolved = store.resolve(meta.relPath, session.peerUserId());
        if (resolved == null || !Files.isRegularFile(resolved.fsPath)) {
            sendMeta(session, FileMetaPayload.error(meta.relPath, "file not found"));
            return;
        }
        // A missing or non-positive chunk size falls back to the default before clamping.
        int chunk = meta.chunkSize == null || meta.chunkSize <= 0 ? FilePlaneBin.CHUNK_DEFAULT : meta.chunkSize;
        chunk = FilePlaneBin.clampChunkSize(chunk);
        // Direct (non-relay) peers outside the LAN get small chunks.
        if (!session.isRelay() && !isLikelyLanPeer(session.peerAddress())) {
            chunk = Math.min(chunk, FilePlaneBin.CHUNK_WAN_SAFE);
        }
        String fileId = UUID.randomUUID().toString().replace("-", "");
        long size = Files.size(resolved.fsPath);
        String name = resolved.fsPath.getFileName().toString();
        // A negative offset becomes 0, and an offset past the end is pulled back to the size:
        // offset 2000 on a 1000-byte file starts at 1000, leaving an empty range.
        long start = meta.offset == null ? 0L : Math.max(0L, meta.offset);
        if (start > size) {
            start = size;
        }
        // A length of null or below zero runs to the end of the file, and 0 asks for metadata
        // only. For example, size 1000, offset 200 and length 500 give end 700 and a response
        // length of 500, while length 5000 is capped at end 1000.
        boolean metaOnly = meta.length != null && meta.length == 0L;
        long end = size;
        if (!metaOnly && meta.length != null && meta.length > 0L) {
            end = Math.min(size, start + meta.length);
        }
        final boolean streamRange = FileMetaPayload.isStreamRange(meta);
        FileMetaPayload resp = FileMetaPayload.response(fileId, meta.relPath, name, size, chunk, null);
        resp.offset = start;
        resp.length = metaOnly ? 0L : (end - start);
        // No upload is created for metadata-only or empty ranges, and those requests cancel
        // nothing.
        if (metaOnly || start >= end) {
            sendMeta(session, resp);
            log.info("NSF1 META RESP fileId={} size={} range=[{},{}) metaOnly={} relPath={}",
                    fileId, size, start, end, metaOnly, meta.relPath);
            return;
        }
        // A new range request for the same path cancels this session's earlier uploads of that
        // path; a stream-range request cancels only stream-range ones.
        cancelUploadsForSession(session.sessionId(), streamRange, meta.relPath);
        // The RESP carrying the fileId is sent before the sender task is queued.
        sendMeta(session, resp);
        log.info("NSF1 META RESP fileId={} size={} range=[{},{}) metaOnly={} stream={} chunk={} relPath={}",
                fileId, size, start, end, metaOnly, streamRange, chunk, meta.relPath);
        Upload up = new Upload();
        up.fileId = fileId;
        up.relPath = meta.relPath;
        up.streamRange = streamRange;
        up.path = resolved.fsPath;
        up.size = size;
        up.chunkSize = chunk;
        up.startOffset = start;
        up.endOffset = end;
        // offset is the next byte to send and acked is the peer's cumulative ACK, and both start
        // at the range start.
        up.offset = start;
        up.acked = start;
        up.session = session;
        // The upload is registered before the task runs so that early ACKs can find it.
        uploads.put(fileId, up);
        sendExecutorFor(session.sessionId()).execute(() -> sendChunks(up));
    }

    private void sendChunks(Upload up) {
        // The upload may have been cancelled while its task was still queued, for example by a
        // newer request for the same path.
        if (up.cancelled) {
            log.info("NSF1 upload skip (already cancelled) fileId={}", up.fileId);
            uploads.remove(up.fileId, up);
            return;
        }
        log.info("NSF1 upload begin fileId={} range=[{},{}) win={}", up.fileId,
                up.startOffset, up.endOffset, up.sendWindowBytes);
        try (RandomAccessFile raf = new RandomAccessFile(up.path.toFile(), "r")) {
            boolean sentAny = false;
            int idlePolls = 0;
            int headRexmits = 0;
            while (up.acked < up.endOffset && !up.cancelled) {
                // An ACK beyond what was sent pulls the send position forward instead of resending
                // acknowledged bytes.
                if (up.offset < up.acked) {
                    up.offset = up.acked;
                }
                long before = up.offset;
                sendNextWindow(up, raf);
                if (up.offset > before && !sentAny) {
                    sentAny = true;
                    log.info("NSF1 upload first chunk fileId={} off={} -> {}",
                            up.fileId, before, up.offset);
                }
                if (up.acked >= up.endOffset || up.cancelled) {
                    break;
                }
                // The loop waits only when the window is full or everything has been sent;
                // otherwise it returns to refilling straight away.
                long inFlight = Math.max(0, up.offset - up.acked);
                boolean windowFull = inFlight >= up.sendWindowBytes;
                boolean allSent = up.offset >= up.endOffset;
                if (windowFull || allSent) {
                    long ackedBefore = up.acked;
                    // Any advance of acked within one poll counts as progress. A cancel also
                    // returns true, and the loop condition then ends the loop.
                    if (up.waitAckAtLeast(ackedBefore + 1, ACK_POLL_MS)) {
                        idlePolls = 0;
                        if (up.offset < up.acked) {
                            up.offset = up.acked;
                        }
                        // Each advancing ACK counts as one clean round, and three of them double
                        // the window.
                        up.onAckProgress();
                        continue;
                    }
                    if (up.cancelled) {
                        break;
                    }
                    idlePolls++;
                    // Fast retransmit of the head chunk after a short idle (~0.24s).
                    if (idlePolls >= FAST_REXMIT_POLLS) {
                        idlePolls = 0;
                        resendHeadChunk(up, raf);
                        // The 201st head resend ends the upload, and the finally block removes it
                        // without telling the receiver.
                        if (++headRexmits > MAX_HEAD_REXMIT) {
                            log.warn("NSF1 upload timeout fileId={} acked={} offset={} end={}",
                                    up.fileId, up.acked, up.offset, up.endOffset);
                            return;
                        }
                        if (headRexmits == 1 || headRexmits % 10 == 0) {
                            log.info("NSF1 upload head-rexmit #{} fileId={} at={} inFlight={} win={}",
                                    headRexmits, up.fileId, up.acked, up.offset - up.acked, up.sendWindowBytes);
                        }
                        // Every fifth head resend halves the window, easing the load on a path
                        // that is losing chunks.
                        if (headRexmits % 5 == 0) {
                            up.shrinkWindow();
                        }
                    }
                    continue;
                }
                // Window partially open: do not sleep; refill immediately.
                idlePolls = 0;
            }
            if (up.cancelled) {
                log.info("NSF1 upload cancelled fileId={} bytes={}", up.fileId, up.acked - up.startOffset);
                return;
            }
            log.info("NSF1 upload complete fileId={} bytes={} headRexmits={}",
                    up.fileId, up.acked - up.startOffset, headRexmits);
        } catch (InterruptedException e) {
            // Restores the interrupt flag after shutdownNow interrupts a wait.
            Thread.currentThread().interrupt();
            log.info("NSF1 upload interrupted fileId={}", up.fileId);
        } catch (Exception e) {
            log.warn("NSF1 upload failed fileId={}: {}", up.fileId, e.getMessage());
        } finally {
            uploads.remove(up.fileId, up);
        }
    }

    /**
     * Send as many new chunks as the current in-flight window allows, without
     * waiting for ACKs after each packet.
     */
    private void sendNextWindow(Upload up, RandomAccessFile raf) throws Exception {
        // The chunk size is clamped again on every call, and the buffer is sized to it.
        up.chunkSize = FilePlaneBin.clampChunkSize(up.chunkSize);
        if (up.offset < up.acked) {
            up.offset = up.acked;
        }
        byte[] buf = new byte[up.chunkSize];
        // Larger bursts for small chunks (<=2KB).
        int burstCap = up.chunkSize <= 2048 ? 16 : MAX_CHUNKS_PER_BURST;
        for (int burst = 0;
             up.offset < up.endOffset
                 && (up.offset - up.acked) < up.sendWindowBytes
                 && !up.cancelled
                 && burst < burstCap;
             burst++) {
            raf.seek(up.offset);
            int want = (int) Math.min(buf.length, up.endOffset - up.offset);
            int n = raf.read(buf, 0, want);
            // A read that returns nothing, such as when the file has shrunk since its size was
            // read, ends the burst.
            if (n <= 0) {
                break;
            }
            // The last flag is measured against the range end, not the file size, so a range
            // upload marks its own final chunk.
            boolean last = up.offset + n >= up.endOffset;
            // A full read sends the buffer itself, while a short read sends a copy trimmed to n
            // bytes.
            byte[] slice = n == buf.length ? buf : Arrays.copyOf(buf, n);
            byte[] plain = FilePlaneBin.encodeChunkPlain(up.fileId, up.offset, last, slice);
            transport.sendFilePlane(up.session, FilePlaneBin.TYPE_CHUNK, plain);
            up.offset += n;
        }
    }

    /**
     * Resends exactly one chunk starting at acked, the first byte the receiver lacks, because the
     * receiver accepts only the chunk at its received offset.
     */
    private void resendHeadChunk(Upload up, RandomAccessFile raf) throws Exception {
        if (up.acked >= up.endOffset || up.cancelled) {
            return;
        }
        up.chunkSize = FilePlaneBin.clampChunkSize(up.chunkSize);
        raf.seek(up.acked);
        int want = (int) Math.min(up.chunkSize, up.endOffset - up.acked);
        byte[] buf = new byte[want];
        int n = raf.read(buf, 0, want);
        if (n <= 0) {
            return;
        }
        byte[] slice = n == buf.length ? buf : Arrays.copyOf(buf, n);
        boolean last = up.acked + n >= up.endOffset;
        byte[] plain = FilePlaneBin.encodeChunkPlain(up.fileId, up.acked, last, slice);
        transport.sendFilePlane(up.session, FilePlaneBin.TYPE_CHUNK, plain);
    }

    private void handleMetaResp(SessionCryptoView session, FileMetaPayload meta) throws Exception {
        String pendingKey = "pending:" + session.sessionId() + ":" + SharePathUtil.normalizeRel(meta.relPath);
        // The pending entry is taken out here and put back under the fileId once its output stream
        // is open.
        Download d = downloads.remove(pendingKey);
        if (d == null) {
            log.warn("FILE_META RESP without pending download fileId={}", meta.fileId);
            return;
        }
        d.fileId = meta.fileId;
        // A missing size is treated as 0, which finishes the download at once.
        d.size = meta.size == null ? 0L : meta.size;
        d.chunkSize = meta.chunkSize == null ? FilePlaneBin.CHUNK_DEFAULT : FilePlaneBin.clampChunkSize(meta.chunkSize);
        d.sha256 = meta.sha256;
        // If the peer sends no name, the last element of the requested path is used.
        String fileName = meta.name != null && !meta.name.isBlank() ? meta.name : Path.of(d.relPath).getFileName().toString();
        // Keep only the last name element so a peer-supplied name cannot leave the download dir.
        Path baseName = Path.of(fileName).getFileName();
        if (baseName != null) {
            fileName = baseName.toString();
        }
        // A caller-supplied output path is used instead of the name in the download directory.
        d.outFile = d.outHint != null ? d.outHint.toAbsolutePath().normalize() : downloadDir.resolve(fileName).toAbsolutePath().normalize();
        try {
            Files.createDirectories(d.outFile.getParent());
            // Files.newOutputStream with no options creates the file or truncates an existing one.
            d.out = Files.newOutputStream(d.outFile);
        } catch (IOException e) {
            d.future.completeExceptionally(e);
            throw e;
        }
        d.received = 0L;
        // The download becomes reachable by fileId only after its stream is open; any chunk that
        // arrives earlier is dropped without an ACK.
        downloads.put(d.fileId, d);
        log.info("FILE download begin fileId={} size={} -> {}", d.fileId, d.size, d.outFile);
        // A zero-size file expects no chunks, so it completes here and gets an empty file.
        if (d.size == 0) {
            finishDownload(d, true);
        }
    }

    /** True when the peer address looks like a LAN/private interface. */
    private static boolean isLikelyLanPeer(SocketAddress addr) {
        if (!(addr instanceof InetSocketAddress isa)) {
            return false;
        }
        InetAddress a = isa.getAddress();
        if (a == null) {
            return false;
        }
        // Covers the wildcard address, loopback, link-local ranges (169.254/16, fe80::/10) and the
        // IPv4 private ranges 10/8, 172.16/12 and 192.168/16.
        return a.isAnyLocalAddress() || a.isLoopbackAddress()
                || a.isLinkLocalAddress() || a.isSiteLocalAddress();
    }

    private void sendMeta(SessionCryptoView session, FileMetaPayload meta) throws Exception {
        // META frames are UTF-8 JSON sent on the file plane, not as encrypted control messages.
        byte[] plain = JsonCodec.mapper().writeValueAsString(meta).getBytes(StandardCharsets.UTF_8);
        transport.sendFilePlane(session, FilePlaneBin.TYPE_META, plain);
    }

    private void sendAck(SessionCryptoView session, String fileId, long ackOffset, boolean done) throws Exception {
        byte[] plain = FilePlaneBin.encodeAckPlain(fileId, ackOffset, done);
        transport.sendFilePlane(session, FilePlaneBin.TYPE_ACK, plain);
    }

    private void finishDownload(Download d, boolean ok) {
        // Called for zero-size files, for the final chunk, and on failure. The stream is closed
        // before the future completes, except after a timeout or shutdown, which fail it first.
        if (d.fileId != null) {
            downloads.remove(d.fileId);
        }
        try {
            if (d.out != null) {
                d.out.close();
            }
        } catch (IOException ignored) {
        }
        // The stream is already closed when the failure is reported, and a future that has already
        // failed stays as it is.
        if (!ok) {
            d.future.completeExceptionally(new IOException("download failed"));
            return;
        }
        try {
            // The hash is checked only when the peer supplied one, and it is computed over the
            // file after it has been closed.
            if (d.sha256 != null && !d.sha256.isBlank()) {
                String actual = LocalShareStore.sha256Hex(d.outFile);
                if (!d.sha256.equalsIgnoreCase(actual)) {
                    d.future.completeExceptionally(new IOException("sha256 mismatch"));
                    return;
                }
            }
            log.info("FILE download complete -> {}", d.outFile);
            if (d.openAfter) {
                // The file is opened only after the hash check has passed.
                OsFileOpen.open(d.outFile);
                log.info("OPEN local file {}", d.outFile);
            }
            d.future.complete(d.outFile);
        } catch (Exception e) {
            d.future.completeExceptionally(e);
        }
    }

    /**
     * State of one incoming transfer. received is both the next offset to accept and the value
     * sent back in each ACK.
     */
    private static class Download {
        String fileId;
        String relPath;
        Path outHint;
        Path outFile;
        OutputStream out;
        long size;
        int chunkSize;
        long received;
        String sha256;
        boolean openAfter;
        SessionCryptoView session;
        CompletableFuture<Path> future;
    }

    /**
     * State of one outgoing range. Only the send thread changes offset and the window fields,
     * while onAck raises acked under the lock from the thread delivering ACKs.
     */
    private static class Upload {
        String fileId;
        String relPath;
        boolean streamRange;
        Path path;
        long size;
        int chunkSize;
        long startOffset;
        long endOffset;
        long offset;
        long acked;
        int sendWindowBytes = SEND_WINDOW_INITIAL;
        int cleanAckRounds = 0;
        SessionCryptoView session;
        volatile boolean cancelled;
        private final Object lock = new Object();

        /**
         * For example, 128KB becomes 256KB after three clean rounds, and further growth stops at
         * FilePlaneBin.SEND_WINDOW_BYTES.
         */
        void onAckProgress() {
            cleanAckRounds++;
            if (cleanAckRounds >= 3) {
                cleanAckRounds = 0;
                long next = ((long) sendWindowBytes) * 2;
                // Window grows up to 256KB.
                if (next > FilePlaneBin.SEND_WINDOW_BYTES) {
                    next = FilePlaneBin.SEND_WINDOW_BYTES;
                }
                sendWindowBytes = (int) next;
            }
        }

        /**
         * Clears the clean-round count, so growth must start over after a shrink. For example,
         * 128KB becomes 64KB, then 32KB.
         */
        void shrinkWindow() {
            cleanAckRounds = 0;
            int next = sendWindowBytes / 2;
            if (next < SEND_WINDOW_MIN) {
                next = SEND_WINDOW_MIN;
            }
            sendWindowBytes = next;
        }

        /**
         * Only a larger offset is stored, so acked never moves backward, and waiters are woken
         * only on a real advance.
         */
        void onAck(long ackOffset) {
            synchronized (lock) {
                if (ackOffset > acked) {
                    acked = ackOffset;
                    lock.notifyAll();
                }
            }
        }

        /**
         * The flag is set before notifying under the lock, so a waiter that wakes sees the cancel.
         */
        void cancel() {
            cancelled = true;
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        /** @return true when acked >= minAckedExclusive or the upload was cancelled; false on timeout. */
        boolean waitAckAtLeast(long minAckedExclusive, long timeoutMs) throws InterruptedException {
            // The wait is recomputed against a fixed deadline so that spurious or unrelated
            // wakeups do not stretch the total wait. The caller passes acked+1, so any advance
            // counts.
            long deadline = System.currentTimeMillis() + timeoutMs;
            synchronized (lock) {
                while (acked < minAckedExclusive) {
                    if (cancelled) {
                        return true;
                    }
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        return false;
                    }
                    lock.wait(left);
                }
                return true;
            }
        }
    }
}
