package com.raltatra.protocol.share;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ShareEntry {
    public static final String TYPE_DIR = "DIR";
    public static final String TYPE_FILE = "FILE";

    /** Display name. */
    public String name;
    /**
     * size and mtime are boxed, so they are left out of JSON when unset.
     */
    public String type;
    public Long size;
    public Long mtime;
    /**
     * Path relative to the share root.
     */
    public String relPath;
    /**
     * Share id this entry belongs to, if set.
     */
    public String shareId;

    public ShareEntry() {}

    /**
     * size, mtime and shareId stay null and are omitted from JSON.
     */
    public ShareEntry(String name, String type, String relPath) {
        this.name = name;
        this.type = type;
        this.relPath = relPath;
    }
}
