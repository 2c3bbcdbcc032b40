// Stand-in for the host's collector of matching documents that ignores scores.
package com.atlassian.fecru.search.index.service;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Scorer;

public abstract class NonScoringCollector extends Collector {
    /** The reader of the segment being collected: collect's doc is relative to it. */
    protected IndexReader currentReader;

    @Override
    public void setScorer(Scorer scorer) {
    }

    @Override
    public void setNextReader(IndexReader reader, int docBase) {
        currentReader = reader;
    }

    @Override
    public boolean acceptsDocsOutOfOrder() {
        return true;
    }
}
