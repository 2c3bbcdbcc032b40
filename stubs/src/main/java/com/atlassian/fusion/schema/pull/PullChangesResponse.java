// Stand-in for the host's pull-changes response schema object.
package com.atlassian.fusion.schema.pull;

import java.util.Set;
import java.util.TreeSet;

public class PullChangesResponse {
    private final String sequenceNo;
    private final boolean hasMore;
    private final Set<String> issueKeys;

    public PullChangesResponse(String sequenceNo, boolean hasMore, Set<String> issueKeys) {
        this.sequenceNo = sequenceNo;
        this.hasMore = hasMore;
        this.issueKeys = new TreeSet<>(issueKeys);
    }
}
