/*
 * Maps share-relative paths onto the host disk and lists their contents, showing each share only
 * to peers its ACL allows. replaceShares rebuilds the root list under a lock; list and resolve
 * work on a copy from roots(), so a concurrent replace cannot change a listing midway. The first
 * path segment picks a root by its generated shareId, and the rest is placed under that root's
 * folder through SharePathUtil. selfUserId and friendTagIndex feed ShareAcl.visibleToPeer; until
 * they are set, checks run with 0 and an empty index.
 */
package com.raltatra.headless;

import com.raltatra.protocol.share.ShareEntry;
import com.raltatra.protocol.share.ShareListRequest;
import com.raltatra.protocol.share.ShareListResponse;
import com.raltatra.protocol.share.SharePathUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Server-side local filesystem index for shared roots.
 * <p>
 * LIST / RESOLVE are answered from the server's own disk, using the configured
 * ShareItem list and its per-share ACL.
 */
public class LocalShareStore {

    /**
     * Read buffer size sha256Hex hashes with.
     */
    public static final int DEFAULT_CHUNK_SIZE = 8 * 1024;
    /**
     * Cap on children per directory listing, applied after sorting by path, so repeated calls
     * return the same children.
     */
    public static final int MAX_LIST_CHILDREN = 500;

    /** A shared root: the configured folder/file plus where it lives on disk. */
    public static class Root {
        /**
         * Ids follow position among kept items, so removing a share renumbers every later one and
         * paths built on the old ids then name a different share.
         */
        public final String shareId;    // shareId = shares index (share0, share1, ...)
        public final Path absolutePath;
        public final String type;       // DIR | FILE
        public final String displayName;
        /** Per-share ACL. */
        public final HeadlessMain.ShareItem acl;

        Root(String shareId, Path absolutePath, String type, String displayName, HeadlessMain.ShareItem acl) {
            this.shareId = shareId;
            this.absolutePath = absolutePath;
            this.type = type;
            this.displayName = displayName;
            this.acl = acl;
        }
    }

    /**
     * Guards roots; readers copy under it and never iterate the live list.
     */
    private final Object lock = new Object();
    private final List<Root> roots = new ArrayList<>();

    /** Server login userId; used for ACL checks. */
    private volatile long selfUserId = 0L;
    /** When set, runs before list. */
    private volatile Runnable beforeList;

    /** friendId -> tag ids; used for ACL checks. */
    private final ConcurrentHashMap<Long, List<Long>> friendTagIndex = new ConcurrentHashMap<>();

    public LocalShareStore(List<HeadlessMain.ShareItem> shares) {
        replaceShares(shares);
    }

    public void replaceShares(List<HeadlessMain.ShareItem> shares) {
        // The new list is built outside the lock and swapped in one locked step, so readers see
        // either the old set or the new one.
        List<Root> next = new ArrayList<>();
        if (shares != null) {
            int i = 0;
            for (HeadlessMain.ShareItem item : shares) {
                // Blank-path items are skipped without using up an index: items [a, blank, b]
                // become share0 and share1.
                if (item == null || item.path == null || item.path.isBlank()) continue;
                Path abs = Path.of(item.path).toAbsolutePath().normalize();
                // A missing type means DIR.
                String type = item.type == null ? "DIR" : item.type.toUpperCase(Locale.ROOT);
                String shareId = "share" + i;
                // The display name falls back to the folder name, and to the shareId for a path
                // with no file name such as "/".
                String folder = abs.getFileName() != null ? abs.getFileName().toString() : shareId;
                String name = (item.name != null && !item.name.isBlank()) ? item.name.trim() : folder;
                next.add(new Root(shareId, abs, type, name, ShareAcl.copy(item)));
                i++;
            }
        }
        synchronized (lock) {
            roots.clear();
            roots.addAll(next);
        }
    }

    /** Server user id used for ACL checks. */
    public void setSelfUserId(long userId) {
        selfUserId = userId;
    }

    /** Run before list. Pass null to clear. */
    public void setBeforeList(Runnable beforeList) {
        this.beforeList = beforeList;
    }

    /**
     * Snapshot of friend -> tags for ACL checks; non-positive ids are skipped. Entries are replaced
     * in place, so a concurrent check never sees the index empty.
     */
    public void setFriendTagIndex(Map<Long, List<Long>> index) {
        // Keys missing from the new map are removed first and the rest overwritten; a null map
        // clears the index. Friends present in both keep their old tags until their put runs.
        friendTagIndex.keySet().removeIf(k -> index == null || !index.containsKey(k));
        if (index == null) return;
        for (var e : index.entrySet()) {
            if (e.getKey() != null && e.getKey() > 0) {
                friendTagIndex.put(e.getKey(), ShareAcl.copyIds(e.getValue()));
            }
        }
    }

    public List<Root> roots() {
        synchronized (lock) {
            // Immutable copy, so callers may iterate without holding the lock.
            return List.copyOf(roots);
        }
    }

    /** Whether the root's ACL lets the given peer see it. */
    private boolean visible(Root root, long peerUserId) {
        return ShareAcl.visibleToPeer(root.acl, peerUserId, selfUserId, friendTagIndex);
    }

    public ShareListResponse list(ShareListRequest req) {
        // Lists as unknown peer 0.
        return list(req, 0L);
    }

    /** @param peerUserId 0 = unknown peer. */
    public ShareListResponse list(ShareListRequest req, long peerUserId) {
        // Read once into a local so a concurrent setBeforeList(null) cannot clear it between the
        // check and the run.
        Runnable hook = beforeList;
        if (hook != null) {
            try {
                hook.run();
            } catch (RuntimeException ignore) {
                // hook errors must not block listing
            }
        }
        // A null request lists the top level.
        String path = SharePathUtil.normalizeRel(req == null ? "" : req.path);
        if (SharePathUtil.isUnsafe(path)) return ShareListResponse.fail(path, "unsafe path");

        try {
            // Empty path lists one entry per visible root. A root whose path is missing still
            // appears with its configured type and no size or mtime; an existing root reports its
            // actual type instead.
            if (path.isEmpty()) {
                List<ShareEntry> entries = new ArrayList<>();
                for (Root root : roots()) {
                    if (!visible(root, peerUserId)) continue;
                    ShareEntry e = new ShareEntry(root.displayName, root.type, root.shareId);
                    e.shareId = root.shareId;
                    if (Files.exists(root.absolutePath)) {
                        e.mtime = Files.getLastModifiedTime(root.absolutePath).toMillis();
                        if (Files.isRegularFile(root.absolutePath)) {
                            e.type = "FILE";
                            e.size = Files.size(root.absolutePath);
                        } else {
                            e.type = "DIR";
                        }
                    }
                    entries.add(e);
                }
                return ShareListResponse.ok("", entries);
            }

            // Unknown and hidden shares both make resolve return null, so both answer "not found".
            Resolved resolved = resolve(path, peerUserId);
            if (resolved == null) return ShareListResponse.fail(path, "not found");
            if (!Files.exists(resolved.fsPath)) return ShareListResponse.fail(path, "not found");

            // A path naming a file lists just that file as its only entry.
            if (Files.isRegularFile(resolved.fsPath)) {
                ShareEntry e = new ShareEntry(resolved.fsPath.getFileName().toString(), "FILE", path);
                e.size = Files.size(resolved.fsPath);
                e.mtime = Files.getLastModifiedTime(resolved.fsPath).toMillis();
                e.shareId = resolved.root.shareId;
                return ShareListResponse.ok(path, List.of(e));
            }
            if (!Files.isDirectory(resolved.fsPath)) {
                return ShareListResponse.fail(path, "not a directory");
            }

            List<ShareEntry> entries = new ArrayList<>();
            try (Stream<Path> stream = Files.list(resolved.fsPath)) {
                // Sorted by full path before the limit, so the children kept are the first
                // MAX_LIST_CHILDREN in that order.
                stream.sorted()
                        .limit(MAX_LIST_CHILDREN)
                        .forEach(child -> {
                            try {
                                String name = child.getFileName().toString();
                                // Child paths are built from the request path, not the disk path,
                                // so a reply never carries the root's location on disk.
                                String childRel = SharePathUtil.join(path, name);
                                ShareEntry e = new ShareEntry(
                                        name,
                                        Files.isDirectory(child) ? "DIR" : "FILE",
                                        childRel);
                                e.shareId = resolved.root.shareId;
                                e.mtime = Files.getLastModifiedTime(child).toMillis();
                                if (Files.isRegularFile(child)) e.size = Files.size(child);
                                entries.add(e);
                            } catch (IOException ignored) {
                                // skip unreadable entry
                            }
                        });
            }
            return ShareListResponse.ok(path, entries);
        } catch (SecurityException se) {
            return ShareListResponse.fail(path, se.getMessage());
        } catch (Exception e) {
            return ShareListResponse.fail(path, e.getMessage());
        }
    }

    /** Resolve relPath to a path under a shared root; null if invalid or not visible. */
    public Resolved resolve(String relPath) {
        return resolve(relPath, 0L);
    }

    public Resolved resolve(String relPath, long peerUserId) {
        String path = SharePathUtil.normalizeRel(relPath);
        // The empty path is the list of roots, not an item, so it never resolves.
        if (path.isEmpty() || SharePathUtil.isUnsafe(path)) return null;

        String shareId = SharePathUtil.firstSegment(path);
        // The first segment must equal a generated shareId such as "share1", and the root must be
        // visible to the peer.
        Root root = findRoot(shareId);
        if (root == null || !visible(root, peerUserId)) return null;

        String rest = SharePathUtil.restAfterFirst(path);
        Path fs;
        if (rest.isEmpty()) {
            fs = root.absolutePath;
        } else {
            // Only a FILE root that really is a regular file rejects deeper paths; a FILE root
            // pointing at a directory still accepts them.
            if ("FILE".equalsIgnoreCase(root.type) && Files.isRegularFile(root.absolutePath)) {
                return null; // no child path under a single-file share
            }
            // Placing rest under the root is left to SharePathUtil.resolveUnder.
            fs = SharePathUtil.resolveUnder(root.absolutePath, rest);
        }
        // relPath keeps the normalized form, not the caller's raw string.
        return new Resolved(root, fs, path);
    }

    /**
     * Linear scan of a snapshot; ids are unique because each comes from a distinct index.
     */
    private Root findRoot(String shareId) {
        for (Root root : roots()) {
            if (root.shareId.equals(shareId)) return root;
        }
        return null;
    }

    /**
     * Streams the file in DEFAULT_CHUNK_SIZE pieces so it is never loaded whole; the result is 64
     * lowercase hex characters.
     */
    public static String sha256Hex(Path file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buf = new byte[DEFAULT_CHUNK_SIZE];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
        }
        return HexFormat.of().formatHex(md.digest());
    }

    /**
     * Result of resolve: the matched root, the on-disk target, which resolve does not check for
     * existence, and the normalized relative path.
     */
    public static class Resolved {
        public final Root root;
        public final Path fsPath;
        public final String relPath;

        Resolved(Root root, Path fsPath, String relPath) {
            this.root = root;
            this.fsPath = fsPath;
            this.relPath = relPath;
        }
    }
}
