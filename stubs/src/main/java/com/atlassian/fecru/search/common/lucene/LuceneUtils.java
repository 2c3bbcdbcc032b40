// Stand-in for the host's Lucene helpers.
package com.atlassian.fecru.search.common.lucene;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldSelector;
import org.apache.lucene.document.MapFieldSelector;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.TermQuery;

public class LuceneUtils {
    /** Loads only the named stored fields of a document. */
    public static FieldSelector multipleFieldsSelector(String[] fields) {
        return new MapFieldSelector(fields);
    }

    /** Matches documents with any of the values in the field; with no values it matches nothing. */
    public static BooleanQuery anyOf(String field, Iterable<?> values) {
        BooleanQuery query = new BooleanQuery();
        for (Object value : values)
            query.add(new TermQuery(new Term(field, String.valueOf(value))), BooleanClause.Occur.SHOULD);
        return query;
    }

    /** Adds a stored, not analysed value (nothing for null). */
    public static void addKeyword(Document document, String field, Object value) {
        if (value != null)
            document.add(new Field(field, String.valueOf(value), Field.Store.YES, Field.Index.NOT_ANALYZED));
    }
}
