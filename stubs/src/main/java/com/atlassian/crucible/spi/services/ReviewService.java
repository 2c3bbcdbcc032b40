// Stand-in for the host's review service.
package com.atlassian.crucible.spi.services;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.ReviewData;

public interface ReviewService {
    /** The review as it is now, or null. */
    ReviewData getReview(PermId reviewId);
}
