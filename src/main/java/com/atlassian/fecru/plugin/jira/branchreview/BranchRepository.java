/*
 * An immutable value pairing a repository name with a branch name. Equality and hashing cover both
 * fields, so its hash never changes while it sits in a hash-based collection.
 */
package com.atlassian.fecru.plugin.jira.branchreview;

import java.util.Objects;

/**
 * A branch of a repository. Equal names make equal keys, so a freshly built instance finds a map
 * entry.
 */
public final class BranchRepository {
    private final String repositoryName;
    private final String branchName;

    public BranchRepository(String repositoryName, String branchName) {
        this.repositoryName = repositoryName;
        this.branchName = branchName;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false. Because the class is final,
        // no subclass can make equality asymmetric.
        if (!(o instanceof BranchRepository)) {
            return false;
        }
        final BranchRepository other = (BranchRepository) o;
        // Objects.equals allows either name to be null, so two instances with null branch names
        // are equal.
        return Objects.equals(repositoryName, other.repositoryName) && Objects.equals(branchName, other.branchName);
    }

    @Override
    public int hashCode() {
        // Hashing the same two fields that equals compares keeps the hashCode contract: equal
        // instances hash alike, including when a name is null.
        return Objects.hash(repositoryName, branchName);
    }
}
