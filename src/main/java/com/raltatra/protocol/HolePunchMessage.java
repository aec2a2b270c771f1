package com.raltatra.protocol;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Peer messages of the UDP hole-punch path and of server relay.
 *
 * Punch flow:
 *   PUNCH{sessionId,deviceId,phase} → PUNCH_ACK + PUNCH back
 *   KEY_EXCHANGE{payload={alg,curve,pub}} both ways → KEY_CONFIRM (enc)
 *   app messages carry an encrypted payload (enc=true); reliable ones carry seq, answered by RACK{ack}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class HolePunchMessage {

    /** PUNCH | PUNCH_ACK | KEY_EXCHANGE | KEY_CONFIRM | RACK | HEARTBEAT | CLOSE | CHAT | SHARE_LIST_* | FILE_* | NSF1 ... */
    private String type;

    /** session id handed out by the server */
    private String sessionId;

    /** sender device id */
    private String deviceId;

    /** PUNCH / PUNCH_ACK — LAN | WAN */
    private String phase;

    /** message body; Base64 ciphertext when enc is true */
    private String payload;

    /** true when payload is encrypted with the session key */
    private Boolean enc;

    /** reliable sequence number; null = unsequenced */
    private Long seq;

    /** RACK — acknowledged sequence number */
    private Long ack;

    /** For Jackson. Unset fields stay null and NON_NULL drops them. */
    public HolePunchMessage() {}

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getSessionId() { return sessionId; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }
    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public String getPhase() { return phase; }
    public void setPhase(String phase) { this.phase = phase; }
    public String getPayload() { return payload; }
    public void setPayload(String payload) { this.payload = payload; }
    public Boolean getEnc() { return enc; }
    public void setEnc(boolean enc) { this.enc = enc; }
    public Long getSeq() { return seq; }
    public void setSeq(Long seq) { this.seq = seq; }
    public Long getAck() { return ack; }
    public void setAck(Long ack) { this.ack = ack; }

    /** True when the payload is encrypted; not a JSON key of its own. */
    @JsonIgnore
    public boolean isEncrypted() {
        return Boolean.TRUE.equals(enc);
    }
}
