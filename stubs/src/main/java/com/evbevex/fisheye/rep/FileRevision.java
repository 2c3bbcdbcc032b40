// Stand-in for the host's revision of one file in a changeset (filled from the host's data).
package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.Path;

public class FileRevision {
    private String path;
    private String revision;
    /** ADDED, DELETED, MODIFIED, COPIED or MOVED. */
    private String change;
    private int linesAdded;
    private int linesRemoved;

    public Path getPath() {
        return new Path(path);
    }

    public String getRevision() {
        return revision;
    }

    public boolean isDead() {
        return "DELETED".equals(change);
    }

    public boolean isAdded() {
        return "ADDED".equals(change);
    }

    public boolean isCopy() {
        return "COPIED".equals(change);
    }

    public boolean isMove() {
        return "MOVED".equals(change);
    }

    public boolean isModify() {
        return "MODIFIED".equals(change);
    }

    public int getLinesAdded() {
        return linesAdded;
    }

    public int getLinesRemoved() {
        return linesRemoved;
    }
}
