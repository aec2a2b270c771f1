/*
 * JSON acknowledgement for a file transfer, reporting the confirmed byte offset and completion, or
 * an error; unknown fields are ignored on read and null fields are left out on write.
 */
package com.raltatra.protocol.share;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FileAckPayload {
    public String fileId;
    /** Acknowledged byte offset. */
    public long ackOffset;
    /** True when transfer finished. */
    public Boolean done;
    public String error;

    public FileAckPayload() {}

    public FileAckPayload(String fileId, long ackOffset, boolean done) {
        this.fileId = fileId;
        this.ackOffset = ackOffset;
        this.done = done;
    }

    /**
     * The error form leaves done null, so it is omitted, but ackOffset is a primitive and is still
     * written as 0.
     */
    public static FileAckPayload error(String fileId, String error) {
        FileAckPayload p = new FileAckPayload();
        p.fileId = fileId;
        p.error = error;
        return p;
    }
}
