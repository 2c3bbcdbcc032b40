/*
 * Contract for fetching review details for a group of issue keys, returned together as one Reviews
 * result.
 */
package com.atlassian.fecru.plugin.jira.summary.service;

import com.atlassian.fusion.schema.detail.review.Reviews;

public interface ReviewDetailsService {
    /**
     * The reviews linked to any of the issues.
     */
    Reviews getReviewDetails(Iterable<String> issues);
}
