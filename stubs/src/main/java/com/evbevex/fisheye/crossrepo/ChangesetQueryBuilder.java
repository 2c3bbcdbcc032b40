// Stand-in for the host's query over changeset documents of the cross-repository index.
package com.evbevex.fisheye.crossrepo;

import com.atlassian.fecru.search.common.lucene.LuceneUtils;

import java.util.Date;

import org.apache.lucene.search.NumericRangeQuery;

public class ChangesetQueryBuilder {
    public static QueryBuilder newCrossRepoBuilder() {
        return new QueryBuilder();
    }

    public static class QueryBuilder extends AbstractRepositoryQueryBuilder {
        /** Leaves out documents that are not changesets, such as branches. */
        public QueryBuilder changesetsOnly() {
            mustBeDocType(ChangesetDocInfo.DOC_TYPE_CHANGESET);
            return this;
        }

        /** Changesets committed in the range; a null bound is open, both bounds are included. */
        public QueryBuilder inDateRange(Date from, Date to) {
            must(NumericRangeQuery.newLongRange(ChangesetDocInfo.TIMESTAMP,
                    from == null ? null : from.getTime(), to == null ? null : to.getTime(), true, true));
            return this;
        }

        /** Changesets that name any of the issue keys. */
        public QueryBuilder withAnyIssueKey(Iterable<String> issueKeys) {
            must(LuceneUtils.anyOf(ChangesetDocInfo.ISSUE_KEY, issueKeys));
            return this;
        }
    }
}
