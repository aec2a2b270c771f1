package com.raltatra.protocol.share;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * List a directory under a configured share. Empty {@link #path} lists the share root.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ShareListRequest {
    /** Path relative to the share root. Empty = root. */
    public String path = "";
    /**
     * Optional: target a specific share id.
     */
    public String shareId;

    public static ShareListRequest root() {
        ShareListRequest r = new ShareListRequest();
        // The field already defaults to "", so this only makes the root request explicit.
        r.path = "";
        return r;
    }

    public static ShareListRequest ofPath(String path) {
        ShareListRequest r = new ShareListRequest();
        // A null path becomes "", but the path is not normalised or checked here. Deserialised
        // JSON can still set path to null.
        r.path = path == null ? "" : path;
        return r;
    }
}
