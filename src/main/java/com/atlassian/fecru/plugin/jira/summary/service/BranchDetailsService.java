/*
 * Contract for looking up branch details for a group of issue keys, returned together as one
 * Branches result.
 */
package com.atlassian.fecru.plugin.jira.summary.service;

import com.atlassian.fusion.schema.detail.branch.Branches;

public interface BranchDetailsService {
    /**
     * The branches whose name contains any of the issues.
     */
    Branches getBranchDetails(Iterable<String> issueIds);
}
