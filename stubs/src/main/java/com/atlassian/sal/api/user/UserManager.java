// Stand-in for the host's user manager of the signed-in user.
package com.atlassian.sal.api.user;

/**
 * Keys are plain Strings here; SAL's UserManager takes and returns UserKey objects.
 */
public interface UserManager {
    /** The signed-in user's key, or null for an anonymous request. */
    String getRemoteUserKey();

    boolean isAdmin(String userKey);
}
