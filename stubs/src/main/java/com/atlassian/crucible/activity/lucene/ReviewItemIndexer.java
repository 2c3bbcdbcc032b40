// Stand-in for the host's review index.
package com.atlassian.crucible.activity.lucene;

import com.evbevex.fisheye.lucene.LuceneConnection;

import org.apache.lucene.search.Query;

public interface ReviewItemIndexer {
    <T> T withIndexSearcher(LuceneConnection.IndexSearcherAction<T> action);

    /** Matches the reviews of the projects the current user may view. */
    Query queryForSecurityConstraint();
}
