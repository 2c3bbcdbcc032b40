/*
 * Checks the summary and detail services through host commands run as a chosen user: commit,
 * branch and review summaries for an issue, and commit, branch and review details with their
 * links, counts and caps. The host is licensed, and each test starts as a user who can see only
 * some repositories and review projects. Tests switch to admin or to another user to show what
 * access adds or removes, and one uses an unlicensed host to show the review parts disappearing.
 */
package com.atlassian.fecru.plugin.jira.summary.service;

import com.atlassian.fecru.plugin.jira.TestHost;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Host;

import static com.atlassian.fecru.plugin.jira.TestHost.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DevSummaryServicesTest {
    private static final String C1 = "c1c1c1c1c1c1c1c1c1";
    private final TestHost test;

    DevSummaryServicesTest() throws Exception {
        test = new TestHost(TestHost.LICENSED);
        // Every test starts as a non-admin user, so access rules apply unless the test switches
        // user.
        test.run("as alice");
    }

    @AfterEach
    void stop() throws Exception {
        test.close();
    }

    /**
     * Flattens one array field across all objects into a sorted set, so repository grouping and
     * order do not matter.
     */
    private static Set<String> all(JsonNode array, String field) {
        Set<String> all = new TreeSet<>();
        array.forEach(n -> n.get(field).forEach(v -> all.add(v.asText())));
        return all;
    }

    /**
     * path gives a missing node for an absent field, whose text is empty, so such elements simply
     * fail to match. When nothing matches, the error message shows the whole array.
     */
    private static JsonNode find(JsonNode array, String field, String value) {
        for (JsonNode n : array)
            if (value.equals(n.path(field).asText()))
                return n;
        throw new AssertionError(value + " not in " + array);
    }

    private static JsonNode gitCommit(TestHost host, String id) throws Exception {
        // Picks one commit from the git repository in the commit details for ABC-1.
        return find(find(host.result("commit-details ABC-1").get("repositories"), "name", "git").get("commits"), "id", id);
    }

    @Test
    void commitSummaryListsChangesetsPerAccessibleRepository() throws Exception {
        JsonNode objects = test.result("commit-summary ABC-1").get("objects");
        // Commit ids across every repository the user may access: two git commits, one svn
        // revision and one commit from a third repository.
        assertEquals(Set.of(C1, "c2c2c2c2c2c2c2c2c2", "101", "d1"), all(objects, "ids"));
        // find compares text, so the count "2" selects the git entry, the one with two commits.
        JsonNode git = find(objects, "count", "2");
        assertEquals(Set.of(C1, "c2c2c2c2c2c2c2c2c2"), new TreeSet<>(values(git.get("ids"), "")));
        assertEquals("git", git.get("type").asText());
        // lastUpdated is an ISO date-time; converting it to epoch milliseconds compares it with
        // the data's time regardless of its offset.
        assertEquals(TestHost.millis(0, "01:00:00"), OffsetDateTime.parse(git.get("lastUpdated").asText()).toInstant().toEpochMilli());
    }

    @Test
    void branchSummaryListsBranchesNamingIssuePerAccessibleRepository() throws Exception {
        JsonNode objects = test.result("branch-summary ABC-1").get("objects");
        // The summary includes the branch in the stopped repository, which branch details leave
        // out.
        assertEquals(Set.of("feature/ABC-1-x", "ABC-1-stopped"), all(objects, "names"));
        // Each repository reports a count of one.
        assertEquals(List.of("1", "1"), values(objects, "/count"));
    }

    @Test
    void adminSeesEveryRepositoryInSummaries() throws Exception {
        test.run("as admin");
        // Admin also sees the commit and the branch of the repository the default user cannot
        // access.
        assertTrue(all(test.result("commit-summary ABC-1").get("objects"), "ids").contains("e1"));
        assertTrue(all(test.result("branch-summary ABC-1").get("objects"), "names").contains("ABC-1-secret"));
        test.run("as bob");
        // A different non-admin sees only the git commits.
        assertEquals(Set.of(C1, "c2c2c2c2c2c2c2c2c2"), all(test.result("commit-summary ABC-1").get("objects"), "ids"));
    }

    @Test
    void reviewSummaryListsLinkedReviewsOfViewableProjects() throws Exception {
        JsonNode objects = test.result("review-summary ABC-1").get("objects");
        // The default user sees one review; admin also sees a second one, in a project the user
        // cannot view.
        assertEquals(List.of("REVIEW"), values(objects, "/state"));
        assertEquals(TestHost.millis(1, "10:00:00"), OffsetDateTime.parse(objects.at("/0/lastUpdated").asText()).toInstant().toEpochMilli());
        test.run("as admin");
        assertEquals(2, test.result("review-summary ABC-1").get("objects").size());
    }

    @Test
    void commitDetailsOfRunningAccessibleRepositories() throws Exception {
        // Commit details keep only repositories that are running and accessible, leaving git and
        // svn.
        JsonNode repositories = test.result("commit-details ABC-1 ABC-2").get("repositories");
        assertEquals(Set.of("git", "svn"), new TreeSet<>(values(repositories, "/name")));
        JsonNode git = find(repositories, "name", "git");
        assertEquals("http://host.test/repositories/git", git.get("url").asText());
        JsonNode c1 = find(git.get("commits"), "id", C1);
        assertEquals("c1c1c1c1c1c1", c1.get("displayId").asText());
        assertEquals("Alice A", c1.at("/author/name").asText());
        // The mapped author's avatar link is built from the username.
        assertEquals("http://host.test/users/alice/avatar", c1.at("/author/avatar").asText());
        assertEquals("ABC-1 first", c1.get("message").asText());
        // The create-review link is the commit link with "/create-review" appended, and it appears
        // because this user may create reviews.
        assertEquals("http://host.test/repositories/git/commits/" + C1 + "/create-review", c1.get("createReviewUrl").asText());
        JsonNode c2 = find(git.get("commits"), "id", "c2c2c2c2c2c2c2c2c2");
        // For the unmapped author, the name is the raw author text and no avatar field is written.
        assertEquals("Carol <carol@x.test>", c2.at("/author/name").asText());
        assertTrue(c2.at("/author/avatar").isMissingNode());
        assertTrue(c2.get("merge").asBoolean());
        assertEquals("101", find(repositories, "name", "svn").at("/commits/0/displayId").asText());
    }

    @Test
    void commitDetailsCapFilesBranchesAndReviewsAtFiveWithFullTotals() throws Exception {
        JsonNode c1 = gitCommit(test, C1);
        // fileCount gives the full total, while files holds at most five entries.
        assertEquals(6, c1.get("fileCount").asInt());
        // Change types come in the data's order, and the sixth file is cut off.
        assertEquals(List.of("ADDED", "DELETED", "MODIFIED", "COPIED", "UNKNOWN"), values(c1.get("files"), "/changeType"));
        // The link depends on the change type: an added file links to its source at the revision,
        // a deleted one to its history, a modified one to its diff. The path keeps its slashes in
        // each.
        assertEquals(List.of("http://host.test/repositories/git/source/r1/a/Added.java", "http://host.test/repositories/git/history/a/Gone.java",
                "http://host.test/repositories/git/diff/r1/a/Mod.java"), values(c1.get("files"), "/url").subList(0, 3));
        // Seven branches contain the commit, and five are listed.
        assertEquals(7, c1.at("/branches/total").asInt());
        // the default branch first, then four of the others
        List<String> branches = values(c1.at("/branches/branches"), "/name");
        assertEquals("main", branches.get(0));
        // Five distinct names, so no branch is listed twice.
        assertEquals(5, new TreeSet<>(branches).size());
        // reviews 7 (a draft) and 8 (a project alice may not view) are left out
        assertEquals(6, c1.at("/reviews/total").asInt());
        // The first five review ids are listed in order.
        assertEquals(List.of("CR-1", "CR-2", "CR-3", "CR-4", "CR-5"), values(c1.at("/reviews/reviews"), "/permaId"));
        JsonNode c2 = gitCommit(test, "c2c2c2c2c2c2c2c2c2");
        // The second commit's only file is a move.
        assertEquals(List.of("MOVED"), values(c2.get("files"), "/changeType"));
    }

    @Test
    void branchDetailsWithLastCommitReviewsAndCreateLink() throws Exception {
        JsonNode branches = test.result("branch-details ABC-1 ABC-9").get("branches");
        // stopped is not running, secret is not accessible
        assertEquals(Set.of("feature/ABC-1-x", "ABC-9-svn"), new TreeSet<>(values(branches, "/name")));
        JsonNode branch = find(branches, "name", "feature/ABC-1-x");
        // The branch name is encoded as one segment, with its slash written as %2F.
        assertEquals("http://host.test/repositories/git/branches/feature%2FABC-1-x", branch.get("url").asText());
        assertEquals("git", branch.at("/repository/name").asText());
        // lastCommit is the branch head, the first commit.
        assertEquals(C1, branch.at("/lastCommit/id").asText());
        assertEquals("c1c1c1c1c1c1", branch.at("/lastCommit/displayId").asText());
        assertEquals(6, branch.at("/reviews/total").asInt());
        assertEquals(5, branch.at("/reviews/reviews").size());
        // This link comes from the branch review accessor rather than from url; it carries the
        // repository and branch as query parameters, with the branch's slash encoded.
        assertEquals("http://host.test/branch-review/create?repository=git&branch=feature%2FABC-1-x", branch.get("createReviewUrl").asText());
    }

    @Test
    void reviewDetailsOfLinkedReviewsInViewableProjects() throws Exception {
        JsonNode reviews = test.result("review-details ABC-1").get("reviews");
        // Only CR-1 can be viewed by the default user.
        assertEquals(List.of("CR-1"), values(reviews, "/id"));
        JsonNode review = reviews.get(0);
        assertEquals("REVIEW", review.get("state").asText());
        assertEquals("ABC-3 first review", review.get("title").asText());
        assertEquals("http://host.test/reviews/CR-1", review.get("url").asText());
        assertEquals(1, review.get("commentCount").asInt());
        assertEquals("alice", review.at("/author/name").asText());
        // The moderator's avatar link is built from the moderator's username.
        assertEquals("http://host.test/users/bob/avatar", review.at("/moderator/avatar").asText());
        assertEquals("bob", review.at("/reviewers/0/name").asText());
        // The first reviewer is marked as complete.
        assertTrue(review.at("/reviewers/0/complete").asBoolean());
        test.run("as admin");
        // Admin also gets the review from the restricted project.
        assertEquals(Set.of("CR-1", "SEC-8"), new TreeSet<>(values(test.result("review-details ABC-1").get("reviews"), "/id")));
    }

    @Test
    void userWhoMayNotCreateOrViewReviewsGetsNoLinksOrReviews() throws Exception {
        test.run("as bob");
        JsonNode c1 = gitCommit(test, C1);
        // A user who may not view reviews gets a total of zero, and the reviews field itself is
        // kept.
        assertEquals(0, c1.at("/reviews/total").asInt());
        // Without create permission the commit has no create link.
        assertTrue(c1.path("createReviewUrl").isMissingNode());
        JsonNode branch = find(test.result("branch-details ABC-1").get("branches"), "name", "feature/ABC-1-x");
        assertEquals(0, branch.at("/reviews/total").asInt());
        assertTrue(branch.path("createReviewUrl").isMissingNode());
    }

    @Test
    void withoutLicenceReviewPartsAreLeftOut() throws Exception {
        try (TestHost unlicensed = new TestHost(Host.UNLICENSED)) {
            unlicensed.run("as admin");
            // Without a licence, review summaries and details are empty, and even for admin the
            // commit and branch details drop the reviews and create-review fields entirely.
            assertEquals(0, unlicensed.result("review-summary ABC-1").get("objects").size());
            assertEquals(0, unlicensed.result("review-details ABC-1").get("reviews").size());
            JsonNode c1 = gitCommit(unlicensed, C1);
            assertTrue(c1.path("reviews").isMissingNode());
            assertTrue(c1.path("createReviewUrl").isMissingNode());
            JsonNode branch = find(unlicensed.result("branch-details ABC-1").get("branches"), "name", "feature/ABC-1-x");
            assertTrue(branch.path("reviews").isMissingNode());
            assertTrue(branch.path("createReviewUrl").isMissingNode());
        }
    }
}
