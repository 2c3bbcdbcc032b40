/*
 * Runs repository scans and review state changes through a licensed TestHost and checks which
 * tracker events go out and what they carry: entity, URL, issue keys, initiator, merge flag and
 * review state. It also covers what stops events: system properties read by EventsLimiter,
 * per-repository settings, the hourly count limit, a missing licence and a stopped repository.
 * Each test instance gets its own host, closed afterwards.
 */
package com.atlassian.fecru.plugin.jira.status;

import com.atlassian.fecru.plugin.jira.TestHost;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Host;

import static com.atlassian.fecru.plugin.jira.TestHost.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EventPublishersTest {
    /**
     * Property names are the EventsLimiter prefixes followed by the simple event class name.
     */
    private static final String COMMITS_DISABLED = EventsLimiter.DISABLED_EVENT_PROPERTY_PREFIX + "JiraCommitEvent";
    private static final String COMMIT_COUNT_LIMIT = EventsLimiter.COUNT_LIMIT_PROPERTY_PREFIX + "JiraCommitEvent";
    private final TestHost test;

    EventPublishersTest() throws Exception {
        // JUnit creates a new instance for each test method by default, so each test gets its own
        // host and fresh limiter clocks.
        test = new TestHost(TestHost.LICENSED);
    }

    @AfterEach
    void stop() throws Exception {
        // System properties are JVM-wide and outlive the host, so they are cleared after every
        // test, failed or not, to keep one test's switch from reaching the next.
        System.clearProperty(COMMITS_DISABLED);
        System.clearProperty(COMMIT_COUNT_LIMIT);
        test.close();
    }

    @Test
    void scanSendsCommitEventsForRecentDatedChangesetsNamingIssues() throws Exception {
        // The assertions below depend on the commit events coming out in this order.
        List<JsonNode> events = test.sent("scan git", "JiraCommitEvent");
        // c4 is older than the age limit and c5 has no date
        assertEquals(List.of("c1c1c1c1c1c1c1c1c1", "c2c2c2c2c2c2c2c2c2", "c3c3c3c3c3c3c3c3c3"), values(events, "/entity/id"));
        // issueKeys is compared as raw JSON text, so the order inside each array matters; the
        // second commit names two issues.
        assertEquals(List.of("[\"ABC-1\"]", "[\"ABC-1\",\"ABC-2\"]", "[\"ABC-4\"]"),
                events.stream().map(e -> e.get("issueKeys").toString()).collect(Collectors.toList()));
        // values reads the merge flag as text, hence the strings; only the second commit is a
        // merge.
        assertEquals(List.of("false", "true", "false"), values(events, "/merge"));
        // The entity link is built by DefaultUrlGenerator.commit: the base URL, the repository,
        // then the full id.
        assertEquals("http://host.test/repositories/git/commits/c1c1c1c1c1c1c1c1c1", events.get(0).at("/entity/url").asText());
    }

    @Test
    void commitInitiatorComesFromMappedUserOrAuthor() throws Exception {
        List<JsonNode> events = test.sent("scan git", "JiraCommitEvent");
        // The first author maps to a host user, giving username, display name, email and avatar.
        // The second is unmapped, so its author name serves as both username and display name,
        // with the email taken from the author text. The third has no email at all.
        assertEquals(List.of("alice", "Carol", "dave"), values(events, "/initiator/username"));
        assertEquals(List.of("Alice A", "Carol", "dave"), values(events, "/initiator/displayName"));
        assertEquals(Arrays.asList("alice@x.test", "carol@x.test", null), values(events, "/initiator/emails/0"));
        // Only the mapped user gets an avatar link, consistent with userAvatar returning none for
        // a null user.
        assertEquals(Arrays.asList("http://host.test/users/alice/avatar", null, null), values(events, "/initiator/avatarUrl"));
        // An unmapped author's profile link uses the committer path, with the whole author text,
        // name and address, encoded as one segment.
        assertEquals("http://host.test/repositories/git/committers/Carol%20%3Ccarol%40x.test%3E", events.get(1).at("/initiator/profileUrl").asText());
    }

    @Test
    void onlyDvcsCommitsHaveUniqueEntities() throws Exception {
        // For git, id is the full hash and displayId its first twelve characters.
        JsonNode git = test.sent("scan git", "JiraCommitEvent").get(0).get("entity");
        assertEquals(Map.of("id", "c1c1c1c1c1c1c1c1c1", "displayId", "c1c1c1c1c1c1"), Map.of("id", git.get("id").asText(), "displayId", git.get("displayId").asText()));
        JsonNode svn = test.sent("scan svn", "JiraCommitEvent").get(0).get("entity");
        // The svn commit has no id field at all, only its revision number as displayId.
        assertTrue(svn.path("id").isMissingNode());
        assertEquals("101", svn.get("displayId").asText());
    }

    @Test
    void scanSendsBranchEventsForNewBranchesNamingIssues() throws Exception {
        List<JsonNode> events = test.sent("scan git", "JiraBranchEvent");
        // main and nokey name no issue, ABC-7-old's head is too old, ABC-8-gone's head is missing
        assertEquals(List.of("feature/ABC-1-x"), values(events, "/entity/id"));
        assertEquals(List.of("ABC-1"), values(events, "/issueKeys/0"));
        // The one remaining branch is reported as newly created.
        assertEquals(List.of("CREATE"), values(events, "/type"));
        // The branch name is a String, so its slash is encoded as %2F and the name stays one path
        // segment.
        assertEquals("http://host.test/repositories/git/branches/feature%2FABC-1-x", events.get(0).at("/entity/url").asText());
    }

    @Test
    void eventsAreSwitchedOffGloballyOrPerRepository() throws Exception {
        // The property is set after the host has started and still takes effect, so it is read at
        // scan time.
        System.setProperty(COMMITS_DISABLED, "true");
        assertEquals(0, test.sent("scan git", "JiraCommitEvent").size());
        // Switching off commit events leaves the same scan's branch events untouched.
        assertEquals(1, test.sent("scan git", "JiraBranchEvent").size());
        // the settings switch off branch events of svn only
        assertEquals(0, test.sent("scan svn", "JiraBranchEvent").size());
        System.clearProperty(COMMITS_DISABLED);
        // With the property cleared, svn commit events flow again; the per-repository setting
        // covers branch events only.
        assertEquals(1, test.sent("scan svn", "JiraCommitEvent").size());
    }

    @Test
    void quickRepeatScanIsLimitedUntilRepositoryIsDeleted() throws Exception {
        // Limits commit events to two per hour. The first scan has no previous call, so it gets
        // the full limit and two of the three commits go out.
        System.setProperty(COMMIT_COUNT_LIMIT, "2");
        assertEquals(2, test.sent("scan git", "JiraCommitEvent").size());
        // a sixtieth of the hourly limit, rounded up
        assertEquals(1, test.sent("scan git", "JiraCommitEvent").size());
        // Deleting the repository resets its limiter clock, so the next scan counts as a first
        // call again and gets the full limit of two.
        test.run("delete git");
        assertEquals(2, test.sent("scan git", "JiraCommitEvent").size());
    }

    @Test
    void noCommitOrBranchEventsWithoutLicenceOrForStoppedRepository() throws Exception {
        // A stopped repository publishes only the scan-processed event and no sent lines; the
        // whole output is compared, so any extra line fails the test.
        assertEquals(List.of("{\"published\":\"RepositoryScanProcessedEvent\"}"), test.run("scan stopped"));
        try (TestHost unlicensed = new TestHost(Host.UNLICENSED)) {
            // Without a licence the result is the same. The second host runs alongside the first,
            // and try-with-resources closes it.
            assertEquals(List.of("{\"published\":\"RepositoryScanProcessedEvent\"}"), unlicensed.run("scan git"));
        }
    }

    @Test
    void reviewStateChangeSendsReviewEventWithoutLicence() throws Exception {
        try (TestHost unlicensed = new TestHost(Host.UNLICENSED)) {
            // Unlike commit and branch events, review events go out even without a licence.
            List<JsonNode> events = unlicensed.sent("review-state CR-1 Closed bob", "JiraReviewEvent");
            assertEquals(1, events.size());
            JsonNode event = events.get(0);
            // The host's state names map to upper-case tracker states.
            assertEquals("CLOSED", event.get("state").asText());
            // keys in the title first, then the linked issues
            assertEquals("[\"ABC-3\",\"ABC-1\"]", event.get("issueKeys").toString());
            assertEquals("CR-1", event.at("/entity/id").asText());
            assertEquals("http://host.test/reviews/CR-1", event.at("/entity/url").asText());
            // The initiator is the user named at the end of the command, with that user's display
            // name and email.
            assertEquals(List.of("bob", "Bob B", "bob@x.test"), List.of(event.at("/initiator/username").asText(),
                    event.at("/initiator/displayName").asText(), event.at("/initiator/emails/0").asText()));
        }
    }

    @Test
    void reviewStatesMapToTrackerStates() throws Exception {
        // Dead is the one state whose tracker name differs, becoming ABANDONED.
        Map<String, String> expected = Map.of("Approval", "APPROVAL", "Review", "REVIEW", "Summarize", "SUMMARIZE",
                "Closed", "CLOSED", "Rejected", "REJECTED", "Dead", "ABANDONED");
        for (Map.Entry<String, String> state : expected.entrySet())
            assertEquals(List.of(state.getValue()), values(test.sent("review-state CR-1 " + state.getKey(), "JiraReviewEvent"), "/state"));
        // Draft and unknown states send no event at all.
        assertEquals(0, test.sent("review-state CR-1 Draft", "JiraReviewEvent").size());
        assertEquals(0, test.sent("review-state CR-1 Unknown", "JiraReviewEvent").size());
        // a review naming no issue sends nothing
        assertEquals(0, test.sent("review-state CR-2 Closed", "JiraReviewEvent").size());
        // When the command names no user, the event carries no initiator field at all.
        assertTrue(test.sent("review-state CR-1 Review", "JiraReviewEvent").get(0).path("initiator").isMissingNode());
    }
}
