/*
 * Two ShareFileHandler instances are wired back to back through Link, a transport that calls the
 * peer handler directly, so one serves a share folder and the other downloads from it without
 * sockets or encryption. Setup writes the same 50,000 seeded random bytes to data.bin and
 * other.bin in one share that only the server knows. Every FILE_META and chunk the server sends is
 * recorded in fromServer, and the tests read that list to check range replies, zero-length
 * requests, stream cancellation and error replies. Where chunks are counted or read, the tests
 * first wait with fixed sleeps.
 */
package com.raltatra.headless;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltatra.protocol.JsonCodec;
import com.raltatra.protocol.share.FileMetaPayload;
import com.raltatra.protocol.share.FilePlaneBin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import javax.crypto.SecretKey;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A serving and a requesting handler back to back over an in-memory transport. */
class ShareFileHandlerTest {
    /**
     * JUnit gives each test a fresh folder holding the share, the client's dl folder and the
     * stalled test's part file.
     */
    @TempDir
    Path dir;
    /**
     * Filled from Random(7) in handlers, so every run serves identical content and a range can be
     * checked against Arrays.copyOfRange of this array.
     */
    final byte[] data = new byte[50_000];
    /** FILE_META and CHUNKs the server sends. */
    final List<Object> fromServer = new CopyOnWriteArrayList<>();
    /**
     * The client's Link passes serverView with every message, so this is the session as the server
     * sees it; flipping its allowed flag makes the server refuse.
     */
    final View serverView = new View(true);
    final View clientView = new View(true);
    ShareFileHandler server;
    ShareFileHandler client;

    /**
     * Every view reports session s1, so the single onSessionClosed("s1") in close covers all of
     * them; only allowed can change.
     */
    static final class View implements ShareFileHandler.SessionCryptoView {
        boolean allowed;

        View(boolean allowed) { this.allowed = allowed; }
        public boolean fileTransferAllowed() { return allowed; }
        public String sessionId() { return "s1"; }
        public String deviceId() { return "d"; }
        /**
         * The Link hands plaintext straight to the peer, so no session key is needed and this
         * gives null.
         */
        public SecretKey aesKey() { return null; }
        public boolean isRelay() { return false; }
        public SocketAddress peerAddress() { return new InetSocketAddress("127.0.0.1", 9); }
        public long peerUserId() { return 2; }
    }

    /** Hands each message to the other handler; optionally records it. */
    record Link(ShareFileHandler[] to, ShareFileHandler.SessionCryptoView view, List<Object> record)
            implements ShareFileHandler.Transport {
        /**
         * SHARE_LIST_REQ goes to the peer's onShareListReq and any other type is treated as a list
         * response; peer failures are wrapped so the sender sees an IOException.
         */
        public void sendEncrypted(ShareFileHandler.SessionCryptoView s, String type, String text) throws IOException {
            try {
                if ("SHARE_LIST_REQ".equals(type)) {
                    to[0].onShareListReq(view, text);
                } else {
                    to[0].onShareListResp(view, text);
                }
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        /**
         * Any type other than META or CHUNK is decoded as an ACK; only metas and chunks are
         * recorded, and only when record is not null, which is the server's Link.
         */
        public void sendFilePlane(ShareFileHandler.SessionCryptoView s, byte type, byte[] plain) throws IOException {
            try {
                if (type == FilePlaneBin.TYPE_META) {
                    if (record != null) {
                        // The meta is parsed separately for the record, so lastMeta can read
                        // fields such as fileId, offset and length.
                        record.add(JsonCodec.mapper().readValue(plain, FileMetaPayload.class));
                    }
                    to[0].onFileMeta(view, new String(plain, StandardCharsets.UTF_8));
                } else if (type == FilePlaneBin.TYPE_CHUNK) {
                    FilePlaneBin.ChunkPlain c = FilePlaneBin.decodeChunkPlain(plain);
                    if (record != null) {
                        record.add(c);
                    }
                    to[0].onFileChunkBin(view, c.fileId, c.offset, c.last, c.data);
                } else {
                    FilePlaneBin.AckPlain a = FilePlaneBin.decodeAckPlain(plain);
                    to[0].onAckBin(view, a.fileId, a.ackOffset, a.done);
                }
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
    }

    @BeforeEach
    void handlers() throws Exception {
        new Random(7).nextBytes(data);
        Path share = Files.createDirectories(dir.resolve("share"));
        Files.write(share.resolve("data.bin"), data);
        Files.write(share.resolve("other.bin"), data);
        // Tests address the files in this item with the share0 prefix.
        HeadlessMain.ShareItem item = ShareAclTest.share(null, List.of(), List.of(), List.of(), List.of());
        item.path = share.toString();
        // One-element arrays break the cycle: each Link needs the other handler, which exists only
        // after both constructors ran, so the slots are filled afterwards.
        ShareFileHandler[] toClient = new ShareFileHandler[1];
        ShareFileHandler[] toServer = new ShareFileHandler[1];
        server = new ShareFileHandler(new LocalShareStore(List.of(item)), dir.resolve("unused"),
                new Link(toClient, clientView, fromServer));
        client = new ShareFileHandler(new LocalShareStore(List.of()), dir.resolve("dl"),
                new Link(toServer, serverView, null));
        toClient[0] = client;
        toServer[0] = server;
    }

    @AfterEach
    void close() {
        server.onSessionClosed("s1");
    }

    /**
     * Sends a request straight into the server with serverView, skipping the client; the reply
     * still goes out over the server's Link, so it is recorded and also delivered to the client.
     */
    void request(FileMetaPayload meta) throws Exception {
        server.onFileMeta(serverView, JsonCodec.mapper().writeValueAsString(meta));
    }

    /**
     * Searches from the end so it finds the reply to the latest request; tests call it right after
     * request without waiting, so the reply meta must be recorded before onFileMeta returns.
     */
    FileMetaPayload lastMeta() {
        for (int i = fromServer.size() - 1; i >= 0; i--) {
            if (fromServer.get(i) instanceof FileMetaPayload m) {
                return m;
            }
        }
        throw new AssertionError("no FILE_META");
    }

    /**
     * Counts every recorded chunk for the id, resends included, which is how the cancel test tells
     * a live upload from a stopped one.
     */
    long chunksOf(String fileId) {
        return fromServer.stream().filter(o -> o instanceof FilePlaneBin.ChunkPlain c && c.fileId.equals(fileId)).count();
    }

    @Test
    void downloadAndRangeServeExactBytes() throws Exception {
        Path out = client.download(clientView, "share0/data.bin", null, false).get();
        assertArrayEquals(data, Files.readAllBytes(out));

        // Range offset 1000, length 5000 at chunk size 8192: since 5000 fits in one chunk, a
        // single chunk at offset 1000 marked last must carry bytes 1000 to 5999.
        request(FileMetaPayload.requestRange("share0/data.bin", 8192, 1000, 5000));
        FileMetaPayload resp = lastMeta();
        assertEquals(1000L, resp.offset);
        assertEquals(5000L, resp.length);
        Thread.sleep(100);
        // The first chunk is taken as the entry right after the reply meta in the record.
        FilePlaneBin.ChunkPlain first = (FilePlaneBin.ChunkPlain) fromServer.get(fromServer.indexOf(resp) + 1);
        assertEquals(1000L, first.offset);
        assertTrue(first.last);
        assertArrayEquals(Arrays.copyOfRange(data, 1000, 6000), first.data);
    }

    @Test
    void zeroLengthAnswersMetadataOnly() throws Exception {
        // Length 0 must still yield a RESP carrying the full size of 50,000, and no chunk for that
        // file id even after 300 ms.
        request(FileMetaPayload.requestRange("share0/data.bin", 8192, 0, 0));
        FileMetaPayload resp = lastMeta();
        assertEquals("RESP", resp.op);
        assertEquals(50_000L, resp.size);
        assertEquals(0L, resp.length);
        Thread.sleep(300);
        assertEquals(0, chunksOf(resp.fileId));
    }

    @Test
    void streamCancelStopsOnlyStreamUploads() throws Exception {
        // A full download of data.bin is started beside a 40,000-byte range of other.bin; only the
        // range counts as a stream.
        request(FileMetaPayload.request("share0/data.bin", 8192));
        String full = lastMeta().fileId;
        request(FileMetaPayload.requestRange("share0/other.bin", 8192, 0, 40_000));
        String stream = lastMeta().fileId;
        // The cancel names no file id, yet it must stop the range upload while the full upload
        // keeps going.
        request(FileMetaPayload.cancelStream(null));
        Thread.sleep(200);
        // Counts are taken after a 200 ms settle; over the next 800 ms the full upload's count
        // must grow while the stream's must not change.
        long fullBefore = chunksOf(full);
        long streamBefore = chunksOf(stream);
        Thread.sleep(800);
        assertTrue(chunksOf(full) > fullBefore, "full upload keeps resending");
        assertEquals(streamBefore, chunksOf(stream));
    }

    @Test
    void shutdownEndsAStalledDownload() throws Exception {
        // A transport that drops everything, so nothing answers this handler and the test feeds it
        // messages by hand.
        ShareFileHandler lone = new ShareFileHandler(new LocalShareStore(List.of()), dir.resolve("dl"),
                new ShareFileHandler.Transport() {
                    public void sendEncrypted(ShareFileHandler.SessionCryptoView s, String type, String text) {}
                    public void sendFilePlane(ShareFileHandler.SessionCryptoView s, byte type, byte[] plain) {}
                });
        Path out = dir.resolve("part.bin");
        var fut = lone.download(clientView, "share0/data.bin", out, false);
        // A 10-byte file: after 4 bytes at offset 0, not last, the download stalls until shutdown
        // fails its future.
        FileMetaPayload resp = FileMetaPayload.response("f1", "share0/data.bin", "data.bin", 10L, 8192, null);
        lone.onFileMeta(clientView, JsonCodec.mapper().writeValueAsString(resp));
        lone.onFileChunkBin(clientView, "f1", 0, false, new byte[4]);
        lone.shutdown();
        assertThrows(ExecutionException.class, fut::get);
        // A chunk arriving after shutdown must not be written, so the part file stays at the 4
        // bytes received before.
        lone.onFileChunkBin(clientView, "f1", 4, false, new byte[4]);
        assertEquals(4, Files.size(out));
    }

    @Test
    void errorRepliesFailTheDownload() {
        ExecutionException dirPath = assertThrows(ExecutionException.class,
                () -> client.download(clientView, "share0", null, false).get());
        assertEquals("file not found", dirPath.getCause().getMessage());

        serverView.allowed = false;
        ExecutionException refused = assertThrows(ExecutionException.class,
                () -> client.download(clientView, "share0/data.bin", null, false).get());
        assertEquals("file transfer disabled", refused.getCause().getMessage());
        // A view that disallows transfer makes requestList fail with IllegalStateException rather
        // than with a server message.
        ExecutionException noList = assertThrows(ExecutionException.class,
                () -> client.requestList(new View(false), "").get());
        assertInstanceOf(IllegalStateException.class, noList.getCause());
    }
}
