// Stand-in for the host's changeset document of the cross-repository index.
package com.evbevex.fisheye.crossrepo;

import com.atlassian.fecru.search.common.lucene.LuceneUtils;
import com.evbevex.fisheye.lucene.LuceneHelper;
import com.evbevex.fisheye.rep.ChangeSet;

import java.io.IOException;
import java.util.Date;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.MapFieldSelector;
import org.apache.lucene.index.IndexReader;

public class ChangesetDocInfo {
    public static final String DOC_TYPE_CHANGESET = "changeset";
    public static final String CSID = "csid";
    public static final String AUTHOR = "author";
    public static final String COMMENT = "comment";
    public static final String TIMESTAMP = "dTimeMillis";
    public static final String ISSUE_KEY = "issueKey";

    private final String repository;
    private final String changesetId;
    private final Date timestamp;
    private final String author;
    private final String commitMessage;

    private ChangesetDocInfo(Document d) {
        repository = d.get(AbstractRepositoryQueryBuilder.REPOSITORY);
        changesetId = d.get(CSID);
        timestamp = LuceneHelper.parseDate(d.get(TIMESTAMP));
        author = d.get(AUTHOR);
        commitMessage = d.get(COMMENT);
    }

    /** The document the host indexes for a changeset, with the issue keys it names. */
    public static Document toDocument(ChangeSet cs, Iterable<String> issueKeys) {
        Document document = new Document();
        LuceneUtils.addKeyword(document, AbstractRepositoryQueryBuilder.DOC_TYPE, DOC_TYPE_CHANGESET);
        LuceneUtils.addKeyword(document, AbstractRepositoryQueryBuilder.REPOSITORY, cs.getRepName());
        LuceneUtils.addKeyword(document, CSID, cs.getId());
        LuceneUtils.addKeyword(document, AUTHOR, cs.getAuthor());
        if (cs.getComment() != null)
            document.add(new Field(COMMENT, cs.getComment(), Field.Store.YES, Field.Index.NO));
        LuceneHelper.addDate(document, TIMESTAMP, cs.getDateValue());
        for (String key : issueKeys)
            LuceneUtils.addKeyword(document, ISSUE_KEY, key);
        return document;
    }

    /** Loads the repository, id and time. */
    public static ChangesetDocInfo devSummary(IndexReader reader, int doc) throws IOException {
        return new ChangesetDocInfo(reader.document(doc, new MapFieldSelector(AbstractRepositoryQueryBuilder.REPOSITORY, CSID, TIMESTAMP)));
    }

    public static ChangesetDocInfo devDetails(IndexReader reader, int doc) throws IOException {
        return new ChangesetDocInfo(reader.document(doc));
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getRepository() {
        return repository;
    }

    public String getChangesetId() {
        return changesetId;
    }

    public String getAuthor() {
        return author;
    }

    public String getCommitMessage() {
        return commitMessage;
    }
}
