// Stand-in for the host's user directory and repository permissions.
package com.evbevex.fisheye.user;

import com.atlassian.fecru.user.FecruUser;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.rep.RepositoryHandle;

public interface UserManager {
    /** The user, or null when there is none of that name. */
    FecruUser getUser(String username);

    boolean hasPermissionToAccess(Principal principal, RepositoryHandle repository);
}
