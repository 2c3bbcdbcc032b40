// Stand-in for the host's base of queries over the cross-repository index; every clause must match.
package com.evbevex.fisheye.crossrepo;

import com.atlassian.fecru.search.common.lucene.LuceneUtils;

import java.util.Set;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public abstract class AbstractRepositoryQueryBuilder {
    public static final String DOC_TYPE = "docType";
    public static final String REPOSITORY = "repository";

    private final BooleanQuery query = new BooleanQuery();

    /**
     * Limits the query to the accessible repositories, naming whichever of the two sets is
     * smaller: the accessible ones as a must, or the inaccessible ones as a must not.
     */
    public void optimalRepositoryQuery(Set<String> accessible, Set<String> inaccessible) {
        if (accessible.size() <= inaccessible.size())
            must(LuceneUtils.anyOf(REPOSITORY, accessible));
        else
            for (String repository : inaccessible)
                query.add(new TermQuery(new Term(REPOSITORY, repository)), BooleanClause.Occur.MUST_NOT);
    }

    protected void must(Query clause) {
        query.add(clause, BooleanClause.Occur.MUST);
    }

    protected void mustBeDocType(String docType) {
        must(new TermQuery(new Term(DOC_TYPE, docType)));
    }

    public Query build() {
        return query;
    }
}
