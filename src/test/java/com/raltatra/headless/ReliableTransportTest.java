/*
 * Tests ReliableTransport through a send hook that records every outgoing message in sent and a
 * delivery callback that records payloads in delivered. Each test starts from a transport
 * configured for session s and enabled. It then drives the transport by direct calls:
 * onReliableData for incoming sequenced messages, and sendReliable, onRack and tick for outgoing
 * ones.
 */
package com.raltatra.headless;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.raltatra.protocol.HolePunchMessage;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ReliableTransportTest {
    final List<HolePunchMessage> sent = new ArrayList<>();
    final List<String> delivered = new ArrayList<>();
    ReliableTransport rt;

    @BeforeEach
    void enable() {
        rt = new ReliableTransport((m, to) -> sent.add(m), null);
        rt.configure("s", "me", new InetSocketAddress("127.0.0.1", 9));
        rt.setEnabled(true);
    }

    static HolePunchMessage msg(String payload, Long seq) {
        HolePunchMessage m = new HolePunchMessage();
        m.setType("CHAT");
        m.setPayload(payload);
        m.setSeq(seq);
        return m;
    }

    void receive(String payload, long seq) throws Exception {
        rt.onReliableData(msg(payload, seq), m -> delivered.add(m.getPayload()));
    }

    @Test
    void deliversInOrderOnceAndAcksEach() throws Exception {
        // Seq 2 is held until seq 1 arrives but is acked at once. The duplicate seq 1 is acked
        // again yet delivered once, giving acks 2, 1, 1, 3.
        receive("b", 2);
        assertEquals(List.of(), delivered);
        receive("a", 1);
        receive("a", 1);
        receive("c", 3);
        assertEquals(List.of("a", "b", "c"), delivered);
        assertEquals(List.of(2L, 1L, 1L, 3L), sent.stream().map(HolePunchMessage::getAck).toList());
        assertEquals("RACK", sent.get(0).getType());
    }

    @Test
    void fullBufferLeavesTheMessageUnackedForItsResend() throws Exception {
        // Seqs 2 to 258 are 257 messages arriving while seq 1 is missing. Only 256 get acks, so
        // the buffer holds 256 and seq 258 is dropped unacked.
        for (long seq = 2; seq <= 258; seq++) {
            receive("m" + seq, seq);
        }
        assertEquals(256, sent.size());
        receive("m1", 1);
        // Once seq 1 drains the buffer through 257, the resend of 258 is delivered, making 258 in
        // all.
        receive("m258", 258);
        assertEquals(258, delivered.size());
        assertEquals("m258", delivered.get(257));
    }

    @Test
    void seventeenthWaitsForRack() throws Exception {
        for (int i = 1; i <= 17; i++) {
            rt.sendReliable(msg("m" + i, null));
        }
        // Sixteen messages go out with seqs 1 to 16, and the seventeenth waits.
        assertEquals(16, sent.size());
        assertEquals(16L, sent.get(15).getSeq());
        // A RACK for seq 1 frees one slot, which releases message 17 with seq 17.
        rt.onRack(1);
        assertEquals(17, sent.size());
        assertEquals("m17", sent.get(16).getPayload());
        assertEquals(17L, sent.get(16).getSeq());
    }

    @Test
    void noRackFallsBackToPlainSends() throws Exception {
        rt.sendReliable(msg("x", null));
        assertEquals(1L, sent.get(0).getSeq());
        // With no RACK after 2.5 seconds, tick turns reliability off and resends the pending
        // message without a seq. Later sends also stay unsequenced.
        Thread.sleep(2_500);
        rt.tick();
        assertFalse(rt.enabled());
        assertEquals("x", sent.get(1).getPayload());
        assertNull(sent.get(1).getSeq());
        rt.sendReliable(msg("y", null));
        assertNull(sent.get(2).getSeq());
    }
}
