/*
 * Contract that gives, for one issue key, three separate SummaryTarget results, for commits,
 * reviews and branches, so each can be asked for on its own.
 */
package com.atlassian.fecru.plugin.jira.summary.service;

import com.atlassian.fusion.schema.summary.SummaryTarget;

/**
 * The development summary of one issue: its commits, branches and reviews.
 */
public interface DevSummaryService {
    SummaryTarget getCommitSummary(String issue);

    SummaryTarget getReviewSummary(String issue);

    SummaryTarget getBranchSummary(String issue);
}
