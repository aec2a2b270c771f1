/*
 * Builds and parses the binary file-plane packets that carry file chunks and acknowledgements. A
 * frame is four magic bytes, a version byte, a type byte and two zero reserved bytes, then a
 * length-prefixed session id, a length-prefixed device id, and the sealed body as the rest of the
 * packet. The sealed body's plaintext comes from encodeChunkPlain or encodeAckPlain and is read
 * back by the matching decode method; this class only carries the sealed bytes and never opens
 * them. Bad input is mostly reported by returning null rather than by throwing.
 */
package com.raltatra.protocol.share;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * File-plane v1 binary frames for CHUNK and ACK.
 * Wire: 8-byte header + session/device ids + sealed body (at least 28 bytes).
 */
public final class FilePlaneBin {
    private FilePlaneBin() {}

    /**
     * These four bytes open every frame and are the only thing isFilePlanePacket checks besides
     * length.
     */
    public static final byte MAGIC0 = 'N';
    public static final byte MAGIC1 = 'S';
    public static final byte MAGIC2 = 'F';
    public static final byte MAGIC3 = '1';

    public static final byte VER = 1;
    public static final byte TYPE_CHUNK = 1;
    public static final byte TYPE_ACK = 2;
    public static final byte TYPE_META = 3;

    public static final int CHUNK_DEFAULT = 8192;
    public static final int CHUNK_MAX = 8192;
    /** Smaller chunk size for WAN paths. */
    public static final int CHUNK_WAN_SAFE = 1024;
    /** Send window in bytes. */
    public static final int SEND_WINDOW_BYTES = 256 * 1024;

    public static boolean isFilePlanePacket(byte[] pkt, int off, int len) {
        return len >= 8
                && pkt[off] == MAGIC0 && pkt[off + 1] == MAGIC1
                && pkt[off + 2] == MAGIC2 && pkt[off + 3] == MAGIC3;
    }

    public static boolean isFilePlanePacket(byte[] pkt) {
        return pkt != null && isFilePlanePacket(pkt, 0, pkt.length);
    }

    /**
     * Non-positive requests fall back to the default, then the result is held to the range 512 to
     * CHUNK_MAX: 0 gives 8192, 20000 gives 8192, 100 gives 512.
     */
    public static int clampChunkSize(int requested) {
        int c = requested > 0 ? requested : CHUNK_DEFAULT;
        if (c > CHUNK_MAX) c = CHUNK_MAX;
        if (c < 512) c = 512;
        return c;
    }

    /** v1 envelope (session-addressed): N S F 1 ver type rsv1 rsv2 sidLen sid devLen dev sealed(...). */
    public static byte[] buildFrame(byte type, byte[] sessionId, byte[] deviceId, byte[] sealed) {
        // Each id length must fit in the single unsigned length byte written before it, so ids
        // longer than 255 bytes are refused with null.
        if (sessionId == null || deviceId == null || sealed == null || sessionId.length > 255 || deviceId.length > 255) {
            return null;
        }
        // Eight header bytes plus two length bytes plus the three bodies; for a 3-byte session id,
        // 5-byte device id and 28-byte sealed body that is 8+2+3+5+28 = 46 bytes.
        byte[] out = new byte[8 + 2 + sessionId.length + deviceId.length + sealed.length];
        int i = 0;
        out[i++] = MAGIC0; out[i++] = MAGIC1; out[i++] = MAGIC2; out[i++] = MAGIC3;
        out[i++] = VER;
        out[i++] = type;
        out[i++] = 0; out[i++] = 0; // rsv1 rsv2
        // The cast keeps the low eight bits, which is exact because the length was already checked
        // to be at most 255.
        out[i++] = (byte) sessionId.length;
        System.arraycopy(sessionId, 0, out, i, sessionId.length);
        i += sessionId.length;
        out[i++] = (byte) deviceId.length;
        System.arraycopy(deviceId, 0, out, i, deviceId.length);
        i += deviceId.length;
        System.arraycopy(sealed, 0, out, i, sealed.length);
        return out;
    }

    /**
     * Holds the arrays it is given without copying them; parseFrame passes it fresh copies, so a
     * parsed frame does not share the packet buffer.
     */
    public static final class Frame {
        public final byte type;
        public final byte[] sessionId;
        public final byte[] deviceId;
        public final byte[] sealed;

        public Frame(byte type, byte[] sessionId, byte[] deviceId, byte[] sealed) {
            this.type = type;
            this.sessionId = sessionId;
            this.deviceId = deviceId;
            this.sealed = sealed;
        }

        public String sessionIdUtf8() { return new String(sessionId, StandardCharsets.UTF_8); }
        public String deviceIdUtf8() { return new String(deviceId, StandardCharsets.UTF_8); }
    }

    /**
     * Walks the packet with cursor p, checking before each length byte that one is present and
     * before each id that its full length is present, so a truncated packet yields null instead of
     * an index error.
     */
    public static Frame parseFrame(byte[] pkt, int off, int len) {
        if (!isFilePlanePacket(pkt, off, len)) return null;
        // The version byte is masked to 0..255 before comparing, so only an exact VER is accepted;
        // the reserved bytes at off+6 and off+7 are skipped without being checked.
        if ((pkt[off + 4] & 0xFF) != VER) return null;
        byte type = pkt[off + 5];
        int p = off + 8;
        int end = off + len;
        if (p >= end) return null;
        int sidLen = pkt[p++] & 0xFF;
        if (p + sidLen > end) return null;
        byte[] sid = Arrays.copyOfRange(pkt, p, p + sidLen);
        p += sidLen;
        if (p >= end) return null;
        int devLen = pkt[p++] & 0xFF;
        if (p + devLen > end) return null;
        byte[] dev = Arrays.copyOfRange(pkt, p, p + devLen);
        p += devLen;
        // Everything after the device id is the sealed body, so frames carry no body length and
        // one packet holds exactly one frame.
        byte[] sealed = Arrays.copyOfRange(pkt, p, end);
        // A body shorter than 12 + 16 = 28 bytes is rejected, which matches the minimum sealed
        // size stated above.
        if (sealed.length < 12 + 16) return null;
        return new Frame(type, sid, dev, sealed);
    }

    public static Frame parseFrame(byte[] pkt) {
        return pkt == null ? null : parseFrame(pkt, 0, pkt.length);
    }

    // ── CHUNK plaintext ────────────────────────────────────────────────────────
    public static byte[] encodeChunkPlain(byte[] fileId, long offset, boolean last, byte[] data) {
        if (fileId == null || fileId.length > 255) return null;
        // A null payload is encoded as zero data bytes, so the plaintext is still 10 + fileId
        // length bytes.
        if (data == null) data = new byte[0];
        // flen | fileId | offset u64 | last u8 | data
        byte[] out = new byte[1 + fileId.length + 8 + 1 + data.length];
        int i = 0;
        out[i++] = (byte) fileId.length;
        System.arraycopy(fileId, 0, out, i, fileId.length);
        i += fileId.length;
        // The offset is written big-endian as 8 bytes; the name says u64, but the value is a Java
        // long, so a negative offset is written as its two's-complement bytes.
        putU64Be(out, i, offset);
        i += 8;
        out[i++] = (byte) (last ? 1 : 0);
        System.arraycopy(data, 0, out, i, data.length);
        return out;
    }

    public static byte[] encodeChunkPlain(String fileId, long offset, boolean last, byte[] data) {
        // The String form encodes the id as UTF-8 and needs a non-null fileId, since getBytes is
        // called on it directly.
        return encodeChunkPlain(fileId.getBytes(StandardCharsets.UTF_8), offset, last, data);
    }

    public static final class ChunkPlain {
        public final String fileId;
        public final long offset;
        public final boolean last;
        public final byte[] data;

        public ChunkPlain(String fileId, long offset, boolean last, byte[] data) {
            this.fileId = fileId;
            this.offset = offset;
            this.last = last;
            this.data = data;
        }
    }

    public static ChunkPlain decodeChunkPlain(byte[] plain) {
        // Ten bytes is the smallest valid plaintext: one length byte, an empty id, eight offset
        // bytes and one last byte.
        if (plain == null || plain.length < 10) return null;
        int i = 0;
        int flen = plain[i++] & 0xFF;
        // Checks that the id, offset and last byte fit; whatever follows is the data, which may be
        // empty. With flen 3 and 14 bytes in all, 1+3+8+1 = 13 fits and the data is 1 byte.
        if (i + flen + 8 + 1 > plain.length) return null;
        String fileId = new String(plain, i, flen, StandardCharsets.UTF_8);
        i += flen;
        long offset = getU64Be(plain, i);
        i += 8;
        // Only the lowest bit of the last byte is read here, while decodeAckPlain treats any
        // nonzero done byte as true.
        boolean last = (plain[i++] & 1) != 0;
        byte[] data = Arrays.copyOfRange(plain, i, plain.length);
        return new ChunkPlain(fileId, offset, last, data);
    }

    // ── ACK plaintext ──────────────────────────────────────────────────────────
    public static byte[] encodeAckPlain(byte[] fileId, long ackOffset, boolean done) {
        if (fileId == null || fileId.length > 255) return null;
        byte[] out = new byte[1 + fileId.length + 8 + 1];
        int i = 0;
        out[i++] = (byte) fileId.length;
        System.arraycopy(fileId, 0, out, i, fileId.length);
        i += fileId.length;
        putU64Be(out, i, ackOffset);
        i += 8;
        // The ACK plaintext has no data after the done byte, so its length is exactly 10 + fileId
        // length.
        out[i] = (byte) (done ? 1 : 0);
        return out;
    }

    public static byte[] encodeAckPlain(String fileId, long ackOffset, boolean done) {
        return encodeAckPlain(fileId.getBytes(StandardCharsets.UTF_8), ackOffset, done);
    }

    public static final class AckPlain {
        public final String fileId;
        public final long ackOffset;
        public final boolean done;

        public AckPlain(String fileId, long ackOffset, boolean done) {
            this.fileId = fileId;
            this.ackOffset = ackOffset;
            this.done = done;
        }
    }

    public static AckPlain decodeAckPlain(byte[] plain) {
        if (plain == null || plain.length < 10) return null;
        int i = 0;
        int flen = plain[i++] & 0xFF;
        if (i + flen + 8 + 1 > plain.length) return null;
        String fileId = new String(plain, i, flen, StandardCharsets.UTF_8);
        i += flen;
        long ackOffset = getU64Be(plain, i);
        i += 8;
        // Any nonzero byte counts as done.
        boolean done = (plain[i] & 0xFF) != 0;
        return new AckPlain(fileId, ackOffset, done);
    }

    /**
     * The wrapped buffer starts at off with a limit of off+8, so the caller must make sure eight
     * bytes are present; the encoders size their arrays and the decoders check lengths first.
     */
    private static void putU64Be(byte[] out, int off, long v) {
        ByteBuffer.wrap(out, off, 8).order(ByteOrder.BIG_ENDIAN).putLong(v);
    }

    private static long getU64Be(byte[] b, int off) {
        return ByteBuffer.wrap(b, off, 8).order(ByteOrder.BIG_ENDIAN).getLong();
    }
}
