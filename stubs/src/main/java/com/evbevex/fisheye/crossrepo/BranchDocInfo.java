// Stand-in for the host's branch document of the cross-repository index.
package com.evbevex.fisheye.crossrepo;

import com.atlassian.fecru.search.common.lucene.LuceneUtils;
import com.evbevex.fisheye.lucene.LuceneHelper;
import com.evbevex.fisheye.rep.Branch;
import com.google.common.base.Function;

import org.apache.lucene.document.Document;

public class BranchDocInfo {
    public static final String DOC_TYPE_BRANCH = "branch";
    public static final String BRANCH = "branch";
    public static final String LAST_MODIFIED = "lastModified";
    public static final String HEAD = "head";

    public static final Function<BranchDocInfo, String> TO_BRANCH_NAME = BranchDocInfo::getBranch;

    private final String repository;
    private final String branch;
    private final long lastModified;
    private final String lastChangeSetId;

    private BranchDocInfo(String repository, String branch, long lastModified, String lastChangeSetId) {
        this.repository = repository;
        this.branch = branch;
        this.lastModified = lastModified;
        this.lastChangeSetId = lastChangeSetId;
    }

    /** The document the host indexes for a branch of a repository. */
    public static Document toDocument(String repository, Branch branch) {
        Document document = new Document();
        LuceneUtils.addKeyword(document, AbstractRepositoryQueryBuilder.DOC_TYPE, DOC_TYPE_BRANCH);
        LuceneUtils.addKeyword(document, AbstractRepositoryQueryBuilder.REPOSITORY, repository);
        LuceneUtils.addKeyword(document, BRANCH, branch.getName());
        LuceneUtils.addKeyword(document, HEAD, branch.getLatestChangeSetId());
        LuceneHelper.addDate(document, LAST_MODIFIED, branch.getLastModified());
        return document;
    }

    public static BranchDocInfo fromDocumentToBranchDocInfo(Document document) {
        String lastModified = document.get(LAST_MODIFIED);
        return new BranchDocInfo(document.get(AbstractRepositoryQueryBuilder.REPOSITORY), document.get(BRANCH),
                lastModified == null ? 0L : Long.parseLong(lastModified), document.get(HEAD));
    }

    public String getRepository() {
        return repository;
    }

    public String getBranch() {
        return branch;
    }

    /** Milliseconds, or 0 when unknown. */
    public long getLastModified() {
        return lastModified;
    }

    public String getLastChangeSetId() {
        return lastChangeSetId;
    }
}
