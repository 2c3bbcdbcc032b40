/*
 * Decides whether Jira development-status events should be emitted and how many. It does this from
 * JVM system properties keyed on the event class's simple name, plus per-repository settings from
 * the config service. limitEvents caps a batch with a per-hour quota that is prorated by the time
 * since the previous call for the same repository and event class, tracked in lastCheckTimestamps.
 * discardOldChangeset and isEventTooOld drop commits that are missing, undated or older than the
 * age limit. The instance registers with the event publisher after construction so repository
 * deletions reset that repository's timestamps.
 */
package com.atlassian.fecru.plugin.jira.status;

import com.atlassian.devstatus.JiraIssueEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fecru.plugin.jira.status.configuration.EventPublisherConfigService;
import com.atlassian.fisheye.event.RepositoryDeletedEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.web.util.RepositoryUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

import static com.google.common.primitives.Ints.checkedCast;
import static java.lang.Integer.getInteger;
import static java.lang.Math.ceil;
import static java.lang.Math.max;
import static java.lang.Math.min;

/**
 * Limits count of emitted Jira Events.
 */
@Component
public class EventsLimiter implements InitializingBean, DisposableBean {
    private final RepositoryManager repositoryManager;
    private final EventPublisherConfigService eventPublisherConfigService;

    public static final long ONE_MINUTE_MS = TimeUnit.MINUTES.toMillis(1);
    public static final long ONE_HOUR_MS = TimeUnit.HOURS.toMillis(1);
    public static final long ONE_DAY_MS = TimeUnit.DAYS.toMillis(1);
    public static final int DEFAULT_COUNT_LIMIT_PER_HOUR = 6000;
    public static final int DEFAULT_AGE_LIMIT = 30; // days

    public static final String DISABLED_EVENT_PROPERTY_PREFIX = "com.atlassian.fecru.plugin.jira.status.disabled.";
    public static final String AGE_LIMIT_PROPERTY_PREFIX = "com.atlassian.fecru.plugin.jira.status.agelimit.";
    public static final String COUNT_LIMIT_PROPERTY_PREFIX = "com.atlassian.fecru.plugin.jira.status.countlimit.";

    /**
     * Rows are repository names, columns are event classes, and values are the millisecond time of
     * the last getEffectiveLimit call for that pair; a missing cell means the next call gets the
     * full hourly quota.
     */
    protected Table<String, Class<?>, Long> lastCheckTimestamps = HashBasedTable.create();
    private final Logger log = LoggerFactory.getLogger(this.getClass());
    private final EventPublisher eventPublisher;

    @Inject
    public EventsLimiter(@ComponentImport EventPublisher eventPublisher,
                         @ComponentImport RepositoryManager repositoryManager,
                         final EventPublisherConfigService eventPublisherConfigService) {
        this.eventPublisher = eventPublisher;
        this.repositoryManager = repositoryManager;
        this.eventPublisherConfigService = eventPublisherConfigService;
    }

    @PostConstruct
    @Override
    public void afterPropertiesSet() throws Exception {
        // Registration is what routes RepositoryDeletedEvent to onRepositoryDeletedEvent; destroy
        // undoes it.
        eventPublisher.register(this);
    }

    @PreDestroy
    @Override
    public void destroy() throws Exception {
        eventPublisher.unregister(this);
    }

    public boolean isRepositoryEventDisabled(String repositoryName, Class<? extends JiraIssueEvent> eventClass) {
        // Disabled if either the global system property for the class is set, or the config
        // service disables the class name for this repository.
        return isEventDisabled(eventClass) || eventPublisherConfigService.isEventDisabled(eventClass.getName(), repositoryName);
    }

    public <T> FluentIterable<T> limitEvents(Collection<T> allEvents, String repository, Class<T> eventClass) {
        // Computing the limit also records now as the last check, so every call uses up the
        // window, even for an empty collection.
        int effectiveLimit = getEffectiveLimit(repository, eventClass);
        long eventsSize = allEvents.size();
        if (eventsSize > effectiveLimit) {
            log.warn("Limiting emitted {}s to {} out of {} for repository {}", eventClass.getSimpleName(), effectiveLimit, eventsSize, RepositoryUtil.formatRepository(repository, repositoryManager));
        }

        // Returns a lazy view of at most effectiveLimit elements in the collection's iteration
        // order; a limit of zero yields nothing.
        return FluentIterable.from(allEvents).limit(effectiveLimit);
    }

    public boolean isEventDisabled(Class<?> eventClass) {
        // True only when the property named by the prefix plus the simple class name holds the
        // text true, ignoring case; an unset property means enabled.
        return Boolean.getBoolean(DISABLED_EVENT_PROPERTY_PREFIX + eventClass.getSimpleName());
    }

    public boolean isEventTooOld(Date date, Class<?> eventClass) {
        // A null date counts as too old. With the default 30-day limit, a date 31 days ago plus 30
        // days falls one day before now, so it is too old; a date 29 days ago is not.
        return date == null || new DateTime(date.getTime()).plusDays(getAgeLimitForEvent(eventClass))
                .isBefore(new DateTime(currentTimeMillis()));
    }

    public boolean discardOldChangeset(ChangeSet changeset, Class<?> eventClass, String repositoryName, String eventId) {
        // Checks run in order (missing changeset, missing date, then age), and true tells the
        // caller to drop the changeset.
        if (changeset == null) {
            log.warn("Discarded {} of {} because the latest commit on that branch is not set or doesn't exist", eventId, RepositoryUtil.formatRepository(repositoryName, repositoryManager));
            return true;
        } else if (changeset.getDateValue() == null) {
            log.warn("Discarded {} of {} because it has no date", eventId, RepositoryUtil.formatRepository(repositoryName, repositoryManager));
            return true;
        } else if (isEventTooOld(changeset.getDateValue(), eventClass)) {
            // Logged at debug rather than warn, unlike the two cases above.
            log.debug("Discarded {} of {} because it's too old ({})", eventId, RepositoryUtil.formatRepository(repositoryName, repositoryManager), changeset.getDateValue());
            return true;
        }
        return false;
    }

    @EventListener
    public void onRepositoryDeletedEvent(RepositoryDeletedEvent repositoryDeletedEvent) {
        if (repositoryDeletedEvent.getRepositoryName() != null) {
            // Clear the last-check timestamps kept for the repository.
            Map<Class<?>, Long> row = lastCheckTimestamps.row(repositoryDeletedEvent.getRepositoryName());
            if (row != null) {
                row.clear();
            }
        }
    }

    protected int getEffectiveLimit(String repository, Class<?> eventClass) {
        Long lastCheck = lastCheckTimestamps.get(repository, eventClass);
        long now = currentTimeMillis();
        final int requestedPerHourLimit = getPerHourLimitForEvent(eventClass);
        final long effectiveLimit;
        if (lastCheck != null) {
            // Gaps under one minute are rounded up to a minute, so rapid repeated calls still get
            // a small share.
            long timePassed = max(now - lastCheck, ONE_MINUTE_MS);
            double hourFraction = (double) timePassed / ONE_HOUR_MS;
            // Example with 6000 per hour: 10 minutes since the last check gives 600000/3600000 =
            // 1/6, and ceil(1000) = 1000. A 20-second gap counts as one minute and gives 100. Two
            // hours gives 12000, which is cut back below.
            effectiveLimit = (long) ceil(requestedPerHourLimit * hourFraction);
        } else {
            effectiveLimit = requestedPerHourLimit;
        }
        lastCheckTimestamps.put(repository, eventClass, now);

        // Capping at the int hourly limit keeps the value in int range, so checkedCast does not
        // throw.
        return checkedCast(min(effectiveLimit, requestedPerHourLimit));
    }

    protected int getPerHourLimitForEvent(Class<?> eventClass) {
        // Integer.getInteger falls back to 6000 when the property is missing or not a valid
        // integer; negative values are clamped to zero, which suppresses every event of that
        // class.
        final Integer propertyLimit = getInteger(COUNT_LIMIT_PROPERTY_PREFIX + eventClass.getSimpleName(), DEFAULT_COUNT_LIMIT_PER_HOUR);

        return max(0, propertyLimit);
    }

    protected int getAgeLimitForEvent(Class<?> eventClass) {
        // Days added to the event date in isEventTooOld; unlike the count limit it is not clamped,
        // and zero marks any past date as too old.
        return getInteger(AGE_LIMIT_PROPERTY_PREFIX + eventClass.getSimpleName(), DEFAULT_AGE_LIMIT);
    }

    @VisibleForTesting
    protected long currentTimeMillis() {
        // Overridable so tests can control the clock used by both the rate check and the age
        // check.
        return System.currentTimeMillis();
    }
}
