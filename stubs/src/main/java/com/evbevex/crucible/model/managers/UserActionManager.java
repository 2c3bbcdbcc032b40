// Stand-in for the host's user action manager; only its action names are used.
package com.evbevex.crucible.model.managers;

public interface UserActionManager {
    enum Action {
        ACTION_CREATE
    }
}
