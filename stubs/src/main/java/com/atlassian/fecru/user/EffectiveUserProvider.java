// Stand-in for the host's provider of the user a request runs as.
package com.atlassian.fecru.user;

import com.evbevex.crucible.model.Principal;

public interface EffectiveUserProvider {
    boolean isAdmin();

    Principal getEffectivePrincipal();
}
