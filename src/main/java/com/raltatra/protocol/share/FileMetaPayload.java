package com.raltatra.protocol.share;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Control plane: request / response metadata for a file under a share root.
 * Request uses {@link #relPath}; response may echo with {@link #fileId}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FileMetaPayload {

    public static final String OP_REQ = "REQ";
    public static final String OP_RESP = "RESP";
    public static final String OP_ERR = "ERR";
    public static final String OP_CANCEL = "CANCEL";

    /** Stream (range) download scope. */
    public static final String SCOPE_STREAM = "stream";

    /**
     * A message deserialised without an op field reads as a REQ.
     */
    public String op = OP_REQ;
    public String relPath;
    public Long size;
    public Integer chunkSize;
    public String fileId;
    public String sha256;
    public String error;
    public String name;
    /** Stream-only: first byte offset (inclusive), 0-based. */
    public Long offset;
    /** Stream-only: bytes to serve from offset. */
    public Long length;
    /** CANCEL only: {@link #SCOPE_STREAM} limits the cancel to stream sessions. */
    public String scope;

    public static FileMetaPayload request(String relPath, int chunkSize) {
        FileMetaPayload p = new FileMetaPayload();
        p.op = OP_REQ;
        p.relPath = relPath;
        p.chunkSize = chunkSize;
        return p;
    }

    /** Stream download: byte range [offset, offset+length). */
    public static FileMetaPayload requestRange(String relPath, int chunkSize, long offset, long length) {
        // Built on request(), so op is REQ. For example, offset 1000 with length 500 covers bytes
        // 1000 through 1499.
        FileMetaPayload p = request(relPath, chunkSize);
        p.offset = offset;
        p.length = length;
        return p;
    }

    public static FileMetaPayload response(String fileId, String relPath, String name, long size,
                                           int chunkSize, String sha256) {
        FileMetaPayload p = new FileMetaPayload();
        p.op = OP_RESP;
        p.fileId = fileId;
        p.relPath = relPath;
        p.name = name;
        p.size = size;
        p.chunkSize = chunkSize;
        p.sha256 = sha256;
        return p;
    }

    public static FileMetaPayload error(String relPath, String error) {
        FileMetaPayload p = new FileMetaPayload();
        p.op = OP_ERR;
        p.relPath = relPath;
        p.error = error;
        return p;
    }

    public static FileMetaPayload cancel(String relPath) {
        FileMetaPayload p = new FileMetaPayload();
        p.op = OP_CANCEL;
        // A null or blank relPath is left unset, so the CANCEL JSON has no relPath key at all.
        if (relPath != null && !relPath.isBlank()) {
            p.relPath = relPath;
        }
        return p;
    }

    /** CANCEL with stream scope. */
    public static FileMetaPayload cancelStream(String relPath) {
        // Same as cancel(), with scope added. A blank relPath is still omitted.
        FileMetaPayload p = cancel(relPath);
        p.scope = SCOPE_STREAM;
        return p;
    }

    /** True when this REQ is a stream (non-full-file) request. */
    public static boolean isStreamRange(FileMetaPayload meta) {
        // Only a length above zero makes a stream request. An offset with a missing or zero length
        // counts as a full-file request.
        return meta != null && meta.length != null && meta.length > 0;
    }
}
