// Stand-in for the host's event published after a review changed state.
package com.atlassian.crucible.event;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.UserData;

public class ReviewStateChangedEvent extends ReviewEvent {
    private final ReviewData.State oldState;
    private final ReviewData.State newState;

    public ReviewStateChangedEvent(PermId reviewId, UserData actioner, ReviewData.State oldState, ReviewData.State newState) {
        super(reviewId, actioner);
        this.oldState = oldState;
        this.newState = newState;
    }

    public ReviewData.State getOldState() {
        return oldState;
    }

    public ReviewData.State getNewState() {
        return newState;
    }
}
