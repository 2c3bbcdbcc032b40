// Stand-in for the host's project permission checks.
package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.model.Principal;

public interface SecureProjectManager {
    boolean isAtLeastOneProjectCanDoActionIn(Principal principal, UserActionManager.Action action);
}
