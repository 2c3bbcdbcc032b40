/*
 * Contract for fetching commit details for a group of issue keys, returned together as a single
 * Repositories result.
 */
package com.atlassian.fecru.plugin.jira.summary.service;

import com.atlassian.fusion.schema.detail.commit.Repositories;

public interface CommitDetailsService {
    /**
     * The commits naming any of the issues, grouped by repository.
     */
    Repositories getCommitDetails(Iterable<String> issues);
}
