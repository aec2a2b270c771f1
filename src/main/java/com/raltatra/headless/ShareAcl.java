/*
 * Decides whether a shared item may be shown to a given peer, based on its visibility setting and
 * its per-friend and per-tag allow and deny lists, and makes normalized copies of such items.
 * Identifiers may arrive as numbers or text, so every list check goes through one conversion that
 * turns anything unusable into 0 and treats 0 or below as no id. A peer's tags come from a
 * caller-supplied index mapping user id to tag ids.
 */
package com.raltatra.headless;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ShareAcl {

    private ShareAcl() {}

    /**
     * Checks run in this order: the owner always sees the item; SELF_ONLY hides it from everyone
     * else; a peer without a positive id sees it only when all four lists are empty; a deny match
     * by friend or tag beats any allow; if an allow list exists the peer must match it; otherwise
     * the item is visible. Example: with allowTags [5] and denyFriends [9], user 9 is refused even
     * if tagged 5, and user 3 sees the item only if the index gives user 3 tag 5.
     */
    static boolean visibleToPeer(HeadlessMain.ShareItem share, long peerUserId,
            long selfUserId, Map<Long, List<Long>> friendTagIndex) {
        if (share == null) {
            return false;
        }
        if (selfUserId > 0 && peerUserId == selfUserId) {
            return true;
        }
        // Any value other than SELF_ONLY, including unknown ones, behaves like FRIEND_ALLOW.
        String vis = share.visibility == null
                ? "FRIEND_ALLOW" : share.visibility.toUpperCase(Locale.ROOT);
        if ("SELF_ONLY".equals(vis)) {
            return false;
        }
        if (peerUserId <= 0) {
            return isEmpty(share.allowFriends) && isEmpty(share.allowTags)
                    && isEmpty(share.denyFriends) && isEmpty(share.denyTags);
        }
        List<Long> peerTags = friendTagIndex == null
                ? List.of() : friendTagIndex.getOrDefault(peerUserId, List.of());
        if (containsId(share.denyFriends, peerUserId)
                || intersects(share.denyTags, peerTags)) {
            return false;
        }
        boolean hasAllow = !isEmpty(share.allowFriends) || !isEmpty(share.allowTags);
        if (hasAllow) {
            return containsId(share.allowFriends, peerUserId)
                    || intersects(share.allowTags, peerTags);
        }
        return true;
    }

    /**
     * A null source yields an empty item with default fields. Otherwise the name is trimmed, type
     * defaults to DIR, visibility is reduced to exactly SELF_ONLY or FRIEND_ALLOW, and all four id
     * lists are rebuilt as new lists.
     */
    static HeadlessMain.ShareItem copy(HeadlessMain.ShareItem src) {
        HeadlessMain.ShareItem out = new HeadlessMain.ShareItem();
        if (src == null) {
            return out;
        }
        out.path = src.path;
        out.name = src.name == null ? "" : src.name.trim();
        out.type = src.type == null || src.type.isBlank()
                ? "DIR" : src.type.toUpperCase(Locale.ROOT);
        String vis = src.visibility == null
                ? "FRIEND_ALLOW" : src.visibility.toUpperCase(Locale.ROOT);
        out.visibility = "SELF_ONLY".equals(vis) ? "SELF_ONLY" : "FRIEND_ALLOW";
        out.allowFriends = copyIds(src.allowFriends);
        out.denyFriends = copyIds(src.denyFriends);
        out.allowTags = copyIds(src.allowTags);
        out.denyTags = copyIds(src.denyTags);
        return out;
    }

    /**
     * Keeps the first occurrence of each positive id in input order; for example, [3, "3", -1,
     * "x", 7] becomes [3, 7].
     */
    static List<Long> copyIds(Collection<?> in) {
        List<Long> out = new ArrayList<>();
        if (in == null) {
            return out;
        }
        for (Object raw : in) {
            long id = longId(raw);
            if (id > 0 && !out.contains(id)) {
                out.add(id);
            }
        }
        return out;
    }

    /**
     * Numbers are truncated by longValue, so 2.9 gives 2. Other values are parsed from their
     * trimmed text, and anything unparsable gives 0.
     */
    static long longId(Object raw) {
        if (raw instanceof Number n) {
            return n.longValue();
        }
        if (raw == null) {
            return 0L;
        }
        try {
            return Long.parseLong(raw.toString().trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static boolean isEmpty(Collection<?> ids) {
        return ids == null || ids.isEmpty();
    }

    private static boolean containsId(Collection<?> ids, long id) {
        if (isEmpty(ids) || id <= 0) {
            return false;
        }
        for (Object raw : ids) {
            if (longId(raw) == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any positive id in the first collection equals one of the peer's tag ids.
     */
    private static boolean intersects(Collection<?> ids, Collection<?> peerTags) {
        if (isEmpty(ids) || peerTags == null || peerTags.isEmpty()) {
            return false;
        }
        for (Object raw : ids) {
            long id = longId(raw);
            if (id <= 0) {
                continue;
            }
            for (Object peer : peerTags) {
                if (longId(peer) == id) {
                    return true;
                }
            }
        }
        return false;
    }
}
