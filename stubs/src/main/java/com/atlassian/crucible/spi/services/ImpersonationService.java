// Stand-in for the host's service that runs an action as another user.
package com.atlassian.crucible.spi.services;

import java.util.function.Supplier;

public interface ImpersonationService {
    /** Runs the action with the user's rights (full rights for a null user) and returns its result. */
    <T> T doPrivilegedAction(String username, Supplier<T> action);
}
