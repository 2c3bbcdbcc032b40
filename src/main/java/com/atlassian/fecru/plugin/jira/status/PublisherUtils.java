/*
 * Static helpers that check the license type and extract Jira issue keys from reviews and commits
 * using the shared issue key pattern.
 */
package com.atlassian.fecru.plugin.jira.status;

import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.devstatus.JiraIssueEvent;
import com.atlassian.fecru.sal.pluginsettings.appconfig.FisheyeAccessor;
import com.evbevex.fisheye.license.LicenseInfo;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import static com.atlassian.fisheye.jira.JiraIssueUtil.JIRA_ISSUE_PATTERN;
import static com.atlassian.fisheye.jira.JiraIssueUtil.getJiraKeysFromString;

public class PublisherUtils
{
    /**
     * Uses matches, so the whole string must be a key; text that merely contains a key is
     * rejected.
     */
    public static final Predicate<String> MATCHES_ISSUE_KEY = input -> JIRA_ISSUE_PATTERN.matcher(input).matches();

    public static boolean isFisheye(FisheyeAccessor fisheye)
    {
        final LicenseInfo licenseInfo = fisheye.getLicenseInfo();
        // Missing license info counts as not licensed for that product; the same rule applies in
        // isCrucible.
        return licenseInfo != null && licenseInfo.isFishEye();
    }

    public static boolean isCrucible(FisheyeAccessor fisheye)
    {
        final LicenseInfo licenseInfo = fisheye.getLicenseInfo();
        return licenseInfo != null && licenseInfo.isCrucible();
    }

    /**
     * Predicate which returns true for non-null events that contain at least one issue key.
     */
    public static final Predicate<JiraIssueEvent> HAS_ISSUE_KEYS = event -> event != null && !event.getIssueKeys().isEmpty();

    public static Set<String> getIssueKeys(@Nullable ReviewData review)
    {
        if (review == null)
            return Collections.emptySet();
        // Keys found in the review title are combined with explicitly linked issues; null linked
        // issues are treated as none.
        final List<String> jiraKeysInTitle = getJiraKeysFromString(review.getName());
        final Set<String> jiraKeysInReview = (review.getLinkedIssues() != null) ? review.getLinkedIssues() : Collections.<String>emptySet();

        // ImmutableSet removes duplicates, so a key both in the title and linked appears once, in
        // first-seen order with title keys first.
        return ImmutableSet.copyOf(Iterables.concat(jiraKeysInTitle, jiraKeysInReview));
    }

    public static List<String> getIssueKeys(String commitMessage, @Nullable Collection<String> p4JobFixes)
    {
        // Unlike the review variant, this returns a list, so a key repeated in the message is kept
        // each time.
        ImmutableList.Builder<String> result = ImmutableList.builder();
        result.addAll(getJiraKeysFromString(commitMessage));
        // Entries of p4JobFixes are added only when the whole entry is an issue key.
        if (p4JobFixes != null && !p4JobFixes.isEmpty())
            result.addAll(Iterables.filter(p4JobFixes, MATCHES_ISSUE_KEY::test));

        return result.build();
    }
}
