/*
 * Builds the development summary for one issue key: commits and branches grouped per repository,
 * and the linked reviews with their states. The commit and branch summaries each run a Lucene
 * query on the cross-repository METADATA index. The collector fills per-repository maps of ids and
 * newest timestamps, and each map entry then becomes one summary object. The review summary
 * queries the review index, and only when PublisherUtils.isCrucible reports true. For non-admin
 * users, addRepoConstraint narrows the commit and branch queries to accessible repositories, and
 * the review query adds the indexer's security constraint.
 */
package com.atlassian.fecru.plugin.jira.summary.service;

import com.atlassian.crucible.activity.lucene.DefaultReviewItemIndexer;
import com.atlassian.crucible.activity.lucene.ReviewItemIndexer;
import com.atlassian.crucible.activity.review.CrucibleReviewQueryBuilder;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.fecru.plugin.jira.status.PublisherUtils;
import com.atlassian.fecru.sal.pluginsettings.appconfig.FisheyeAccessor;
import com.atlassian.fecru.search.index.service.NonScoringCollector;
import com.atlassian.fecru.search.reviews.ReviewDevSummaryResult;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fisheye.StoppableVisitor;
import com.atlassian.fusion.schema.summary.SummaryTarget;
import com.atlassian.fusion.schema.summary.objects.BranchesObject;
import com.atlassian.fusion.schema.summary.objects.CommitsObject;
import com.atlassian.fusion.schema.summary.objects.ReviewsObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.crossrepo.AbstractRepositoryQueryBuilder;
import com.evbevex.fisheye.crossrepo.BranchDocInfo;
import com.evbevex.fisheye.crossrepo.BranchQueryBuilder;
import com.evbevex.fisheye.crossrepo.ChangesetDocInfo;
import com.evbevex.fisheye.crossrepo.ChangesetQueryBuilder;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.google.common.base.Function;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service ("devSummaryService")
public class DefaultDevSummaryService implements DevSummaryService {


    private final Logger log = LoggerFactory.getLogger(this.getClass());

    // Index searched by getCommitSummary and getBranchSummary; the Spring constructor reads it
    // from the global AppConfig, while the other constructor takes it as an argument.
    private final CrossRepLuceneIndex crossRepLuceneIndex;
    private final ReviewItemIndexer reviewItemIndexer;
    private final EffectiveUserProvider effectiveUserProvider;
    private final RepositoryManager repositoryManager;
    private final FisheyeAccessor fisheyeAccessor;

    @Autowired
    public DefaultDevSummaryService(@ComponentImport ReviewItemIndexer reviewItemIndexer,
                                    @ComponentImport EffectiveUserProvider effectiveUserProvider,
                                    @ComponentImport RepositoryManager repositoryManager,
                                    @ComponentImport FisheyeAccessor fisheyeAccessor)
    {
        // The cross-repository index is not injected: it is read once from AppConfig when the bean
        // is built and kept for the life of the service.
        this (AppConfig.getsConfig().getCrossRepLuceneIndex(), reviewItemIndexer, effectiveUserProvider,repositoryManager,fisheyeAccessor);
    }

    public DefaultDevSummaryService(CrossRepLuceneIndex crossRepLuceneIndex, ReviewItemIndexer reviewItemIndexer,
                                    EffectiveUserProvider effectiveUserProvider, RepositoryManager repositoryManager, FisheyeAccessor fisheyeAccessor)
    {
        this.crossRepLuceneIndex = crossRepLuceneIndex;
        this.reviewItemIndexer = reviewItemIndexer;
        this.effectiveUserProvider = effectiveUserProvider;
        this.repositoryManager = repositoryManager;
        this.fisheyeAccessor = fisheyeAccessor;
    }

    @Override
    public SummaryTarget getCommitSummary(final String issue)
    {
        // withIndexSearcher runs the action against the METADATA index, and the SummaryTarget that
        // perform returns becomes this method's result.
        return crossRepLuceneIndex.getConnection().withIndexSearcher(CrossRepLuceneIndexes.METADATA, new LuceneConnection.IndexSearcherAction<SummaryTarget>() {        @Override
        public SummaryTarget perform(IndexSearcher indexSearcher) throws IOException, DbException {
            final Query query = getCommitQuery();
            // HashMultimap keeps each (repository, changeset id) pair only once, so a changeset
            // matched by several documents adds one id and one to the count.
            final Multimap<String,String> perRepoCommits = HashMultimap.create();
            // Newest commit timestamp seen so far for each repository name, read later when
            // building that repository's CommitsObject.
            final Map<String, Date> perRepoLastUpdated = Maps.newHashMap();

            indexSearcher.search(query, new NonScoringCollector() {
                @Override
                public void collect(int doc) throws IOException {
                        final ChangesetDocInfo cs = ChangesetDocInfo.devSummary(currentReader, doc);
                        final Date timestamp = cs.getTimestamp();

                        final Date lastUpdated = perRepoLastUpdated.get(cs.getRepository());
                    // A null timestamp never replaces the stored value, so a repository whose
                    // commits all lack timestamps ends with lastUpdated null. Example: hits at
                    // 10:00 and then 09:00 in one repository leave 10:00.
                    if (timestamp != null && (lastUpdated == null || timestamp.after(lastUpdated)))
                    {
                        perRepoLastUpdated.put(cs.getRepository(), timestamp);
                    }
                        // The id is recorded even when the timestamp was null, so such commits
                        // still count.
                        perRepoCommits.put(cs.getRepository(), cs.getChangesetId());
                    }
            });

            // Iterables.transform is lazy: apply runs only when the result is iterated by the
            // builder, after the search has filled both maps.
            final Iterable<CommitsObject> summaryObjects = Iterables.transform(perRepoCommits.asMap().entrySet(),
                    new Function<Map.Entry<String, Collection<String>>, CommitsObject>()
                    {
                        @Override
                        public CommitsObject apply(Map.Entry<String, Collection<String>> entry)
                        {
                            final String repoName = entry.getKey();
                            final Date lastUpdated = perRepoLastUpdated.get(repoName);
                            final RepositoryHandle repository = repositoryManager.getRepository(repoName);
                            // If the repository manager has no handle for an indexed repository
                            // name, the SCM type is left null instead of dereferencing a null
                            // handle.
                            final String scmType = repository != null ? repository.getCfg().getRepositoryType().id : null;

                            // The count is the number of distinct ids for the repository; for
                            // example, three distinct changesets give count 3.
                            return new CommitsObject.Builder(ImmutableList.copyOf(entry.getValue()))
                                    .count(entry.getValue().size()).lastUpdated(lastUpdated).type(scmType).build();
                        }
                    });
            // With no hits the target is built with no commit objects.
            return new SummaryTarget.Builder(CommitsObject.ID).addAll(summaryObjects).build();
        }

            private Query getCommitQuery()
            {
                // Matches changesets whose issue keys include the requested key.
                final ChangesetQueryBuilder.QueryBuilder queryBuilder = ChangesetQueryBuilder.newCrossRepoBuilder()
                        .changesetsOnly()
                        .withAnyIssueKey(ImmutableList.of(issue));
                // addRepoConstraint changes the builder in place, so it has to run before build.
                addRepoConstraint(queryBuilder);
                return queryBuilder.build();
            }
        });
    }

    // Keyed by the ReviewData.State enum names because the index result gives the review state as
    // a string.
    private static final Map<String, ReviewsObject.ReviewState> REVIEW_STATE_MAP = ImmutableMap.<String,ReviewsObject.ReviewState>builder()
    .put(ReviewData.State.Draft.name(),ReviewsObject.ReviewState.DRAFT)
    .put(ReviewData.State.Approval.name(),ReviewsObject.ReviewState.APPROVAL)
    .put(ReviewData.State.Review.name(),ReviewsObject.ReviewState.REVIEW)
    .put(ReviewData.State.Summarize.name(),ReviewsObject.ReviewState.SUMMARIZE)
    .put(ReviewData.State.Closed.name(),ReviewsObject.ReviewState.CLOSED)
    .put(ReviewData.State.Dead.name(),ReviewsObject.ReviewState.DEAD)
    .put(ReviewData.State.Rejected.name(),ReviewsObject.ReviewState.REJECTED)
    .put(ReviewData.State.Unknown.name(),ReviewsObject.ReviewState.UNKNOWN)
    .build();

    @Override
    public SummaryTarget getReviewSummary(final String issue)
    {
        // Without a Crucible license no index search is made and an empty review target is
        // returned.
        if (!PublisherUtils.isCrucible(fisheyeAccessor)){
            log.trace("No Crucible license - returning no review summary");
            return new SummaryTarget.Builder(ReviewsObject.ID).build();
        }

        return reviewItemIndexer.withIndexSearcher(new LuceneConnection.IndexSearcherAction<SummaryTarget>() {

                @Override
                public SummaryTarget perform(IndexSearcher indexSearcher) throws IOException, DbException
                {
                    Query query = getReviewQuery();
                    final List<ReviewsObject> reviews = Lists.newArrayList();

                    // Every matching hit becomes its own ReviewsObject; nothing is grouped or
                    // deduplicated.
                    indexSearcher.search(query, new NonScoringCollector() {

                        @Override
                        public void collect(int doc) throws IOException {
                            ReviewDevSummaryResult review = DefaultReviewItemIndexer.loadReviewDevSummary(currentReader, doc);
                            // A state string that is not a key of the map falls back to UNKNOWN
                            // rather than passing null to the builder.
                            ReviewsObject.ReviewState state = REVIEW_STATE_MAP.get(review.getState());
                            reviews.add( new ReviewsObject.Builder(state == null ? ReviewsObject.ReviewState.UNKNOWN : state)
                                    .dueDate(review.getDueDate()).lastUpdated(review.getModificationDate()).build());
                        }
                    });
                    return new SummaryTarget.Builder(ReviewsObject.ID).addAll(reviews).build();
                }

                private Query getReviewQuery() {
                    final Query linkedReviewsQuery = CrucibleReviewQueryBuilder.newBuilder()
                            .withIssueKeys(Collections.singleton(issue))
                            .build();
                    // Admins get the plain issue-link query with no security clause.
                    if (effectiveUserProvider.isAdmin())
                    {
                        return linkedReviewsQuery;
                    }

                    final Query projectConstraint = reviewItemIndexer.queryForSecurityConstraint();

                    // Both clauses are MUST, so a hit has to be linked to the issue and also
                    // satisfy the security constraint.
                    final BooleanQuery query = new BooleanQuery();
                    query.add(new BooleanClause(linkedReviewsQuery, BooleanClause.Occur.MUST));
                    query.add(new BooleanClause(projectConstraint, BooleanClause.Occur.MUST));
                    return query;
                }
            });
    }

    @Override
    public SummaryTarget getBranchSummary(final String issue)
    {
        return crossRepLuceneIndex.getConnection().withIndexSearcher(CrossRepLuceneIndexes.METADATA, new LuceneConnection.IndexSearcherAction<SummaryTarget>() {

            @Override
            public SummaryTarget perform(IndexSearcher indexSearcher) throws IOException, DbException
            {
                final Query query = getBranchQuery();
                // As with commits, HashMultimap stores each branch name once per repository.
                final Multimap<String, String> perRepoBranches = HashMultimap.create();
                final Map<String, Date> perRepoLastUpdated = Maps.newHashMap();

                indexSearcher.search(query, new NonScoringCollector() {

                    @Override
                    public void collect(int doc) throws IOException
                    {
                        final BranchDocInfo branch = BranchDocInfo.fromDocumentToBranchDocInfo(currentReader.document(doc));
                        long timestamp = branch.getLastModified();

                        final Date lastUpdated = perRepoLastUpdated.get(branch.getRepository());
                        // getLastModified is a primitive long, so every branch takes part in the
                        // comparison; hits at 1000 and then 2000 milliseconds leave Date(2000).
                        if (lastUpdated == null || timestamp > lastUpdated.getTime())
                        {
                            perRepoLastUpdated.put(branch.getRepository(), new Date(timestamp));
                        }
                        perRepoBranches.put(branch.getRepository(), branch.getBranch());
                    }
                });
                // ImmutableList.copyOf runs the transform right away, while both maps are still in
                // scope.
                final List<BranchesObject> summaryObjects =
                        ImmutableList.copyOf(Iterables.transform(perRepoBranches.asMap().entrySet(), new Function<Map.Entry<String, Collection<String>>, BranchesObject>() {

                            @Override
                            public BranchesObject apply(
                                    Map.Entry<String, Collection<String>> entry)
                            {
                                final Date lastUpdated = perRepoLastUpdated.get(entry.getKey());

                                return new BranchesObject.Builder(ImmutableList.copyOf(entry.getValue()))
                                        .count(entry.getValue().size()).lastUpdated(lastUpdated).build();
                            }
                        }));
                return new SummaryTarget.Builder(BranchesObject.ID).addAll(summaryObjects).build();
            }

            private Query getBranchQuery()
            {
                // The query takes the issue key as a string to look for in branch names, and no
                // commit links are used.
                BranchQueryBuilder queryBuilder = BranchQueryBuilder.newInstance()
                        .withAnyStringInName(ImmutableList.of(issue));
                // The restriction must be added before build, as for commits.
                addRepoConstraint(queryBuilder);


                return queryBuilder.build();
            }
        });
    }

    // Admins see every repository; other users are limited to the repositories they can access.
    private void addRepoConstraint(final AbstractRepositoryQueryBuilder queryBuilder)
    {
        // For admins the builder is left untouched, so every repository is searched.
        if (!effectiveUserProvider.isAdmin()) {
            final ImmutableSet.Builder<String> accessibleReposBuilder = ImmutableSet.builder();
            // Returning true keeps the visit going, so every accessible repository is collected.
            repositoryManager.visitAccessibleRepositories(new StoppableVisitor<RepositoryHandle>() {
                @Override
                public boolean visit(RepositoryHandle repo) {
                    accessibleReposBuilder.add(repo.getName());
                    return true;
                }
            });

            final Set<String> accessibleRepos = accessibleReposBuilder.build();
            // Inaccessible names are all configured names minus the accessible ones; with {A,B,C}
            // configured and {A} accessible this gives {B,C}. Both sets are handed over, and the
            // builder decides how to express the restriction.
            final Set<String> inaccessibleRepos = Sets.difference(repositoryManager.getHandleMap().keySet(), accessibleRepos);
            queryBuilder.optimalRepositoryQuery(accessibleRepos, inaccessibleRepos);
        }
    }

}
