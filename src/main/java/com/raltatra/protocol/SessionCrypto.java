/*
 * Derives a per-session AES-256 key from an ECDH exchange on secp256r1 and uses it to seal and
 * open payloads with AES-GCM. A caller generates a key pair and sends the encodePublicKey text. It
 * decodes the peer's text with decodePublicKey, then calls deriveAesKey. The resulting key feeds
 * seal and open for raw bytes, or encryptUtf8 and decryptUtf8 for Base64 text. The only shared
 * state is one SecureRandom, used both for key generation and for every nonce.
 */
package com.raltatra.protocol;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Session key agreement and payload sealing: AES-256-GCM via ECDH/secp256r1.
 * <p>
 * Sealed form: 12-byte random nonce | ciphertext | 16-byte tag. Text form: Base64 of the sealed
 * bytes.
 */
public final class SessionCrypto {
    private static final String CURVE = "secp256r1";
    private static final int NONCE_LEN = 12;
    private static final int TAG_BITS = 128;
    /**
     * One generator is shared by all calls, and each seal draws a new 12-byte nonce from it, so
     * sealing the same plaintext twice gives different output.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private SessionCrypto() {}

    /** A fresh EC key pair on secp256r1. */
    public static KeyPair generateEcKeyPair() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(new ECGenParameterSpec(CURVE), RANDOM);
            return g.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("EC key generation failed", e);
        }
    }

    /** Base64 of the X.509 encoding, as carried in KEY_EXCHANGE {@code pub}. */
    public static String encodePublicKey(PublicKey key) {
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    public static PublicKey decodePublicKey(String text) {
        try {
            // Whitespace around the Base64 is dropped first. Bad Base64 raises
            // IllegalArgumentException from the decoder, and a malformed or non-EC key raises a
            // security exception; both are rethrown as IllegalArgumentException with the cause
            // kept.
            byte[] der = Base64.getDecoder().decode(text.trim());
            return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalArgumentException("bad EC public key: " + e.getMessage(), e);
        }
    }

    /**
     * AES-256 key = SHA-256(ECDH secret | sessionId | lower public key | higher public key). Both
     * public keys go in by byte order, so both ends hash the same input.
     */
    public static SecretKey deriveAesKey(PrivateKey localPrivate, PublicKey localPublic,
                                         PublicKey peerPublic, String sessionId) {
        try {
            KeyAgreement ka = KeyAgreement.getInstance("ECDH");
            ka.init(localPrivate);
            // This is a single-phase agreement: the secret from the local private key and the
            // peer's public key equals the one the peer computes from its private key and our
            // public key.
            ka.doPhase(peerPublic, true);
            byte[] secret = ka.generateSecret();
            byte[] a = localPublic.getEncoded();
            byte[] b = peerPublic.getEncoded();
            // Arrays.compare orders the two encodings lexicographically by signed byte value, and
            // the swap puts the smaller one first. An end whose own key sorts higher therefore
            // still hashes the same a-then-b order as its peer.
            if (Arrays.compare(a, b) > 0) {
                byte[] t = a;
                a = b;
                b = t;
            }
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(secret);
            // A null session id hashes as empty bytes. Any other id changes the digest, so the
            // same key pairs give different keys in different sessions.
            md.update((sessionId == null ? "" : sessionId).getBytes(StandardCharsets.UTF_8));
            md.update(a);
            md.update(b);
            // The 32-byte SHA-256 digest is used directly as the AES-256 key.
            return new SecretKeySpec(md.digest(), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("ECDH key derivation failed", e);
        }
    }

    /** nonce | AES-GCM ciphertext with tag. */
    public static byte[] seal(SecretKey key, byte[] plain) {
        try {
            byte[] nonce = new byte[NONCE_LEN];
            RANDOM.nextBytes(nonce);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, nonce));
            byte[] ct = c.doFinal(plain);
            // Output length is 12 + plain length + 16. For example, 5 plaintext bytes seal to 33
            // bytes, which encryptUtf8 turns into 44 Base64 characters.
            return ByteBuffer.allocate(NONCE_LEN + ct.length).put(nonce).put(ct).array();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("seal failed", e);
        }
    }

    /** Reverses {@link #seal}; throws when any byte was changed. */
    public static byte[] open(SecretKey key, byte[] sealed) throws GeneralSecurityException {
        // TAG_BITS / 8 is 16, so the minimum is 28 bytes: nonce plus tag. That is exactly the size
        // of a sealed empty plaintext, so that case passes the check.
        if (sealed == null || sealed.length < NONCE_LEN + TAG_BITS / 8) {
            throw new GeneralSecurityException("sealed data too short");
        }
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // The first 12 bytes are the IV, and the rest is ciphertext followed by the tag. doFinal
        // throws AEADBadTagException, a GeneralSecurityException, when the tag does not match.
        c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, sealed, 0, NONCE_LEN));
        return c.doFinal(sealed, NONCE_LEN, sealed.length - NONCE_LEN);
    }

    /** Base64 of the sealed UTF-8 text. */
    public static String encryptUtf8(SecretKey key, String text) {
        return Base64.getEncoder().encodeToString(seal(key, text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decryptUtf8(SecretKey key, String text) {
        try {
            // Bad Base64, short input and tag failure all surface here as IllegalStateException,
            // whereas open keeps the checked exception.
            return new String(open(key, Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("decrypt failed: " + e.getMessage(), e);
        }
    }
}
