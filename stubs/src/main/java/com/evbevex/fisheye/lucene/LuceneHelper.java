// Stand-in for the host's Lucene helpers: times are stored as milliseconds.
package com.evbevex.fisheye.lucene;

import java.util.Date;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.NumericField;

public class LuceneHelper {
    /** The stored time of a field, or null when the text is null. */
    public static Date parseDate(String text) {
        return text == null ? null : new Date(Long.parseLong(text));
    }

    /** Adds a time as a stored numeric field, so it sorts as a long and range queries compare it; a null time adds nothing. */
    public static void addDate(Document document, String field, Date date) {
        if (date != null)
            document.add(new NumericField(field, Field.Store.YES, true).setLongValue(date.getTime()));
    }
}
