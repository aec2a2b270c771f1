/*
 * Tests ShareAcl.visibleToPeer with owner id 1 and a tag index where peer 2 carries tag 10 and
 * peer 3 has none. Peer 0 appears in neither the index nor any list. Each case builds a share
 * through share(), which LocalShareStoreTest also uses to set up its shares.
 */
package com.raltatra.headless;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ShareAclTest {
    static final long SELF = 1;
    static final Map<Long, List<Long>> TAGS = Map.of(2L, List.of(10L), 3L, List.of());

    static HeadlessMain.ShareItem share(String visibility, List<Long> allowFriends, List<Long> denyFriends,
                                        List<Long> allowTags, List<Long> denyTags) {
        HeadlessMain.ShareItem s = new HeadlessMain.ShareItem();
        s.path = "/x";
        s.visibility = visibility;
        s.allowFriends = allowFriends;
        s.denyFriends = denyFriends;
        s.allowTags = allowTags;
        s.denyTags = denyTags;
        return s;
    }

    static boolean visible(HeadlessMain.ShareItem s, long peer) {
        return ShareAcl.visibleToPeer(s, peer, SELF, TAGS);
    }

    @Test
    void ownerAndSelfOnly() {
        // Self-only visibility wins over the lists: the owner sees the share, and friend 2 is
        // refused although it is in allowFriends.
        HeadlessMain.ShareItem selfOnly = share("self_only", List.of(2L), List.of(), List.of(), List.of(SELF));
        assertTrue(visible(selfOnly, SELF));
        assertFalse(visible(selfOnly, 2));
        // With both peer and owner id 0 the share stays hidden, so a zero id does not count as the
        // owner.
        assertFalse(ShareAcl.visibleToPeer(selfOnly, 0, 0, TAGS));
    }

    @Test
    void unknownPeerSeesOnlySharesWithoutLists() {
        assertTrue(visible(share(null, List.of(), List.of(), List.of(), List.of()), 0));
        // Peer 0 is hidden by a deny list that does not name it, and by any allow list.
        assertFalse(visible(share(null, List.of(), List.of(9L), List.of(), List.of()), 0));
        assertFalse(visible(share(null, List.of(), List.of(), List.of(10L), List.of()), 0));
    }

    @Test
    void denyBeatsAllow() {
        // Peer 2 is refused when denied by tag despite a friend allow, and when denied by id
        // despite a tag allow. A deny tag it does not carry changes nothing.
        assertFalse(visible(share(null, List.of(2L), List.of(), List.of(), List.of(10L)), 2));
        assertFalse(visible(share(null, List.of(), List.of(2L), List.of(10L), List.of()), 2));
        assertTrue(visible(share(null, List.of(2L), List.of(), List.of(), List.of(11L)), 2));
    }

    @Test
    void allowListAdmitsOnlyItsMembers() {
        HeadlessMain.ShareItem byTag = share(null, List.of(), List.of(), List.of(10L), List.of());
        assertTrue(visible(byTag, 2));
        assertFalse(visible(byTag, 3));
        HeadlessMain.ShareItem byFriend = share(null, List.of(3L), List.of(), List.of(), List.of());
        assertTrue(visible(byFriend, 3));
        assertFalse(visible(byFriend, 2));
        // Empty lists admit any peer, here peer 3, which has no tags.
        assertTrue(visible(share(null, List.of(), List.of(), List.of(), List.of()), 3));
    }

    @Test
    void copyIdsKeepsPositiveIdsOnceInOrder() {
        // In this mixed input, "x" and -1 are dropped, and int 7 and long 7L collapse into one id,
        // leaving 3 then 7.
        assertEquals(List.of(3L, 7L), ShareAcl.copyIds(List.of(3, "3", "x", -1, 7, 7L)));
    }
}
