// Stand-in for the host's kinds of repository.
package com.evbevex.fisheye;

public enum ScmType {
    CVS("cvs", false), SVN("svn", false), P4("p4", false), CLEARCASE("clearcase", false), GIT("git", true), HG("hg", true);

    public final String id;
    private final boolean dvcs;

    ScmType(String id, boolean dvcs) {
        this.id = id;
        this.dvcs = dvcs;
    }

    public boolean isDvcs() {
        return dvcs;
    }
}
