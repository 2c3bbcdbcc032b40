// Stand-in for the branch review plug-in's branch tracked by a review (filled from the host's data).
package com.atlassian.crucible.plugins.branchreview.api;

public class TrackedBranch {
    private String repository;
    private String branch;
    private String review;

    public String getRepositoryName() {
        return repository;
    }

    public String getReviewedBranch() {
        return branch;
    }

    public String getReviewPermaId() {
        return review;
    }
}
