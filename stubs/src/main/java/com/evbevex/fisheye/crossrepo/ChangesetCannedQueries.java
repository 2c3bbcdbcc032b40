// Stand-in for the host's ready-made changeset queries.
package com.evbevex.fisheye.crossrepo;

public class ChangesetCannedQueries {
    public static ChangesetQueryBuilder.QueryBuilder changesetsForIssueKeys(Iterable<String> issueKeys) {
        return ChangesetQueryBuilder.newCrossRepoBuilder().changesetsOnly().withAnyIssueKey(issueKeys);
    }
}
