// Stand-in for the host's base of review events.
package com.atlassian.crucible.event;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.UserData;

public class ReviewEvent {
    private final PermId reviewId;
    private final UserData actioner;

    public ReviewEvent(PermId reviewId, UserData actioner) {
        this.reviewId = reviewId;
        this.actioner = actioner;
    }

    public PermId getReviewId() {
        return reviewId;
    }

    /** The user who acted, or null. */
    public UserData getActioner() {
        return actioner;
    }
}
