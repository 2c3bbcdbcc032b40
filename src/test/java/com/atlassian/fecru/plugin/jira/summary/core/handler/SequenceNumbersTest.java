/*
 * Checks SequenceNumbers, a three-part cursor of branch, review and commit times. Its text form
 * joins the parts with hyphens in that order and parses back to the same values. A new instance
 * made without arguments sets all three parts to the current time.
 */
package com.atlassian.fecru.plugin.jira.summary.core.handler;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SequenceNumbersTest {
    @Test
    void partsRoundTripInBranchesReviewsCommitsOrder() {
        SequenceNumbers parsed = new SequenceNumbers(new SequenceNumbers(100, 200, 300).asString());
        assertEquals("100-200-300", parsed.asString());
        assertEquals(100, parsed.getBranches());
        assertEquals(200, parsed.getReviews());
        assertEquals(300, parsed.getCommits());
    }

    @Test
    void freshSequenceStartsAllCursorsNow() {
        // The time is taken before construction, so the new values can only be equal or later.
        long before = System.currentTimeMillis();
        SequenceNumbers fresh = new SequenceNumbers();
        assertTrue(fresh.getBranches() >= before);
        assertEquals(fresh.getBranches(), fresh.getReviews());
        assertEquals(fresh.getBranches(), fresh.getCommits());
    }
}
