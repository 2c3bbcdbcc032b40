// Stand-in for the host's permission manager of the current user; the plug-in only imports it.
package com.atlassian.fisheye.user.permissions;

public interface CurrentUserPermissionManager {
}
