// Stand-in for the host's change of one branch found by a repository scan.
package com.evbevex.fisheye.rep;

public class BranchChange {
    public enum ChangeType {
        ADDED, REMOVED, MODIFIED
    }

    private final String branchName;
    private final ChangeType changeType;

    public BranchChange(String branchName, ChangeType changeType) {
        this.branchName = branchName;
        this.changeType = changeType;
    }

    public String getBranchName() {
        return branchName;
    }

    public ChangeType getChangeType() {
        return changeType;
    }
}
