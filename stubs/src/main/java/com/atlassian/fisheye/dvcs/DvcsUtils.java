// Stand-in for the host's helpers for distributed version control ids.
package com.atlassian.fisheye.dvcs;

public class DvcsUtils {
    public static final int SHORT_HASH_LENGTH = 12;

    public static String truncateHash(String hash) {
        return hash == null || hash.length() <= SHORT_HASH_LENGTH ? hash : hash.substring(0, SHORT_HASH_LENGTH);
    }
}
