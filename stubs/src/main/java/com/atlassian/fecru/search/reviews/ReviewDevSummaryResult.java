// Stand-in for the host's review summary loaded from the review index.
package com.atlassian.fecru.search.reviews;

import java.util.Date;

public class ReviewDevSummaryResult {
    private final String state;
    private final Date dueDate;
    private final Date modificationDate;

    public ReviewDevSummaryResult(String state, Date dueDate, Date modificationDate) {
        this.state = state;
        this.dueDate = dueDate;
        this.modificationDate = modificationDate;
    }

    public String getState() {
        return state;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public Date getModificationDate() {
        return modificationDate;
    }
}
