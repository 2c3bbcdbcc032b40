// Stand-in for the host's principal: the user that permissions are checked for (no name when anonymous).
package com.evbevex.crucible.model;

public final class Principal {
    private final String name;

    public Principal(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
