// Stand-in for the host's review index: the document of a review and the loaders that read it back.
package com.atlassian.crucible.activity.lucene;

import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.fecru.jira.devsummary.ReviewDevDetails;
import com.atlassian.fecru.search.common.lucene.LuceneUtils;
import com.atlassian.fecru.search.reviews.ReviewDevSummaryResult;
import com.atlassian.fecru.search.reviews.ReviewOverviewResult;
import com.evbevex.fisheye.lucene.LuceneHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;

public class DefaultReviewItemIndexer {
    public static final String ID = "id";
    public static final String PERMA_ID = "permaId";
    public static final String PERMA_ID_HISTORY = "permaIdHistory";
    public static final String PROJECT = "project";
    public static final String TITLE = "reviewTitle";
    public static final String NAME = "name";
    public static final String STATE = "state";
    public static final String LINKED_ISSUE = "linkedIssue";
    public static final String AUTHOR = "author";
    public static final String MODERATOR = "moderator";
    public static final String REVIEWER = "reviewer";
    public static final String REVIEWER_COMPLETE = "reviewerComplete";
    public static final String DUE_DATE = "dueDate";
    public static final String MODIFIED = "dTimeMillis";
    public static final String COMMENT_COUNT = "commentCount";

    /** The document the host indexes for a review. */
    public static Document toDocument(ReviewData review) {
        Document d = new Document();
        LuceneUtils.addKeyword(d, ID, review.getId());
        LuceneUtils.addKeyword(d, PERMA_ID, review.getPermaId());
        for (String permaId : review.getPermaIdHistory())
            LuceneUtils.addKeyword(d, PERMA_ID_HISTORY, permaId);
        LuceneUtils.addKeyword(d, PROJECT, review.getProject());
        LuceneUtils.addKeyword(d, TITLE, review.getName());
        LuceneUtils.addKeyword(d, NAME, review.getName());
        LuceneUtils.addKeyword(d, STATE, review.getState());
        if (review.getLinkedIssues() != null)
            for (String issue : review.getLinkedIssues())
                LuceneUtils.addKeyword(d, LINKED_ISSUE, issue);
        LuceneUtils.addKeyword(d, AUTHOR, review.getAuthor());
        LuceneUtils.addKeyword(d, MODERATOR, review.getModerator());
        for (ReviewDevDetails.Reviewer reviewer : review.getReviewers()) {
            LuceneUtils.addKeyword(d, REVIEWER, reviewer.getName());
            LuceneUtils.addKeyword(d, REVIEWER_COMPLETE, reviewer.isComplete());
        }
        LuceneHelper.addDate(d, DUE_DATE, review.getDueDate());
        LuceneHelper.addDate(d, MODIFIED, review.getLastModified());
        LuceneUtils.addKeyword(d, COMMENT_COUNT, review.getCommentCount());
        return d;
    }

    public static ReviewDevDetails.ReviewDetails loadReviewDetails(IndexReader reader, int doc) throws IOException {
        Document d = reader.document(doc);
        String[] names = d.getValues(REVIEWER);
        String[] complete = d.getValues(REVIEWER_COMPLETE);
        List<ReviewDevDetails.Reviewer> reviewers = new ArrayList<>();
        for (int i = 0; i < names.length; i++)
            reviewers.add(new ReviewDevDetails.Reviewer(names[i], Boolean.parseBoolean(complete[i])));
        return new ReviewDevDetails.ReviewDetails(d.get(PERMA_ID), d.get(STATE), d.get(TITLE),
                LuceneHelper.parseDate(d.get(DUE_DATE)), LuceneHelper.parseDate(d.get(MODIFIED)),
                Integer.parseInt(d.get(COMMENT_COUNT)), user(d.get(AUTHOR)), user(d.get(MODERATOR)), reviewers);
    }

    public static ReviewDevSummaryResult loadReviewDevSummary(IndexReader reader, int doc) throws IOException {
        Document d = reader.document(doc);
        return new ReviewDevSummaryResult(d.get(STATE), LuceneHelper.parseDate(d.get(DUE_DATE)), LuceneHelper.parseDate(d.get(MODIFIED)));
    }

    public static ReviewOverviewResult loadReviewOverview(IndexReader reader, int doc) throws IOException {
        Document d = reader.document(doc);
        return new ReviewOverviewResult(Arrays.asList(d.getValues(PERMA_ID_HISTORY)), d.get(PERMA_ID), d.get(STATE));
    }

    private static ReviewDevDetails.DevDetailsUser user(String name) {
        return name == null ? null : new ReviewDevDetails.DevDetailsUser(name);
    }
}
