// Stand-in for the host's query over branch documents of the cross-repository index.
package com.evbevex.fisheye.crossrepo;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.WildcardQuery;

public class BranchQueryBuilder extends AbstractRepositoryQueryBuilder {
    private BranchQueryBuilder() {
        mustBeDocType(BranchDocInfo.DOC_TYPE_BRANCH);
    }

    public static BranchQueryBuilder newInstance() {
        return new BranchQueryBuilder();
    }

    /** Branches whose name contains any of the strings. */
    public BranchQueryBuilder withAnyStringInName(Iterable<String> strings) {
        BooleanQuery any = new BooleanQuery();
        for (String s : strings)
            any.add(new WildcardQuery(new Term(BranchDocInfo.BRANCH, "*" + s + "*")), BooleanClause.Occur.SHOULD);
        must(any);
        return this;
    }

    /** Branches changed in the range; a null bound is open. */
    public BranchQueryBuilder withLastModified(Long from, Long to, boolean includeFrom, boolean includeTo) {
        must(NumericRangeQuery.newLongRange(BranchDocInfo.LAST_MODIFIED, from, to, includeFrom, includeTo));
        return this;
    }
}
