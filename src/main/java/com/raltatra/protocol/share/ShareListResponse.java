/*
 * JSON reply to a directory listing: ok carries the entries for a path, and fail carries an error
 * with the default empty list.
 */
package com.raltatra.protocol.share;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ShareListResponse {
    public String path = "";
    public String error;
    public List<ShareEntry> entries = new ArrayList<>();

    public static ShareListResponse ok(String path, List<ShareEntry> entries) {
        ShareListResponse r = new ShareListResponse();
        r.path = path == null ? "" : path;
        // A null list becomes an empty list, so a response built by ok never has null entries.
        r.entries = entries == null ? new ArrayList<>() : entries;
        return r;
    }

    public static ShareListResponse fail(String path, String error) {
        ShareListResponse r = new ShareListResponse();
        r.path = path == null ? "" : path;
        r.error = error;
        return r;
    }
}
