/*
 * Checks EventsLimiter's two gates against a clock the test controls. The first is the per-call
 * count limit, worked out from the hourly limit and the time since the previous call for the same
 * repository and event class. The second is the age cut-off for event dates. The limiter gets null
 * for all three constructor arguments, so these paths must run without them.
 */
package com.atlassian.fecru.plugin.jira.status;

import com.atlassian.devstatus.vcs.JiraCommitEvent;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

import static com.atlassian.fecru.plugin.jira.status.EventsLimiter.ONE_DAY_MS;
import static com.atlassian.fecru.plugin.jira.status.EventsLimiter.ONE_HOUR_MS;
import static com.atlassian.fecru.plugin.jira.status.EventsLimiter.ONE_MINUTE_MS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EventsLimiterTest {
    /**
     * The clock starts at a fixed non-zero time, and tests move it forward with addAndGet.
     */
    private final AtomicLong now = new AtomicLong(1_000_000_000L);
    private final EventsLimiter limiter = new EventsLimiter(null, null, null) {
        @Override
        protected long currentTimeMillis() {
            return now.get();
        }
    };

    @Test
    void limitIsShareOfHourlyLimitSinceLastCall() {
        // A key's first call has no previous time, so the full hourly limit of 6000 applies. Ten
        // minutes later the limit is 6000 × 10 / 60 = 1000.
        assertEquals(6000, limiter.getEffectiveLimit("repo", JiraCommitEvent.class));
        now.addAndGet(10 * ONE_MINUTE_MS);
        assertEquals(1000, limiter.getEffectiveLimit("repo", JiraCommitEvent.class));
        // a quick repeat counts as one minute
        now.addAndGet(1000);
        // One second later counts as a full minute: 6000 / 60 = 100.
        assertEquals(100, limiter.getEffectiveLimit("repo", JiraCommitEvent.class));
        // more than an hour is capped at the hourly limit
        now.addAndGet(3 * ONE_HOUR_MS);
        assertEquals(6000, limiter.getEffectiveLimit("repo", JiraCommitEvent.class));
        // each repository and event class has its own clock
        assertEquals(6000, limiter.getEffectiveLimit("other", JiraCommitEvent.class));
    }

    @Test
    void eventsOlderThanAgeLimitOrUndatedAreTooOld() {
        // An undated event counts as too old.
        assertTrue(limiter.isEventTooOld(null, JiraCommitEvent.class));
        // The age cut-off falls somewhere between 29 and 31 days.
        assertTrue(limiter.isEventTooOld(new Date(now.get() - 31 * ONE_DAY_MS), JiraCommitEvent.class));
        assertFalse(limiter.isEventTooOld(new Date(now.get() - 29 * ONE_DAY_MS), JiraCommitEvent.class));
    }
}
