/*
 * Tests share listing and path resolution in LocalShareStore over three shares in a temp dir.
 * share0 is an open folder, share1 is a folder only friend 2 may see, and share2 is a single named
 * file; ids follow list order. The self user is 1, friend 2 carries tag 10, and peer 3 appears in
 * no list, so the two peers see different roots.
 */
package com.raltatra.headless;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.raltatra.protocol.share.ShareEntry;
import com.raltatra.protocol.share.ShareListRequest;
import com.raltatra.protocol.share.ShareListResponse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalShareStoreTest {
    @TempDir
    Path dir;
    LocalShareStore store;

    @BeforeEach
    void shares() throws Exception {
        Path docs = Files.createDirectories(dir.resolve("docs"));
        Files.writeString(docs.resolve("a.txt"), "abc");
        Files.createDirectories(docs.resolve("sub"));
        Files.createDirectories(dir.resolve("private"));
        Path single = Files.writeString(dir.resolve("one.txt"), "12345");
        HeadlessMain.ShareItem open = ShareAclTest.share(null, List.of(), List.of(), List.of(), List.of());
        open.path = docs.toString();
        HeadlessMain.ShareItem onlyTwo = ShareAclTest.share(null, List.of(2L), List.of(), List.of(), List.of());
        onlyTwo.path = dir.resolve("private").toString();
        HeadlessMain.ShareItem file = ShareAclTest.share(null, List.of(), List.of(), List.of(), List.of());
        file.path = single.toString();
        file.type = "FILE";
        file.name = "单个";
        store = new LocalShareStore(List.of(open, onlyTwo, file));
        store.setSelfUserId(1);
        store.setFriendTagIndex(Map.of(2L, List.of(10L)));
    }

    static List<String> relPaths(ShareListResponse r) {
        return r.entries.stream().map(e -> e.relPath).toList();
    }

    @Test
    void rootListIsFilteredPerPeer() {
        // Peer 2 is in share1's friend list and sees all three shares; peer 3 sees only the two
        // shares without lists.
        assertEquals(List.of("share0", "share1", "share2"), relPaths(store.list(ShareListRequest.root(), 2)));
        assertEquals(List.of("share0", "share2"), relPaths(store.list(ShareListRequest.root(), 3)));
        // For peer 3 the hidden share1 neither resolves nor lists, and listing reports "not
        // found".
        assertNull(store.resolve("share1", 3));
        assertEquals("not found", store.list(ShareListRequest.ofPath("share1"), 3).error);
    }

    @Test
    void folderChildrenLiveUnderTheShareId() {
        // Leading and trailing slashes are dropped: the response path is plain share0, and each
        // child carries the share id as its first segment.
        ShareListResponse r = store.list(ShareListRequest.ofPath("/share0/"), 3);
        assertEquals("share0", r.path);
        assertEquals(List.of("share0/a.txt", "share0/sub"), relPaths(r));
        ShareEntry a = r.entries.get(0);
        assertEquals("FILE", a.type);
        // Size 3 is the length of "abc", and here the file entry comes before the sub folder.
        assertEquals(3L, a.size);
        assertEquals("share0", a.shareId);
        assertEquals("DIR", r.entries.get(1).type);
    }

    @Test
    void singleFileShareListsItself() {
        ShareListResponse root = store.list(ShareListRequest.root(), 3);
        // share1 is hidden from peer 3, so index 1 of its root list is share2, shown by its
        // configured name and the 5-byte size of "12345".
        assertEquals("单个", root.entries.get(1).name);
        assertEquals(5L, root.entries.get(1).size);
        ShareListResponse r = store.list(ShareListRequest.ofPath("share2"), 3);
        // Listing a file share returns one entry, the file itself, under the share id.
        assertEquals(List.of("share2"), relPaths(r));
        assertEquals("FILE", r.entries.get(0).type);
        // A file share has no children, so any deeper path resolves to null.
        assertNull(store.resolve("share2/child", 3));
    }

    @Test
    void unsafePathFails() {
        // Peer 2 may see share1, yet a path climbing into it with ".." fails on its form alone. A
        // "." segment does not resolve either.
        assertEquals("unsafe path", store.list(ShareListRequest.ofPath("share0/../private"), 2).error);
        assertNull(store.resolve("share0/./a.txt", 2));
    }
}
