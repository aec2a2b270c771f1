/*
 * JSON form of one file chunk: file id, starting byte offset, encoded bytes and a last flag; the
 * full constructor always sets last, so it is written even when false.
 */
package com.raltatra.protocol.share;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FileChunkPayload {
    public String fileId;
    public long offset;
    /** Encoded chunk bytes. */
    public String data;
    /** Set on the final chunk. */
    public Boolean last;

    public FileChunkPayload() {}

    public FileChunkPayload(String fileId, long offset, String data, boolean last) {
        this.fileId = fileId;
        this.offset = offset;
        this.data = data;
        this.last = last;
    }
}
