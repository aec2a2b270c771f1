/*
 * Defines one JSON message shape shared by the public endpoint probe and the device heartbeat
 * exchange, where the type field says which of the four kinds a message is. Each static factory
 * fills only the fields its kind uses. The class-level NON_NULL inclusion leaves unset object
 * fields out of the written JSON, while ignoreUnknown lets a reader skip fields it does not know.
 * The no-argument constructor and the setters let Jackson rebuild a message from text.
 */
package com.raltatra.protocol;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Public endpoint probe and device heartbeat messages.
 *
 * Probe flow:
 *   client → PROBE_REQ{v,nonce,deviceId}
 *   server → PROBE_RESP{v,nonce,observedIp,observedPort}
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProbeMessage {
    /**
     * Every new message starts at this version because the field initializer runs before any
     * factory sets other fields; v is a primitive int, so it is always written, even when other
     * fields are left out.
     */
    public static final int VERSION = 1;
    public static final String TYPE_REQ = "PROBE_REQ";
    public static final String TYPE_RESP = "PROBE_RESP";
    /** Device heartbeat carrying token + device id. */
    public static final String TYPE_DEVICE_HB = "DEVICE_HB";
    public static final String TYPE_DEVICE_HB_ACK = "DEVICE_HB_ACK";

    /** protocol version */
    private int v = VERSION;

    /** PROBE_REQ | PROBE_RESP | DEVICE_HB | DEVICE_HB_ACK */
    private String type;

    /** probe nonce */
    private String nonce;

    /** device id */
    private String deviceId;

    /** DEVICE_HB — device token */
    private String token;

    /** observed public IP (server→client) */
    private String observedIp;

    /** observed port */
    private Integer observedPort;

    /**
     * Jackson needs this no-argument constructor to create an empty message before calling the
     * setters.
     */
    public ProbeMessage() {}

    public static ProbeMessage request(String nonce, String deviceId) {
        ProbeMessage m = new ProbeMessage();
        m.type = TYPE_REQ;
        m.nonce = nonce;
        m.deviceId = deviceId;
        return m;
    }

    public static ProbeMessage response(String nonce, String observedIp, int observedPort) {
        ProbeMessage m = new ProbeMessage();
        m.type = TYPE_RESP;
        m.nonce = nonce;
        m.observedIp = observedIp;
        // The int port is boxed here, so a response always carries observedPort, while request and
        // heartbeat messages leave it null and it is omitted.
        m.observedPort = observedPort;
        return m;
    }

    /** Device heartbeat (token-based). */
    public static ProbeMessage deviceHeartbeat(String token, String deviceId) {
        ProbeMessage m = new ProbeMessage();
        m.type = TYPE_DEVICE_HB;
        m.token = token;
        m.deviceId = deviceId;
        return m;
    }

    /** Server ack for DEVICE_HB. */
    public static ProbeMessage deviceHeartbeatAck(String deviceId) {
        // Delegates with reconnect false, so the ack has no reconnect field at all, not a false
        // value.
        return deviceHeartbeatAck(deviceId, false);
    }

    /** Server ack for DEVICE_HB; reconnect is only set when true. */
    public static ProbeMessage deviceHeartbeatAck(String deviceId, boolean reconnect) {
        ProbeMessage m = new ProbeMessage();
        m.type = TYPE_DEVICE_HB_ACK;
        m.deviceId = deviceId;
        // Leaving reconnect null on false means NON_NULL drops it from the JSON, so a reader sees
        // the key only when a reconnect is wanted.
        if (reconnect) {
            m.reconnect = Boolean.TRUE;
        }
        return m;
    }

    public int getV() { return v; }
    public void setV(int v) { this.v = v; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getNonce() { return nonce; }
    public void setNonce(String nonce) { this.nonce = nonce; }
    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public String getObservedIp() { return observedIp; }
    public void setObservedIp(String observedIp) { this.observedIp = observedIp; }
    public Integer getObservedPort() { return observedPort; }
    public void setObservedPort(Integer observedPort) { this.observedPort = observedPort; }

    /** DEVICE_HB_ACK only — tells the node to reconnect. */
    private Boolean reconnect;

    /**
     * Returns null, not false, when the ack did not ask for a reconnect or the message is of
     * another type.
     */
    public Boolean getReconnect() { return reconnect; }
    public void setReconnect(Boolean reconnect) { this.reconnect = reconnect; }
}
