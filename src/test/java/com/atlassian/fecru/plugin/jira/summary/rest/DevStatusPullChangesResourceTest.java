/*
 * Exercises the pull-changes resource, which returns the issue keys found in branches, reviews and
 * commits since a cursor, along with the next cursor and a flag for more results. The cursor is
 * three hyphen-joined millisecond times in branch, review, commit order. Each test starts its own
 * unlicensed host. Calls go straight to the resource bean, except one that goes over HTTP. The
 * constants are the newest times of each source in the test data, rebuilt with millis.
 */
package com.atlassian.fecru.plugin.jira.summary.rest;

import com.atlassian.fecru.plugin.jira.TestHost;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;

import static com.atlassian.fecru.plugin.jira.TestHost.millis;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DevStatusPullChangesResourceTest {
    /**
     * The newest branch and the newest commit fall at the same time today; the newest review is a
     * day earlier.
     */
    private static final long NEWEST_BRANCH = millis(0, "05:00:00");
    private static final long NEWEST_REVIEW = millis(1, "10:00:00");
    private static final long NEWEST_COMMIT = millis(0, "05:00:00");
    private TestHost test;

    @BeforeEach
    void start() throws Exception {
        test = new TestHost(Host.UNLICENSED);
    }

    @AfterEach
    void stop() throws Exception {
        test.close();
    }

    private JsonNode pull(String sequenceNo, Integer maxResults, int status) {
        // Calls the bean directly, skipping the HTTP layer; authorisation is still checked, since
        // non-admins get 401 here.
        Response response = test.host.plugin().getBean(DevStatusPullChangesResource.class).pullChanges(sequenceNo, maxResults);
        assertEquals(status, response.getStatus());
        return TestHost.json(response.getEntity());
    }

    @Test
    void adminPullsKeysFromBranchesReviewsAndCommitsOverHttp() throws Exception {
        test.run("as admin");
        // The serve command's result line gives the base address the resource is served under.
        String url = test.result("serve 0").get("serving").asText() + "dev-status-pull-changes?sequenceNo=0-0-0";
        // A real HTTP round trip, so this test alone covers the REST path and the JSON body.
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());

        assertEquals(200, response.statusCode());
        JsonNode body = new ObjectMapper().readTree(response.body());
        // branches: ABC-1, ABC-7, ABC-9; reviews: ABC-3 in titles, ABC-1 linked; commit comments: ABC-1, ABC-2, ABC-5
        assertEquals(Set.of("ABC-1", "ABC-2", "ABC-3", "ABC-5", "ABC-7", "ABC-9"), new TreeSet<>(TestHost.values(body.get("issueKeys"), "")));
        // The branch and commit cursors move to the newest time seen; the review cursor moves to
        // one millisecond past it.
        assertEquals(NEWEST_BRANCH + "-" + (NEWEST_REVIEW + 1) + "-" + NEWEST_COMMIT, body.get("sequenceNo").asText());
        assertEquals(false, body.get("hasMore").asBoolean());
    }

    @Test
    void onlyAdminsAndVerifiedOAuthRequestsWithoutUserAreAuthorized() {
        test.run("as bob");
        // A logged-in non-admin gets 401 even once OAuth is on; only after "as -" clears the user
        // does the OAuth request pass.
        pull("0-0-0", null, 401);
        test.run("oauth on");
        pull("0-0-0", null, 401);
        test.run("as -");
        // The same six keys that the HTTP test lists.
        assertEquals(6, pull("0-0-0", null, 200).get("issueKeys").size());
    }

    @Test
    void sourcesWithNothingNewKeepTheirCursors() {
        test.run("as admin");
        // Each cursor is one millisecond past its source's newest item, so nothing is new.
        String cursor = (NEWEST_BRANCH + 1) + "-" + (NEWEST_REVIEW + 1) + "-" + (NEWEST_COMMIT + 1);
        JsonNode body = pull(cursor, null, 200);
        assertEquals(0, body.get("issueKeys").size());
        // the review cursor always moves on by a millisecond
        assertEquals((NEWEST_BRANCH + 1) + "-" + (NEWEST_REVIEW + 2) + "-" + (NEWEST_COMMIT + 1), body.get("sequenceNo").asText());

        // only the commit made at or after the cursor is read again
        body = pull((NEWEST_BRANCH + 1) + "-" + (NEWEST_REVIEW + 1) + "-" + NEWEST_COMMIT, null, 200);
        // A commit made exactly at the cursor time is included, so the commit cursor is an
        // inclusive lower bound.
        assertEquals(List.of("ABC-1"), TestHost.values(body.get("issueKeys"), ""));
    }

    @Test
    void reachingMaxResultsSetsTheMoreFlag() {
        test.run("as admin");
        // maxResults 1 stops short of the data, so hasMore is true; 7 returns everything.
        assertTrue(pull("0-0-0", 1, 200).get("hasMore").asBoolean());
        assertEquals(false, pull("0-0-0", 7, 200).get("hasMore").asBoolean());
        // reviews CR-6 and CR-7 share a millisecond and maxResults 2 falls between them: the review
        // cursor stays at that millisecond
        assertEquals(String.valueOf(millis(7, "10:00:00")), pull("0-0-0", 2, 200).get("sequenceNo").asText().split("-")[1]);
    }

    @Test
    void missingSequenceNumberGivesFreshCursorAndNoKeys() {
        test.run("as admin");
        long before = System.currentTimeMillis();
        // A null sequenceNo starts from now instead of zero, so no old keys come back.
        JsonNode body = pull(null, null, 200);
        assertEquals(0, body.get("issueKeys").size());
        String[] parts = body.get("sequenceNo").asText().split("-");
        assertTrue(Long.parseLong(parts[0]) >= before);
        // All three parts are equal, as with a new SequenceNumbers.
        assertEquals(List.of(parts[0], parts[0], parts[0]), List.of(parts));
    }
}
