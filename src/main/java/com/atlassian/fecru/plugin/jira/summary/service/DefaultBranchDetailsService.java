/*
 * Builds the development-summary branch list for a set of issue ids. It searches the
 * cross-repository metadata index for branch documents, groups them by repository, and keeps only
 * repositories that exist, are running and are accessible to the effective user. On a Crucible
 * instance it also asks the branch-review plugin for the review perma ids of each branch, loads
 * those reviews from the review index under its security constraint, and decides once whether a
 * create-review link is offered. Each branch document is then turned into a Branch carrying
 * repository, last-commit, review and create-review data, with links from UrlGenerator.
 */
package com.atlassian.fecru.plugin.jira.summary.service;

import com.atlassian.crucible.activity.lucene.DefaultReviewItemIndexer;
import com.atlassian.crucible.activity.lucene.ReviewItemIndexer;
import com.atlassian.crucible.activity.review.CrucibleReviewQueryBuilder;
import com.atlassian.fecru.plugin.jira.api.UrlGenerator;
import com.atlassian.fecru.plugin.jira.branchreview.BranchRepository;
import com.atlassian.fecru.plugin.jira.branchreview.BranchReviewPluginAccessor;
import com.atlassian.fecru.plugin.jira.status.PublisherUtils;
import com.atlassian.fecru.sal.pluginsettings.appconfig.FisheyeAccessor;
import com.atlassian.fecru.search.common.SearchUtils;
import com.atlassian.fecru.search.index.service.NonScoringCollector;
import com.atlassian.fecru.search.reviews.ReviewOverviewResult;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fusion.schema.detail.BaseRepository;
import com.atlassian.fusion.schema.detail.branch.Branch;
import com.atlassian.fusion.schema.detail.branch.Branches;
import com.atlassian.fusion.schema.detail.commit.BaseCommit;
import com.atlassian.fusion.schema.detail.review.ReviewOverview;
import com.atlassian.fusion.schema.detail.review.ReviewOverviews;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.managers.SecureProjectManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.crossrepo.BranchDocInfo;
import com.evbevex.fisheye.crossrepo.BranchQueryBuilder;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.UserManager;
import com.google.common.base.Functions;
import com.google.common.base.Predicate;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("devSummaryBranchDetailsService")
public class DefaultBranchDetailsService implements BranchDetailsService
{
    /**
     * Caps how many reviews are listed per branch; the total count handed to the builder still
     * counts all matches.
     */
    public static final int REVIEWS_PER_BRANCH_LIMIT = 5;
    private final Logger log = LoggerFactory.getLogger(getClass());
    private final CrossRepLuceneIndex crossRepLuceneIndex;
    private final RepositoryManager repositoryManager;
    private final UserManager userManager;
    private final EffectiveUserProvider effectiveUserProvider;
    private final UrlGenerator urlGenerator;
    private final BranchReviewPluginAccessor branchReviewPluginAccessor;
    private final ReviewItemIndexer reviewItemIndexer;
    private final SecureProjectManager secureProjectManager;
    /**
     * Used only to decide whether Crucible features such as reviews and create-review links apply.
     */
    private FisheyeAccessor fisheyeAccessor;

    @Autowired
    public DefaultBranchDetailsService(@ComponentImport RepositoryManager repositoryManager,
                                       @ComponentImport UserManager userManager,
                                       @ComponentImport EffectiveUserProvider effectiveUserProvider,
                                       @ComponentImport SecureProjectManager secureProjectManager,
                                       @ComponentImport ReviewItemIndexer reviewItemIndexer,
                                       @ComponentImport FisheyeAccessor fisheyeAccessor,
                                       UrlGenerator urlGenerator,
                                       BranchReviewPluginAccessor branchReviewPluginAccessor)
    {
        // The injected constructor takes the cross-repository index from the global AppConfig. The
        // second constructor accepts the index directly.
        this(AppConfig.getsConfig().getCrossRepLuceneIndex(), repositoryManager, userManager, effectiveUserProvider,
                secureProjectManager, reviewItemIndexer, fisheyeAccessor, urlGenerator, branchReviewPluginAccessor);

    }

    public DefaultBranchDetailsService(CrossRepLuceneIndex crossRepLuceneIndex,
                                       RepositoryManager repositoryManager,
                                       UserManager userManager,
                                       EffectiveUserProvider effectiveUserProvider,
                                       SecureProjectManager secureProjectManager,
                                       ReviewItemIndexer reviewItemIndexer,
                                       FisheyeAccessor fisheyeAccessor,
                                       UrlGenerator urlGenerator,
                                       BranchReviewPluginAccessor branchReviewPluginAccessor)
    {
        this.crossRepLuceneIndex = crossRepLuceneIndex;
        this.repositoryManager = repositoryManager;
        this.userManager = userManager;
        this.effectiveUserProvider = effectiveUserProvider;
        this.reviewItemIndexer = reviewItemIndexer;
        this.secureProjectManager = secureProjectManager;
        this.fisheyeAccessor = fisheyeAccessor;
        this.urlGenerator = urlGenerator;
        this.branchReviewPluginAccessor = branchReviewPluginAccessor;
    }

    @Override
    public Branches getBranchDetails(@Nonnull Iterable<String> issueIds)
    {
        final Multimap<String, BranchDocInfo> issueBranches = findRepositoryBranchesForIssues(issueIds);
        final boolean isCrucible = PublisherUtils.isCrucible(fisheyeAccessor);
        // Without Crucible, the map stays empty and canCreateReviews is false, so branches carry
        // neither reviews nor a create-review link.
        final Map<BranchRepository, ReviewOverviews> branchReviews = isCrucible ? getBranchReviews(issueBranches) : Collections.emptyMap();
        // Computed once per call for the effective principal and shared by every branch: true if
        // that user may create reviews in at least one project.
        final boolean canCreateReviews = isCrucible && secureProjectManager.isAtLeastOneProjectCanDoActionIn(
                effectiveUserProvider.getEffectivePrincipal(), UserActionManager.Action.ACTION_CREATE);
        final Branches.Builder branches = new Branches.Builder();

        for (Map.Entry<String, Collection<BranchDocInfo>> entry : issueBranches.asMap().entrySet())
        {
            final String repositoryName = entry.getKey();
            // Every key here passed RepositoryAvailablePredicate, which required a non-null
            // running handle, so the handle is used without a further null check.
            final RepositoryHandle repositoryHandle = repositoryManager.getRepository(repositoryName);
            final String repositoryDisplayName = repositoryHandle.getDisplayName();
            final ScmType repositoryType = repositoryHandle.getCfg().getRepositoryType();

            // Each branch document of the repository becomes one Branch, sharing the repository
            // name, display name and SCM type looked up above.
            branches.addBranches(entry.getValue().stream()
                    .map(doc -> getBranchDetails(doc, repositoryName, repositoryDisplayName, repositoryType, canCreateReviews, branchReviews))
                    .collect(Collectors.toList()));
        }

        return branches.build();
    }

    private Branch getBranchDetails(BranchDocInfo docInfo, String repositoryName, String repositoryDisplayName, ScmType repositoryType,
                                    boolean canCreateReviews, Map<BranchRepository, ReviewOverviews> branchReviews)
    {
        final String branchName = docInfo.getBranch();
        final String lastCsId = docInfo.getLastChangeSetId();
        // The repository link is null when the URL generator yields no value, via getOrNull.
        final BaseRepository baseRepository = new BaseRepository.Builder(repositoryDisplayName)
                .url(urlGenerator.repository(repositoryName).map(UrlGenerator.TO_STRING).getOrNull())
                .build();

        final Branch.Builder branch = new Branch.Builder(branchName, urlGenerator.branch(branchName, repositoryName).map(UrlGenerator.TO_STRING).getOrNull())
                .repository(baseRepository);

        // Branch documents without a last changeset id get no last-commit entry.
        if (lastCsId != null)
        {
            final Long lastModified = docInfo.getLastModified();
            // A null or zero lastModified gives no author timestamp instead of a 1970 date. The
            // display id is derived from the changeset id according to the repository's SCM type.
            branch.lastCommit(new BaseCommit.Builder<>(lastCsId)
                    .displayId(SearchUtils.getDisplayId(repositoryType, lastCsId))
                    .url(urlGenerator.commit(lastCsId, repositoryName).map(UrlGenerator.TO_STRING).getOrNull())
                    .authorTimestamp(lastModified != null && lastModified != 0L ? new Date(lastModified) : null)
                    .build());
        }

        // Reviews are keyed by repository name plus branch name; a branch with no entry, or every
        // branch when the map is empty, gets no reviews.
        final ReviewOverviews reviews = branchReviews.get(new BranchRepository(repositoryName, branchName));

        if (reviews != null)
        {
            branch.addReviews(reviews);
        }

        if (canCreateReviews)
        {
            // The create-review link depends only on the shared flag, not on whether the branch
            // already has reviews.
            branch.createReviewUrl(urlGenerator.createReviewForBranch(repositoryName, branchName).map(Functions.toStringFunction()).getOrNull());
        }

        return branch.build();
    }


    private Multimap<String, BranchDocInfo> findRepositoryBranchesForIssues(Iterable<String> issueIds)
    {
        // The whole search and filtering runs inside the metadata index searcher callback, and the
        // callback's return value becomes this method's result.
        return crossRepLuceneIndex.getConnection().withIndexSearcher(CrossRepLuceneIndexes.METADATA, indexSearcher -> {
            final Query query = BranchQueryBuilder.newInstance().withAnyStringInName(issueIds).build();

            log.debug("Branch query is {}", query);
            // Mutable grouping is filled by the collector below, then replaced by an immutable
            // filtered copy before the callback returns.
            final Multimap<String, BranchDocInfo> perRepoBranches = HashMultimap.create();

            indexSearcher.search(query, new NonScoringCollector()
            {
                @Override
                public void collect(int doc) throws IOException
                {
                    // collect is called once per matching document: the stored document is
                    // converted to BranchDocInfo and grouped under its repository name.
                    final BranchDocInfo branchDoc = BranchDocInfo.fromDocumentToBranchDocInfo(currentReader.document(doc));
                    perRepoBranches.put(branchDoc.getRepository(), branchDoc);
                }
            });

            // filterKeys is only a view, so copyOf applies the predicate right away, with a
            // principal captured when the predicate is constructed. A branch whose repository is
            // missing, stopped or forbidden is dropped here.
            final Multimap<String, BranchDocInfo> result = ImmutableMultimap.copyOf(Multimaps.filterKeys(perRepoBranches, new RepositoryAvailablePredicate()));

            log.debug("Found {} branch docs in {} repositories", result.size(), result.keys().size());

            return result;
        });
    }

    private Map<BranchRepository, ReviewOverviews> getBranchReviews(Multimap<String, BranchDocInfo> perRepoBranches)
    {
        log.debug("Fetching branch reviews");
        // Branch names are sent to the plugin grouped per repository. An absent result becomes an
        // empty multimap, so the early return below follows.
        final Multimap<BranchRepository, String> branchReviewIds = branchReviewPluginAccessor.getBranchReviewPermIds(Multimaps.transformValues(perRepoBranches, BranchDocInfo.TO_BRANCH_NAME))
                .getOrElse(ImmutableMultimap.of());

        // With no review ids there is nothing to search, so the review index is not opened at all.
        if (branchReviewIds.isEmpty())
        {
            return Collections.emptyMap();
        }
        else
        {
            log.debug("Got {} branch reviews for {} repos", branchReviewIds.size(), branchReviewIds.keys().size());
        }

        // The security constraint is added below as a MUST clause, so reviews the user may not see
        // are never loaded. Their perma ids then find no entry and are dropped when overviews are
        // built.
        final Query projectConstraintQuery = reviewItemIndexer.queryForSecurityConstraint();
        // Case-insensitive keys let a perma id from the plugin find its review even if its letter
        // case differs, e.g. "cr-12" finds the entry stored as "CR-12".
        final Map<String, ReviewOverviewResult> reviews = Maps.newTreeMap(String.CASE_INSENSITIVE_ORDER);

        reviewItemIndexer.withIndexSearcher(searcher -> {
            final BooleanQuery reviewQuery = CrucibleReviewQueryBuilder.newBuilder().withPermaIds(branchReviewIds.values()).build();

            reviewQuery.add(new BooleanClause(projectConstraintQuery, BooleanClause.Occur.MUST));
            log.debug("Fetching review details, query is {}", reviewQuery);
            searcher.search(reviewQuery, new NonScoringCollector()
            {
                @Override
                public void collect(int doc) throws IOException
                {
                    final ReviewOverviewResult review = DefaultReviewItemIndexer.loadReviewOverview(currentReader, doc);

                    // a review is reachable under every perma id it has ever had
                    for (String reviewPermaId : review.getPermaIdHistory())
                    {
                        // Later documents overwrite earlier ones when two reviews share a historic
                        // perma id.
                        reviews.put(reviewPermaId, review);
                    }
                }
            });

            log.debug("Retrieved {} review details", reviews.size());
            // The searcher callback must return a value; the results are collected into the
            // reviews map instead.
            return null;
        });

        // Maps.transformValues gives a lazy view, so each lookup per branch rebuilds that branch's
        // ReviewOverviews from the reviews map.
        return Maps.transformValues(branchReviewIds.asMap(), permaIds -> buildReviewOverviews(reviews, permaIds));
    }

    private ReviewOverviews buildReviewOverviews(Map<String, ReviewOverviewResult> reviews, Collection<String> reviewPermaIds)
    {
        // Perma ids without a loaded review yield null and are filtered out, keeping the plugin's
        // order for the rest.
        final List<ReviewOverview> reviewOverviews = ImmutableList.copyOf(reviewPermaIds.stream()
                .map(reviewPermaId -> buildReviewOverview(reviews, reviewPermaId))
                .filter(Objects::nonNull)
                .collect(Collectors.toList()));

        // The builder gets the full count but only the first five overviews; e.g. 8 found reviews
        // report 8 while listing 5.
        return new ReviewOverviews.Builder(reviewOverviews.size())
                .addReviews(Iterables.limit(reviewOverviews, REVIEWS_PER_BRANCH_LIMIT))
                .build();
    }

    private ReviewOverview buildReviewOverview(Map<String, ReviewOverviewResult> reviews, String reviewPermaId)
    {
        final ReviewOverviewResult reviewData = reviews.get(reviewPermaId);

        if (reviewData != null)
        {
            // The review is identified and linked by its current perma id, even when it was found
            // through an older one. Its state is upper-cased with Locale.US so the result does not
            // depend on the default locale.
            return new ReviewOverview.Builder<>(reviewData.getPermaId(), urlGenerator.review(reviewData.getPermaId()).map(uri -> uri.toASCIIString()).getOrNull())
                    .state(reviewData.getState().toUpperCase(Locale.US))
                    .build();
        }

        return null;
    }

    /**
     * Inner class so it can reach the enclosing service's user provider, repository manager and
     * user manager.
     */
    private class RepositoryAvailablePredicate implements Predicate<String>
    {
        private final Principal currentUser;

        RepositoryAvailablePredicate()
        {
            // The principal is read once when the predicate is constructed and reused for every
            // repository it tests.
            currentUser = effectiveUserProvider.getEffectivePrincipal();
        }

        @Override
        public boolean apply(@Nullable String repositoryName)
        {
            if (repositoryName == null)
            {
                return false;
            }

            final RepositoryHandle repositoryHandle = repositoryManager.getRepository(repositoryName);

            // A repository is kept only if it exists, is running and the captured user has
            // permission to access it.
            return repositoryHandle != null && repositoryHandle.isRunning()
                    && userManager.hasPermissionToAccess(currentUser, repositoryHandle);

        }
    }
}
