/*
 * Adds numbered, acknowledged, in-order delivery on top of a raw datagram send callback, and falls
 * back to unsequenced sends when the peer never acknowledges. Outgoing messages are queued, given
 * increasing sequence numbers and kept in flight until a matching RACK arrives. tick must be
 * called periodically to retransmit overdue entries, abandon hopeless ones and refill the window.
 * Incoming sequenced messages are acknowledged and handed to the caller strictly in sequence
 * order, with early arrivals held back. Sequence counters, queues and peer settings are shared
 * state guarded by one lock, and configure and setEnabled decide whether the reliable path is used
 * at all.
 */
package com.raltatra.headless;

import com.raltatra.protocol.HolePunchMessage;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Sliding-window reliable delivery over the shared P2P UDP socket.
 */
final class ReliableTransport {

    /**
     * Performs a single datagram send; every transmission, including retransmits and RACK replies,
     * goes through it.
     */
    interface RawSender {
        void send(HolePunchMessage msg, SocketAddress to) throws IOException;
    }

    /**
     * At most 16 messages are in flight unacknowledged; any further ones wait in the outbound
     * queue.
     */
    private static final int WINDOW = 16;
    /**
     * With a retransmit every 800 ms, 60 retries means an unacknowledged message is dropped after
     * roughly 48 s.
     */
    private static final int MAX_RETRIES = 60;
    /**
     * Retransmission timeout; it also scales the fallback deadline in tick (3 × 800 = 2400 ms).
     */
    private static final long RTO_MS = 800;

    private final RawSender rawSender;
    private final Consumer<String> logFn;

    private volatile boolean enabled;
    /**
     * Set by the first positive acknowledgement and cleared only by reset; while it is false, tick
     * may switch to plain sends.
     */
    private volatile boolean gotAnyRack;

    private volatile String sessionId = "";
    private volatile String deviceId = "";
    private volatile SocketAddress peerAddress;

    /**
     * Sequence numbers start at 1 because 0 and null mark unsequenced messages on both the sending
     * and receiving side.
     */
    private long nextSendSeq = 1;
    /**
     * Highest sequence number handed to the deliver callback; everything up to it counts as
     * delivered.
     */
    private long lastDeliveredSeq = 0;

    /**
     * Bookkeeping for one in-flight message: first send time for the fallback deadline, last send
     * time for the timeout, and the retransmit count.
     */
    private static final class Pending {
        HolePunchMessage msg;
        long firstSentAtMs;
        long lastSentAtMs;
        int retries;
    }

    /**
     * Unacknowledged messages keyed by sequence number; removing an entry on RACK is what frees
     * window space.
     */
    private final Map<Long, Pending> inflight = new ConcurrentHashMap<>();
    private final Queue<HolePunchMessage> outbound = new ArrayDeque<>();
    /**
     * Out-of-order arrivals keyed by sequence number, held until the gap before them closes.
     */
    private final Map<Long, HolePunchMessage> recvBuffer = new HashMap<>();

    private final Object lock = new Object();

    ReliableTransport(RawSender rawSender, Consumer<String> logFn) {
        this.rawSender = rawSender;
        this.logFn = logFn != null ? logFn : s -> {};
    }

    /**
     * Returns to the initial state, so a new session numbers from 1 again and expects the peer to
     * do the same.
     */
    void reset() {
        synchronized (lock) {
            enabled = false;
            gotAnyRack = false;
            sessionId = "";
            deviceId = "";
            peerAddress = null;
            nextSendSeq = 1;
            lastDeliveredSeq = 0;
            inflight.clear();
            outbound.clear();
            recvBuffer.clear();
        }
    }

    void configure(String sessionId, String deviceId, SocketAddress peer) {
        synchronized (lock) {
            this.sessionId = sessionId == null ? "" : sessionId;
            this.deviceId = deviceId == null ? "" : deviceId;
            this.peerAddress = peer;
        }
    }

    /**
     * Turning reliability off discards queued, in-flight and buffered messages rather than sending
     * or delivering them.
     */
    void setEnabled(boolean on) {
        synchronized (lock) {
            this.enabled = on;
            if (!on) {
                inflight.clear();
                outbound.clear();
                recvBuffer.clear();
            }
        }
    }

    boolean enabled() {
        return enabled;
    }

    /**
     * When reliability is off or no peer is set, the message goes out directly without a sequence
     * number; otherwise it is queued and sent at once if the window has room.
     */
    void sendReliable(HolePunchMessage msg) throws IOException {
        if (!enabled || peerAddress == null) {
            rawSender.send(msg, peerAddress);
            return;
        }
        synchronized (lock) {
            outbound.add(msg);
            drainOutboundLocked();
        }
    }

    /**
     * An unknown or already removed sequence only marks that the peer supports RACK; a known one
     * frees a window slot and lets queued messages go out.
     */
    void onRack(long ackSeq) {
        if (ackSeq <= 0) {
            return;
        }
        gotAnyRack = true;
        synchronized (lock) {
            if (inflight.remove(ackSeq) != null) {
                try {
                    drainOutboundLocked();
                } catch (IOException e) {
                    logFn.accept("RACK drain failed: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Switches to plain datagrams. In-flight messages are resent once without a sequence number,
     * then the queue is emptied the same way, so the peer receives everything as unsequenced
     * traffic and no retransmission follows.
     */
    private void fallbackLegacyLocked() throws IOException {
        logFn.accept("no RACK from peer — fallback to plain UDP");
        enabled = false;
        for (Pending p : inflight.values()) {
            p.msg.setSeq(null);
            if (peerAddress != null) {
                rawSender.send(p.msg, peerAddress);
            }
        }
        inflight.clear();
        while (!outbound.isEmpty()) {
            HolePunchMessage m = outbound.poll();
            if (m != null && peerAddress != null) {
                m.setSeq(null);
                rawSender.send(m, peerAddress);
            }
        }
    }

    /** Acknowledges sequenced messages and delivers them in order; always returns true. */
    boolean onReliableData(HolePunchMessage msg, Consumer<HolePunchMessage> deliver) throws IOException {
        Long seqObj = msg.getSeq();
        if (seqObj == null || seqObj <= 0) {
            deliver.accept(msg);
            return true;
        }
        long seq = seqObj;
        synchronized (lock) {
            // A message ahead of the next expected seq that finds the buffer full is dropped
            // unacknowledged, so the sender resends it.
            if (seq > lastDeliveredSeq + 1 && recvBuffer.size() >= 256 && !recvBuffer.containsKey(seq)) {
                return true;
            }
        }
        // The RACK goes out before the duplicate check, so a repeat of an already delivered
        // message is acknowledged again. This lets the sender stop retransmitting after its first
        // RACK was lost.
        SocketAddress to = peerAddress;
        if (to != null) {
            HolePunchMessage rack = new HolePunchMessage();
            rack.setType("RACK");
            rack.setSessionId(sessionId);
            rack.setDeviceId(deviceId);
            rack.setAck(seq);
            rawSender.send(rack, to);
        }
        synchronized (lock) {
            // Already delivered, so it is dropped once the acknowledgement above has been sent.
            if (seq <= lastDeliveredSeq) {
                return true;
            }
            // Example: with lastDeliveredSeq 4 and seqs 6 and 7 buffered, seq 5 is delivered, then
            // flushRecvLocked delivers 6 and 7 and leaves lastDeliveredSeq at 7.
            if (seq == lastDeliveredSeq + 1) {
                lastDeliveredSeq++;
                deliver.accept(msg);
                flushRecvLocked(deliver);
                return true;
            }
            // Messages ahead of the next expected seq wait here; the check above keeps at most 256.
            recvBuffer.put(seq, msg);
        }
        return true;
    }

    void tick() {
        if (!enabled || peerAddress == null) {
            return;
        }
        long now = System.currentTimeMillis();
        synchronized (lock) {
            // Fallback applies only before any RACK has been seen. If some in-flight message has
            // been retransmitted three times, or the oldest was first sent more than 2400 ms ago,
            // the peer is assumed not to speak this protocol.
            if (!gotAnyRack && !inflight.isEmpty()) {
                int maxRetry = 0;
                long oldest = now;
                for (Pending p : inflight.values()) {
                    maxRetry = Math.max(maxRetry, p.retries);
                    oldest = Math.min(oldest, p.firstSentAtMs);
                }
                if (maxRetry >= 3 || now - oldest > 3 * RTO_MS) {
                    try {
                        fallbackLegacyLocked();
                    } catch (IOException e) {
                        logFn.accept("legacy fallback failed: " + e.getMessage());
                    }
                    return;
                }
            }
            Iterator<Map.Entry<Long, Pending>> it = inflight.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Long, Pending> e = it.next();
                Pending p = e.getValue();
                // Entries sent less than RTO_MS ago are left alone; retransmission runs at a fixed
                // interval with no backoff.
                if (now - p.lastSentAtMs < RTO_MS) {
                    continue;
                }
                if (p.retries >= MAX_RETRIES) {
                    logFn.accept("reliable give up seq=" + e.getKey() + " type=" + p.msg.getType());
                    it.remove();
                    continue;
                }
                p.retries++;
                p.lastSentAtMs = now;
                try {
                    rawSender.send(p.msg, peerAddress);
                    // Logs only the first retransmit and every fifth one, which keeps the log
                    // short.
                    if (p.retries == 1 || p.retries % 5 == 0) {
                        logFn.accept("reliable retransmit seq=" + e.getKey() + " retry=" + p.retries);
                    }
                } catch (IOException ex) {
                    logFn.accept("reliable retransmit failed: " + ex.getMessage());
                }
            }
            // Draining after the retransmit pass fills slots freed by entries that were given up.
            try {
                drainOutboundLocked();
            } catch (IOException e) {
                logFn.accept("reliable drain failed: " + e.getMessage());
            }
        }
    }

    /**
     * Each message gets the next sequence number and is recorded as in flight before the send. If
     * the send throws, the entry stays for tick to retransmit.
     */
    private void drainOutboundLocked() throws IOException {
        while (!outbound.isEmpty() && inflight.size() < WINDOW && peerAddress != null) {
            HolePunchMessage msg = outbound.poll();
            if (msg == null) {
                break;
            }
            long seq = nextSendSeq++;
            msg.setSeq(seq);
            Pending p = new Pending();
            p.msg = msg;
            p.firstSentAtMs = System.currentTimeMillis();
            p.lastSentAtMs = p.firstSentAtMs;
            inflight.put(seq, p);
            rawSender.send(msg, peerAddress);
        }
    }

    /**
     * Delivers buffered messages while the next expected sequence is present and stops at the
     * first gap.
     */
    private void flushRecvLocked(Consumer<HolePunchMessage> deliver) {
        while (recvBuffer.containsKey(lastDeliveredSeq + 1)) {
            lastDeliveredSeq++;
            HolePunchMessage m = recvBuffer.remove(lastDeliveredSeq);
            deliver.accept(m);
        }
    }
}
