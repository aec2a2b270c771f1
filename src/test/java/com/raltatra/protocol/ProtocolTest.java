/*
 * Unit tests for the protocol helpers: SessionCrypto key agreement and sealing, the JSON form of
 * HolePunchMessage, the FilePlaneBin frame and payload codecs, and the SharePathUtil path rules.
 * Each test builds its input in memory and checks exact lengths, bytes or strings, so a change to
 * any of these wire formats or rules shows up here.
 */
package com.raltatra.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltatra.protocol.share.FilePlaneBin;
import com.raltatra.protocol.share.SharePathUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;

import javax.crypto.SecretKey;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

class ProtocolTest {

    @Nested
    class SessionCryptoRules {
        /**
         * JUnit makes a new instance for each test, so every test gets fresh key pairs.
         */
        private final KeyPair a = SessionCrypto.generateEcKeyPair();
        private final KeyPair b = SessionCrypto.generateEcKeyPair();

        @Test
        void bothEndsDeriveOneKeyPerSession() {
            // One side uses the peer key after an encode and decode round trip, so equal keys also
            // prove the encoding keeps the key intact; the same pair with session s2 must give a
            // different 32-byte key.
            SecretKey ka = SessionCrypto.deriveAesKey(a.getPrivate(), a.getPublic(),
                    SessionCrypto.decodePublicKey(SessionCrypto.encodePublicKey(b.getPublic())), "s1");
            SecretKey kb = SessionCrypto.deriveAesKey(b.getPrivate(), b.getPublic(), a.getPublic(), "s1");
            SecretKey other = SessionCrypto.deriveAesKey(b.getPrivate(), b.getPublic(), a.getPublic(), "s2");
            assertEquals(32, ka.getEncoded().length);
            assertArrayEquals(ka.getEncoded(), kb.getEncoded());
            assertFalse(java.util.Arrays.equals(ka.getEncoded(), other.getEncoded()));
        }

        @Test
        void sealOpensOnlyUnchanged() throws Exception {
            SecretKey k = SessionCrypto.deriveAesKey(a.getPrivate(), a.getPublic(), b.getPublic(), "s");
            byte[] plain = "file bytes".getBytes(StandardCharsets.UTF_8);
            byte[] sealed = SessionCrypto.seal(k, plain);
            // Sealing adds 28 bytes: the 10-byte text becomes 38 bytes.
            assertEquals(12 + plain.length + 16, sealed.length);
            assertArrayEquals(plain, SessionCrypto.open(k, sealed));
            // Flipping one bit in the middle must make open throw instead of returning altered
            // bytes.
            sealed[sealed.length / 2] ^= 1;
            assertThrows(GeneralSecurityException.class, () -> SessionCrypto.open(k, sealed));

            // The text form must round-trip non-ASCII characters and must not be the plaintext.
            String cipher = SessionCrypto.encryptUtf8(k, "你好 node");
            assertNotEquals("你好 node", cipher);
            assertEquals("你好 node", SessionCrypto.decryptUtf8(k, cipher));
        }
    }

    @Test
    void holePunchMessageJson() throws Exception {
        HolePunchMessage m = new HolePunchMessage();
        m.setType("CHAT");
        m.setEnc(true);
        m.setSeq(5L);
        m.setAck(7L);
        String json = new String(JsonCodec.toBytes(m), StandardCharsets.UTF_8);
        // Pins field order and names, with enc written for setEnc and null fields left out.
        assertEquals("{\"type\":\"CHAT\",\"enc\":true,\"seq\":5,\"ack\":7}", json);

        byte[] in = ("x{\"type\":\"RACK\",\"enc\":true,\"seq\":5,\"ack\":7,\"extra\":1}").getBytes(StandardCharsets.UTF_8);
        // Parsing starts at offset 1 to skip the leading x, and the unknown extra field must be
        // ignored.
        HolePunchMessage back = JsonCodec.fromBytes(in, 1, in.length - 1, HolePunchMessage.class);
        assertTrue(back.isEncrypted());
        assertEquals(5L, back.getSeq());
        assertEquals(7L, back.getAck());
        back.setSeq(null);
        assertFalse(new String(JsonCodec.toBytes(back), StandardCharsets.UTF_8).contains("seq"));
        assertFalse(new HolePunchMessage().isEncrypted());
    }

    @Nested
    class FilePlaneBinRules {
        /**
         * 28 bytes is the sealed size of an empty plaintext by the seal test (12 + 16); parseFrame
         * rejects the 27-byte body below.
         */
        private final byte[] sealed = new byte[28];

        @Test
        void roundTrips() {
            byte[] frame = FilePlaneBin.buildFrame(FilePlaneBin.TYPE_CHUNK, "sid".getBytes(), "dev".getBytes(), sealed);
            FilePlaneBin.Frame f = FilePlaneBin.parseFrame(frame);
            assertEquals(FilePlaneBin.TYPE_CHUNK, f.type);
            assertEquals("sid", f.sessionIdUtf8());
            assertEquals("dev", f.deviceIdUtf8());
            assertArrayEquals(sealed, f.sealed);

            FilePlaneBin.ChunkPlain c = FilePlaneBin.decodeChunkPlain(
                    FilePlaneBin.encodeChunkPlain("f1", 8192L, true, new byte[] {1, 2, 3}));
            assertEquals("f1", c.fileId);
            assertEquals(8192L, c.offset);
            assertTrue(c.last);
            assertArrayEquals(new byte[] {1, 2, 3}, c.data);

            // An offset of 2^40 checks that values wider than 32 bits survive.
            FilePlaneBin.AckPlain a = FilePlaneBin.decodeAckPlain(FilePlaneBin.encodeAckPlain("f1", 1L << 40, true));
            assertEquals("f1", a.fileId);
            assertEquals(1L << 40, a.ackOffset);
            assertTrue(a.done);
        }

        @Test
        void rejectsBadFrames() {
            byte[] ok = FilePlaneBin.buildFrame(FilePlaneBin.TYPE_ACK, "s".getBytes(), "d".getBytes(), sealed);
            // Each bad frame is a copy of a valid one with one byte changed, so its null result
            // comes from that byte alone.
            byte[] magic = ok.clone();
            magic[3] = '2';
            byte[] version = ok.clone();
            version[4] = 2;
            byte[] idPastEnd = ok.clone();
            idPastEnd[8] = (byte) 200;
            byte[] shortBody = FilePlaneBin.buildFrame(FilePlaneBin.TYPE_ACK, "s".getBytes(), "d".getBytes(), new byte[27]);
            assertNull(FilePlaneBin.parseFrame(magic));
            assertNull(FilePlaneBin.parseFrame(version));
            assertNull(FilePlaneBin.parseFrame(idPastEnd));
            assertNull(FilePlaneBin.parseFrame(shortBody));
            // A malformed chunk plaintext must give null rather than throwing.
            assertNull(FilePlaneBin.decodeChunkPlain(new byte[] {5, 'a', 'b', 0, 0, 0, 0, 0, 0, 0, 0}));
        }
    }

    @Test
    void sharePathRules() {
        // Parent and dot segments, empty segments, a NUL byte and a bare .. are all unsafe.
        for (String bad : new String[] {"a/../b", "./a", "a//b", "a\0b", ".."}) {
            assertTrue(SharePathUtil.isUnsafe(bad), bad);
        }
        // Backslashes, spaces and a trailing slash are not unsafe by themselves.
        assertFalse(SharePathUtil.isUnsafe("\\a\\b c/"));
        Path root = Path.of("/srv/share");
        assertEquals(Path.of("/srv/share/a/b"), SharePathUtil.resolveUnder(root, "/a/b/"));
        // ../share2/x lands on /srv/share2/x, whose text begins with the root's but lies outside
        // it, so it must still throw.
        assertThrows(SecurityException.class, () -> SharePathUtil.resolveUnder(root, "../share2/x"));
        // Join trims slashes from each part and skips null and blank parts.
        assertEquals("a/b", SharePathUtil.join("a/", "/b", null, " "));
        assertEquals("a", SharePathUtil.firstSegment("/a/b/c"));
        assertEquals("b/c", SharePathUtil.restAfterFirst("/a/b/c/"));
        // A path with one segment has nothing after it, giving an empty string.
        assertEquals("", SharePathUtil.restAfterFirst("a"));
    }
}
