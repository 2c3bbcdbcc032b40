/*
 * Answers a pull for changed issue keys by searching Lucene indexes from a cursor of three
 * millisecond timestamps. findIssueKeys decodes the cursor with SequenceNumbers and then runs one
 * search per source: branches and commits go through the cross-repository METADATA index, and
 * reviews go through the review item indexer. Each search sorts its hits oldest first and scans
 * text fields for issue keys until its own set reaches maxResults. It then returns a new timestamp
 * for its source. The three key sets are merged, and the three new timestamps are encoded back
 * into the cursor that is returned for the next call.
 */
package com.atlassian.fecru.plugin.jira.summary.core.handler;

import com.atlassian.crucible.activity.lucene.ReviewItemIndexer;
import com.atlassian.crucible.activity.review.CrucibleReviewQueryBuilder;
import com.atlassian.fecru.plugin.jira.summary.core.PullChangesRequestHandler;
import com.atlassian.fisheye.jira.JiraIssueUtil;
import com.atlassian.fusion.schema.pull.PullChangesResponse;
import com.atlassian.integration.jira.JiraKeyScanner;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.crossrepo.BranchQueryBuilder;
import com.evbevex.fisheye.crossrepo.ChangesetQueryBuilder;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneHelper;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopFieldDocs;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component; the fields hold only constants and final collaborators, and
 * each call builds its own key sets and cursors.
 */
@Component
public class DefaultPullChangesRequestHandler implements PullChangesRequestHandler {
    /**
     * Holds a change or review time; performSearch sorts on it, and the commit and review scans
     * parse it into their new cursor.
     */
    private static final String TIMESTAMP_FIELD = "dTimeMillis";
    private static final String COMMENT_FIELD = "comment";
    private static final String BRANCH_FIELD = "branch";
    /**
     * Caps the hits fetched by every search, whatever maxResults is; for reviews, comparing this
     * cap with totalHits decides whether the cursor moves on by one millisecond.
     */
    private static final int DEFAULT_TOP_N_SIZE = 2000;
    /**
     * Added only to the review cursor, and only when every matching review was read.
     */
    private static final int TIMESTAMP_INCREMENT = 1;
    private final CrossRepLuceneIndex crossRepLuceneIndex;
    private final ReviewItemIndexer reviewItemIndexer;
    /**
     * Extracts keys from commit comments and branch names; reviews use JiraIssueUtil instead.
     */
    private final JiraKeyScanner jiraKeyScanner;

    /**
     * Spring entry point: takes the cross-repository index from the global application config and
     * delegates to the three-argument constructor.
     */
    @Autowired
    public DefaultPullChangesRequestHandler(@ComponentImport ReviewItemIndexer reviewItemIndexer,
                                            @ComponentImport JiraKeyScanner jiraKeyScanner) {
        this(AppConfig.getsConfig().getCrossRepLuceneIndex(), reviewItemIndexer, jiraKeyScanner);
    }

    /**
     * Stores the collaborators as given, with no null checks, so a null one throws
     * NullPointerException only when a search uses it.
     */
    public DefaultPullChangesRequestHandler(CrossRepLuceneIndex crossRepLuceneIndex, ReviewItemIndexer reviewItemIndexer, JiraKeyScanner jiraKeyScanner) {
        this.crossRepLuceneIndex = crossRepLuceneIndex;
        this.reviewItemIndexer = reviewItemIndexer;
        this.jiraKeyScanner = jiraKeyScanner;
    }

    /**
     * A null cursor throws UnSpecifiedSequenceNumber, and a malformed one fails inside
     * SequenceNumbers; otherwise branches, reviews and commits are searched in that order.
     */
    @Override
    public PullChangesResponse findIssueKeys(String sequenceNo, int maxResults) {
        if (sequenceNo == null) {
            throw new UnSpecifiedSequenceNumber();
        }

        // The cursor layout is branches-reviews-commits, each part a millisecond timestamp.
        SequenceNumbers sequenceNumbers = new SequenceNumbers(sequenceNo);
        //Look for changes in Repositories
        IssueKeysResult branchUpdates = findBranchUpdates(crossRepLuceneIndex, sequenceNumbers.getBranches(), maxResults);
        //Look for changes in Crucible
        IssueKeysResult reviewUpdates = findReviewUpdates(reviewItemIndexer, sequenceNumbers.getReviews(), maxResults);
        //Look for changes in Commits
        IssueKeysResult commitUpdates = findCommitUpdates(crossRepLuceneIndex, sequenceNumbers.getCommits(), maxResults);

        // Nested union views: a key found in several sources appears once. Each source caps only
        // its own set, so the union can exceed maxResults.
        Set<String> issueKeys = Sets.union(Sets.union(branchUpdates.issueKeys, reviewUpdates.issueKeys), commitUpdates.issueKeys);
        // The flag is true when the merged set holds at least maxResults keys. For example,
        // maxResults 50 with 30 branch keys and 25 other distinct commit keys gives 55 keys and
        // true.
        return new PullChangesResponse(
                new SequenceNumbers(branchUpdates.timestamp, reviewUpdates.timestamp, commitUpdates.timestamp).asString(),
                issueKeys.size() >= maxResults,
                issueKeys);
    }

    /**
     * Searches the METADATA index for changesets from the commit cursor onwards.
     */
    private IssueKeysResult findCommitUpdates(CrossRepLuceneIndex crossRepLuceneIndex, long timestamp, int maxResults) {
        return crossRepLuceneIndex.getConnection().withIndexSearcher(CrossRepLuceneIndexes.METADATA,
            indexSearcher -> findIssueKeysInCommits(indexSearcher, timestamp, maxResults));
    }

    /**
     * Searches the review index from the review cursor onwards.
     */
    private IssueKeysResult findReviewUpdates(ReviewItemIndexer reviewItemIndexer, long timestamp, int maxResults) {
        return reviewItemIndexer.withIndexSearcher(indexSearcher ->
            findIssueKeysInCodeReviews(indexSearcher, timestamp, maxResults));
    }

    /**
     * Branches share the METADATA index with commits but use their own query, sort field and key
     * source.
     */
    private IssueKeysResult findBranchUpdates(CrossRepLuceneIndex crossRepLuceneIndex, long timestamp, int maxResults) {
        return crossRepLuceneIndex.getConnection().withIndexSearcher(CrossRepLuceneIndexes.METADATA,
            indexSearcher -> findIssueKeysInBranches(indexSearcher, timestamp, maxResults));
    }

    /**
     * Query, then an oldest-first search, then key extraction; the input timestamp is passed along
     * as the floor for the new cursor.
     */
    private IssueKeysResult findIssueKeysInCommits(IndexSearcher indexSearcher, long timestamp,
                                                   int maxResults) throws IOException {
        Query query = buildQueryForSearchingInCommits(timestamp);
        TopFieldDocs docs = performSearch(indexSearcher, query);
        return searchForJiraIssueKeysInComments(indexSearcher, timestamp, maxResults, docs);
    }

    private IssueKeysResult findIssueKeysInCodeReviews(IndexSearcher indexSearcher,
                                                       long timestamp, int maxResults) throws IOException {
        Query query = buildQueryForSearchingInCodeReviews(timestamp);
        TopFieldDocs docs = performSearch(indexSearcher, query);
        return searchForJiraIssueKeysInCodeReviewResult(indexSearcher, timestamp, maxResults, docs);
    }

    private IssueKeysResult findIssueKeysInBranches(IndexSearcher indexSearcher, long timestamp,
                                                     int maxResults) throws IOException {
        Query query = buildQueryForSearchingInBranches(timestamp);
        TopFieldDocs docs = performSearchInBranches(indexSearcher, query);
        return searchForJiraIssueKeysInBranchSearchResult(indexSearcher, timestamp, maxResults, docs);
    }

    /**
     * Walks the hits in ascending dTimeMillis order, adding every key from each comment and
     * raising the cursor to the newest time read. The size check runs before each document, so the
     * last document read can push the set past maxResults, and unread hits never move the cursor.
     * An empty result returns the input timestamp unchanged.
     */
    private IssueKeysResult searchForJiraIssueKeysInComments(IndexSearcher indexSearcher, long timestamp,
                                                             int maxResults, TopFieldDocs docs) throws IOException {
        // Used as a running maximum; accumulateAndGet with Math::max keeps the larger of the
        // current and the parsed time.
        AtomicLong newTimestamp = new AtomicLong(timestamp);
        Set<String> issueKeys = Sets.newHashSet();

        for (ScoreDoc doc : docs.scoreDocs) {
            if (issueKeys.size() >= maxResults) break;
            Document d = indexSearcher.doc(doc.doc);
            String comment = d.get(COMMENT_FIELD);
            Iterable<String> keys = jiraKeyScanner.findAll(comment);
            issueKeys.addAll(Sets.newHashSet(keys));

            String timestampTxt = d.get(TIMESTAMP_FIELD);
            Date date = LuceneHelper.parseDate(timestampTxt);
            newTimestamp.accumulateAndGet(date.getTime(), Math::max);
        }
        return new IssueKeysResult(newTimestamp.get(), issueKeys);
    }

    /**
     * Sorts ascending by dTimeMillis as a long, so the oldest changes come first and the cursor
     * advances over them in order.
     */
    private TopFieldDocs performSearch(IndexSearcher indexSearcher, Query query) throws IOException {
        SortField[] sortFields = new SortField[] {
                new SortField(TIMESTAMP_FIELD, SortField.LONG, false)
        };

        Sort sorter = new Sort(sortFields);
        return indexSearcher.search(query, DEFAULT_TOP_N_SIZE, sorter);
    }

    /**
     * Changesets only, from the commit cursor onwards with no upper date bound.
     */
    private Query buildQueryForSearchingInCommits(long timestamp) {
        return ChangesetQueryBuilder.newCrossRepoBuilder()
                .changesetsOnly()
                .inDateRange(new Date(timestamp), null)
                .build();
    }

    /**
     * Gathers keys from the review title, the name field and every linkedIssue value, and counts
     * the documents read in order to place the next cursor. Example with maxResults 2 and hits at
     * 100, 105, 105 and 110: if the first two documents yield one key each, read is 2 and the
     * cursor becomes 105, the time of the third hit. If all four are read and totalHits is 4, the
     * cursor becomes 111.
     */
    private IssueKeysResult searchForJiraIssueKeysInCodeReviewResult(IndexSearcher indexSearcher,
                                                                     long timestamp, int maxResults,
                                                                     TopFieldDocs docs) throws IOException {
        AtomicLong newTimestamp = new AtomicLong(timestamp);
        Set<String> issueKeys = Sets.newHashSet();
        int read = 0;

        for (ScoreDoc doc : docs.scoreDocs) {
            if (issueKeys.size() >= maxResults) break;
            read++;
            Document d = indexSearcher.doc(doc.doc);
            Iterables
                .concat(JiraIssueUtil.getJiraKeysFromString(d.get("reviewTitle")),
                        JiraIssueUtil.getJiraKeysFromString(d.get("name")),
                        Arrays.asList(d.getValues("linkedIssue")))
                .forEach(issueKey -> {
                    // Blank entries, such as an empty linkedIssue value, are dropped; the other
                    // values are added as returned.
                    if (!StringUtils.isBlank(issueKey)) issueKeys.add(issueKey);
                });

            Date date = LuceneHelper.parseDate(d.get(TIMESTAMP_FIELD));
            newTimestamp.accumulateAndGet(date.getTime(), Math::max);
        }
        // Adding 1 ms makes the next review query start after the newest review seen, once every
        // match has been read. When the loop stopped at maxResults, the next query starts at the
        // first unread review's time, and when the cap cut the matches, at the newest time seen,
        // so unread reviews sharing that millisecond are not skipped. The commit and branch
        // cursors keep the newest time itself, so items at that exact time are read again.
        long nextTimestamp = read < docs.scoreDocs.length
                ? LuceneHelper.parseDate(indexSearcher.doc(docs.scoreDocs[read].doc).get(TIMESTAMP_FIELD)).getTime()
                : newTimestamp.get() + (read < docs.totalHits ? 0 : TIMESTAMP_INCREMENT);
        return new IssueKeysResult(nextTimestamp, issueKeys);
    }

    /**
     * Reviews from the review cursor onwards, with no upper date bound.
     */
    private BooleanQuery buildQueryForSearchingInCodeReviews(long timestamp) {
        return CrucibleReviewQueryBuilder.newBuilder()
                .dateRange(new Date(timestamp), null)
                .build();
    }

    /**
     * Scans branch names for keys and tracks the newest lastModified value, parsed as a plain long
     * rather than through LuceneHelper. Like the commit scan, it stops before a document once
     * maxResults keys are held, and it keeps the input timestamp when nothing matches.
     */
    private IssueKeysResult searchForJiraIssueKeysInBranchSearchResult(IndexSearcher indexSearcher,
                                                                       long timestamp, int maxResults,
                                                                       TopFieldDocs docs) throws IOException {
        Set<String> issueKeys = Sets.newHashSet();
        AtomicLong newTimestamp = new AtomicLong(timestamp);
        for (ScoreDoc doc : docs.scoreDocs) {
            if (issueKeys.size() >= maxResults) break;

            Document d = indexSearcher.doc(doc.doc);
            String text = d.get(BRANCH_FIELD);
            issueKeys.addAll(Sets.newHashSet(jiraKeyScanner.findAll(text)));

            newTimestamp.accumulateAndGet(Long.parseLong(d.get("lastModified")), Math::max);
        }
        return new IssueKeysResult(newTimestamp.get(), issueKeys);
    }

    /**
     * Like performSearch, but sorted ascending by lastModified, the field the branch scan reads
     * for its cursor.
     */
    private TopFieldDocs performSearchInBranches(IndexSearcher indexSearcher, Query query) throws IOException {
        SortField[] sortFields = new SortField[] {
                new SortField("lastModified", SortField.LONG, false)
        };

        Sort sorter = new Sort(sortFields);
        return indexSearcher.search(query, DEFAULT_TOP_N_SIZE, sorter);
    }

    /**
     * Branches by lastModified from the branch cursor with no upper bound; the two boolean flags
     * are passed to BranchQueryBuilder as they stand.
     */
    private Query buildQueryForSearchingInBranches(long timestamp) {
        return BranchQueryBuilder.newInstance()
                .withLastModified(timestamp, null, true, true)
                .build();
    }

    /**
     * Per-source result holding the next cursor value and the keys found; findIssueKeys reads both
     * fields directly.
     */
    private class IssueKeysResult {
        private final long timestamp;
        private final Set<String> issueKeys;

        IssueKeysResult(long timestamp, Set<String> issueKeys) {
            this.timestamp = timestamp;
            this.issueKeys = issueKeys;
        }
    }
}
