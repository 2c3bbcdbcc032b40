// Stand-in for the host's path of a file in a repository.
package com.evbevex.fisheye;

public final class Path {
    private final String path;

    public Path(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return path;
    }
}
