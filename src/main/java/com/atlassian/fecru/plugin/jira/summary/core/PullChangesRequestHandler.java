/*
 * Contract for fetching the issue keys changed since a sequence-number cursor, limited by
 * maxResults, together with the cursor for the next call.
 */
package com.atlassian.fecru.plugin.jira.summary.core;

import com.atlassian.fecru.plugin.jira.summary.core.handler.UnSpecifiedSequenceNumber;
import com.atlassian.fecru.plugin.jira.summary.core.security.UnAuthorizedRequest;
import com.atlassian.fusion.schema.pull.PullChangesResponse;

public interface PullChangesRequestHandler {
    PullChangesResponse findIssueKeys(String sequenceNo, int maxResults) throws UnSpecifiedSequenceNumber, UnAuthorizedRequest;
}
