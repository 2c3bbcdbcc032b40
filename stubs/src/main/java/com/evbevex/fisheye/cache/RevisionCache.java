// Stand-in for the host's cache of one repository's changesets and branches.
package com.evbevex.fisheye.cache;

import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.ChangeSet;

import java.util.Map;

public class RevisionCache {
    private final String repositoryName;
    private final ScmType repositoryType;
    private final String defaultBranch;
    private final Map<String, ChangeSet> changesets;
    private final Map<String, Branch> branches;

    public RevisionCache(String repositoryName, ScmType repositoryType, String defaultBranch,
                         Map<String, ChangeSet> changesets, Map<String, Branch> branches) {
        this.repositoryName = repositoryName;
        this.repositoryType = repositoryType;
        this.defaultBranch = defaultBranch;
        this.changesets = changesets;
        this.branches = branches;
    }

    /** The branch, or null when the repository has none of that name. */
    public Branch getBranch(String name) {
        return branches.get(name);
    }

    /** The changeset, or null when the repository has none with that id. */
    public ChangeSet getChangeSet(String csid) {
        return changesets.get(csid);
    }

    public ScmType getRepositoryType() {
        return repositoryType;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public String getDefaultBranch() {
        return defaultBranch;
    }
}
