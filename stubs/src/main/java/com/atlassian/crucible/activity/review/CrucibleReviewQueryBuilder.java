// Stand-in for the host's query over the review index; every condition must match.
package com.atlassian.crucible.activity.review;

import com.atlassian.crucible.activity.lucene.DefaultReviewItemIndexer;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.fecru.search.common.lucene.LuceneUtils;

import java.util.Collection;
import java.util.Date;
import java.util.Set;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;

public class CrucibleReviewQueryBuilder {
    private final BooleanQuery query = new BooleanQuery();

    public static CrucibleReviewQueryBuilder newBuilder() {
        return new CrucibleReviewQueryBuilder();
    }

    /** Reviews linked to any of the issues. */
    public CrucibleReviewQueryBuilder withIssueKeys(Iterable<String> issueKeys) {
        return must(LuceneUtils.anyOf(DefaultReviewItemIndexer.LINKED_ISSUE, issueKeys));
    }

    /** Reviews modified in the range; a null bound is open, both bounds are included. */
    public CrucibleReviewQueryBuilder dateRange(Date from, Date to) {
        return must(NumericRangeQuery.newLongRange(DefaultReviewItemIndexer.MODIFIED,
                from == null ? null : from.getTime(), to == null ? null : to.getTime(), true, true));
    }

    /** Reviews that have had any of the perma ids. */
    public CrucibleReviewQueryBuilder withPermaIds(Collection<String> permaIds) {
        return must(LuceneUtils.anyOf(DefaultReviewItemIndexer.PERMA_ID_HISTORY, permaIds));
    }

    public CrucibleReviewQueryBuilder states(Set<ReviewData.State> states) {
        return must(LuceneUtils.anyOf(DefaultReviewItemIndexer.STATE, states));
    }

    public CrucibleReviewQueryBuilder withIds(Collection<Integer> ids) {
        return must(LuceneUtils.anyOf(DefaultReviewItemIndexer.ID, ids));
    }

    public BooleanQuery build() {
        return query;
    }

    private CrucibleReviewQueryBuilder must(Query clause) {
        query.add(clause, BooleanClause.Occur.MUST);
        return this;
    }
}
