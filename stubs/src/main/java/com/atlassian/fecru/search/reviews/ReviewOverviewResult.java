// Stand-in for the host's review overview loaded from the review index.
package com.atlassian.fecru.search.reviews;

import java.util.List;

public class ReviewOverviewResult {
    private final List<String> permaIdHistory;
    private final String permaId;
    private final String state;

    public ReviewOverviewResult(List<String> permaIdHistory, String permaId, String state) {
        this.permaIdHistory = permaIdHistory;
        this.permaId = permaId;
        this.state = state;
    }

    public Iterable<String> getPermaIdHistory() {
        return permaIdHistory;
    }

    public String getPermaId() {
        return permaId;
    }

    public String getState() {
        return state;
    }
}
