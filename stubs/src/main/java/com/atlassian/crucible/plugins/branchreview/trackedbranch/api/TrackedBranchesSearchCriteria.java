// Stand-in for the branch review plug-in's search for tracked branches.
package com.atlassian.crucible.plugins.branchreview.trackedbranch.api;

import com.atlassian.crucible.spi.data.ReviewData;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class TrackedBranchesSearchCriteria {
    private final Map<String, Collection<String>> trackedBranchNames;
    private final Set<ReviewData.State> reviewStates;
    private final int limit;

    private TrackedBranchesSearchCriteria(TrackedBranchesSearchCriteriaBuilder builder) {
        this.trackedBranchNames = builder.trackedBranchNames;
        this.reviewStates = builder.reviewStates;
        this.limit = builder.limit;
    }

    public static TrackedBranchesSearchCriteriaBuilder builder() {
        return new TrackedBranchesSearchCriteriaBuilder();
    }

    /** Branch names by repository name. */
    public Map<String, Collection<String>> getTrackedBranchNames() {
        return trackedBranchNames;
    }

    /** The review states to keep, or null for all. */
    public Set<ReviewData.State> getReviewStates() {
        return reviewStates;
    }

    public int getLimit() {
        return limit;
    }

    public static class TrackedBranchesSearchCriteriaBuilder {
        private final Map<String, Collection<String>> trackedBranchNames = new HashMap<>();
        private Set<ReviewData.State> reviewStates;
        private int limit = Integer.MAX_VALUE;

        public TrackedBranchesSearchCriteriaBuilder trackedBranchNames(String repositoryName, Collection<String> branchNames) {
            trackedBranchNames.put(repositoryName, branchNames);
            return this;
        }

        public TrackedBranchesSearchCriteriaBuilder reviewStates(Set<ReviewData.State> states) {
            this.reviewStates = states;
            return this;
        }

        public TrackedBranchesSearchCriteriaBuilder limit(int limit) {
            this.limit = limit;
            return this;
        }

        public TrackedBranchesSearchCriteria build() {
            return new TrackedBranchesSearchCriteria(this);
        }
    }
}
