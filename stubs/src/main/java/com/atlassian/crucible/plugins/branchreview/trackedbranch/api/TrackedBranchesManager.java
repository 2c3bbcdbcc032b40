// Stand-in for the branch review plug-in's registry of tracked branches (an OSGi service).
package com.atlassian.crucible.plugins.branchreview.trackedbranch.api;

import com.atlassian.crucible.plugins.branchreview.api.TrackedBranch;

public interface TrackedBranchesManager {
    Iterable<TrackedBranch> list(TrackedBranchesSearchCriteria criteria);
}
