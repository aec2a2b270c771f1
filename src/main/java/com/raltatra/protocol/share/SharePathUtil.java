/*
 * Static helpers that turn share-relative paths into one canonical slash-separated form, reject
 * paths with empty, dot or dot-dot segments or NUL, and resolve them to filesystem paths that must
 * stay under a root. normalizeRel is the common first step of every other method, so isUnsafe,
 * resolveUnder, join and the segment helpers all see the same form of a path.
 */
package com.raltatra.protocol.share;

import java.nio.file.Path;
import java.util.Locale;

/**
 * Shared path rules — no {@code ..}, always inside a share root.
 */
public final class SharePathUtil {

    private SharePathUtil() {}

    /**
     * Backslashes become slashes, then the result is trimmed and leading and trailing slashes are
     * stripped: "\\docs\\a/" gives "docs/a". Null or blank gives "".
     */
    public static String normalizeRel(String path) {
        if (path == null || path.isBlank()) {
            return "";
        }
        String p = path.replace('\\', '/').trim();
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/") && p.length() > 1) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    public static boolean isUnsafe(String relPath) {
        String p = normalizeRel(relPath);
        if (p.isEmpty()) {
            return false;
        }
        String lower = p.toLowerCase(Locale.ROOT);
        if (lower.contains("\0")) {
            return true;
        }
        // After normalizing, an empty part can only come from a doubled slash such as "a//b",
        // which is flagged along with "." and ".." segments; "a/b" passes.
        String[] parts = p.split("/");
        for (String part : parts) {
            if (part.isEmpty() || ".".equals(part) || "..".equals(part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolve {@code relPath} under {@code root}; throws on traversal / escape.
     */
    public static Path resolveUnder(Path root, String relPath) {
        if (isUnsafe(relPath)) {
            throw new SecurityException("unsafe path: " + relPath);
        }
        Path base = root.toAbsolutePath().normalize();
        String rel = normalizeRel(relPath);
        Path resolved = rel.isEmpty() ? base : base.resolve(rel).normalize();
        // Path.startsWith compares whole name elements, so a sibling such as /share2 does not
        // count as being inside /share.
        if (!resolved.startsWith(base)) {
            throw new SecurityException("path escapes share root: " + relPath);
        }
        return resolved;
    }

    /**
     * Skips null, blank and slash-only parts and joins the rest with single slashes: ("a/", null,
     * "/b", "") gives "a/b".
     */
    public static String join(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.isBlank()) {
                continue;
            }
            String n = normalizeRel(part);
            if (n.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(n);
        }
        return sb.toString();
    }

    /** First path segment, e.g. {@code a/b/c} → {@code a}. */
    public static String firstSegment(String relPath) {
        String p = normalizeRel(relPath);
        if (p.isEmpty()) {
            return "";
        }
        int i = p.indexOf('/');
        return i < 0 ? p : p.substring(0, i);
    }

    /** Remainder after the first segment. */
    public static String restAfterFirst(String relPath) {
        String p = normalizeRel(relPath);
        // With no slash the path has one segment and the rest is empty: "a/b/c" gives "b/c" and
        // "a" gives "".
        int i = p.indexOf('/');
        return i < 0 ? "" : p.substring(i + 1);
    }
}
