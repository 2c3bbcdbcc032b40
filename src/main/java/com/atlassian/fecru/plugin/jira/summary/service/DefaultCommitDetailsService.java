/*
 * Builds development-summary commit data for a set of issue keys. getCommitDetails queries the
 * cross-repository metadata index for changesets that reference the issues, groups the hits by
 * repository name, and passes each group through DocInfoToRepositoryDetailsConverter. That
 * converter reads each changeset from the repository's revision cache and builds a Commit with its
 * author, files, branches and, when isCrucible reports true, reviews. FileFromRevision maps each
 * file revision to a File with a change type and a URL. Repositories that are inaccessible or
 * throw a state error become null and are dropped, and files, branches and reviews per commit are
 * each capped while their full counts are kept.
 */
package com.atlassian.fecru.plugin.jira.summary.service;

import com.atlassian.crucible.activity.lucene.ReviewItemIndexer;
import com.atlassian.crucible.activity.review.CrucibleReviewQueryBuilder;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.fecru.plugin.jira.api.UrlGenerator;
import com.atlassian.fecru.sal.pluginsettings.appconfig.FisheyeAccessor;
import com.atlassian.fecru.search.index.service.NonScoringCollector;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fecru.user.FecruUser;
import com.atlassian.fisheye.dvcs.DvcsUtils;
import com.atlassian.fisheye.spi.services.RepositoryService;
import com.atlassian.fusion.schema.detail.branch.BaseBranch;
import com.atlassian.fusion.schema.detail.commit.Commit;
import com.atlassian.fusion.schema.detail.commit.CommitBranches;
import com.atlassian.fusion.schema.detail.commit.Committer;
import com.atlassian.fusion.schema.detail.commit.File;
import com.atlassian.fusion.schema.detail.commit.File.ChangeType;
import com.atlassian.fusion.schema.detail.commit.Repositories;
import com.atlassian.fusion.schema.detail.commit.Repository;
import com.atlassian.fusion.schema.detail.review.ReviewOverview;
import com.atlassian.fusion.schema.detail.review.ReviewOverviews;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.evbevex.crucible.model.managers.SecureProjectManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.crossrepo.ChangesetCannedQueries;
import com.evbevex.fisheye.crossrepo.ChangesetDocInfo;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.atlassian.fecru.plugin.jira.api.UrlGenerator.TO_STRING;
import static com.atlassian.fecru.plugin.jira.status.PublisherUtils.isCrucible;
import static com.atlassian.fecru.search.common.lucene.LuceneUtils.multipleFieldsSelector;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.Iterables.filter;
import static com.google.common.collect.Iterables.limit;
import static com.google.common.collect.Iterables.transform;

/**
 * Searches the Lucene index for relevant commits and returns the results grouped by repository
 */
@Service ("devSummaryCommitDetailsService")
public class DefaultCommitDetailsService implements CommitDetailsService {

    // Only reviews in these states are counted and listed for a commit; review documents in any
    // other state are excluded by the query in getCommitReviews.
    private static final Set<ReviewData.State> VALID_REVIEW_STATES = EnumSet.of(ReviewData.State.Review,
            ReviewData.State.Approval, ReviewData.State.Closed, ReviewData.State.Summarize, ReviewData.State.Rejected);

    // Caps the File entries built per commit; fileCount still reports the full revision count, so
    // a changeset with 12 revisions yields fileCount 12 and 5 files.
    private static final int REVISIONS_PER_CHANGESET_LIMIT = 5;

    // Caps the branches listed per commit; the total passed to CommitBranches stays the full
    // branch count.
    private static final int BRANCHES_PER_CHANGESET_LIMIT = 5;

    // Caps the review overviews loaded per commit; matches beyond this are still counted but their
    // documents are never read.
    private static final int REVIEWS_PER_CHANGESET_LIMIT = 5;

    // Collaborators are set once in the constructor and shared by both inner classes, which read
    // them through the enclosing instance.
    private final CrossRepLuceneIndex crossRepLuceneIndex;
    private final CommitterUserMappingManager committerUserMappingManager;
    private final RepositoryManager repositoryManager;
    private final RepositoryService repositoryService;
    private final ReviewItemIndexer reviewItemIndexer;
    private final EffectiveUserProvider effectiveUserProvider;
    private final SecureProjectManager secureProjectManager;
    private final FisheyeAccessor fisheyeAccessor;
    private final UrlGenerator urlGenerator;

    private final Logger log = LoggerFactory.getLogger(getClass());

    // Spring entry point: fetches the cross-repository index from the global AppConfig and
    // delegates to the full constructor.
    @Autowired
    public DefaultCommitDetailsService(@ComponentImport CommitterUserMappingManager committerUserMappingManager,
                                       @ComponentImport RepositoryManager repositoryManager,
                                       @ComponentImport RepositoryService repositoryService,
                                       @ComponentImport ReviewItemIndexer reviewItemIndexer,
                                       @ComponentImport EffectiveUserProvider effectiveUserProvider,
                                       @ComponentImport SecureProjectManager secureProjectManager,
                                       @ComponentImport FisheyeAccessor fisheyeAccessor,
                                       UrlGenerator urlGenerator) {
        this(AppConfig.getsConfig().getCrossRepLuceneIndex(), committerUserMappingManager, repositoryManager,
                repositoryService, reviewItemIndexer, effectiveUserProvider, secureProjectManager, fisheyeAccessor, urlGenerator);
    }

    // Accepts the index explicitly instead of reading it from AppConfig, and stores each
    // collaborator without null checks.
    public DefaultCommitDetailsService(CrossRepLuceneIndex crossRepLuceneIndex,
                                       CommitterUserMappingManager committerUserMappingManager,
                                       RepositoryManager repositoryManager,
                                       RepositoryService repositoryService,
                                       ReviewItemIndexer reviewItemIndexer,
                                       EffectiveUserProvider effectiveUserProvider,
                                       SecureProjectManager secureProjectManager,
                                       FisheyeAccessor fisheyeAccessor,
                                       UrlGenerator urlGenerator) {
        this.crossRepLuceneIndex = crossRepLuceneIndex;
        this.committerUserMappingManager = committerUserMappingManager;
        this.repositoryManager = repositoryManager;
        this.repositoryService = repositoryService;
        this.reviewItemIndexer = reviewItemIndexer;
        this.effectiveUserProvider = effectiveUserProvider;
        this.secureProjectManager = secureProjectManager;
        this.fisheyeAccessor = fisheyeAccessor;
        this.urlGenerator = urlGenerator;
    }


    @Override
    public Repositories getCommitDetails (@Nonnull Iterable<String> issues) {
        // The whole conversion runs inside the searcher callback, so every repository is processed
        // while the metadata index connection is open.
        return crossRepLuceneIndex.getConnection()
                .withIndexSearcher(CrossRepLuceneIndexes.METADATA, indexSearcher -> {
                    Query query = ChangesetCannedQueries.changesetsForIssueKeys(issues)
                            .build();
                    log.debug("Changeset query is {}", query);
                    // A HashMultimap keys hits by repository name so that each repository's
                    // changesets reach the converter together as one entry.
                    Multimap<String, ChangesetDocInfo> perRepoChangesetDocs = HashMultimap.<String, ChangesetDocInfo>create();
                    indexSearcher.search(query, new NonScoringCollector() {
                        @Override
                        public void collect(int doc) throws IOException {
                            // currentReader is the reader of the segment being collected, so doc
                            // is resolved against that segment rather than the whole index.
                            ChangesetDocInfo cs = ChangesetDocInfo.devDetails(currentReader, doc);
                            perRepoChangesetDocs.put(cs.getRepository(), cs);
                        }
                    });
                    log.debug("Found {} changeset docs in {} repositories", perRepoChangesetDocs.size(), perRepoChangesetDocs.keySet().size());

                    // transform is lazy; copying into an ImmutableList forces every repository to
                    // be converted before the callback returns. One converter instance serves the
                    // whole call, so its permission checks run once per request, and notNull drops
                    // the repositories for which apply returned null.
                    Iterable<Repository> repositories = ImmutableList.copyOf(filter(transform(perRepoChangesetDocs.asMap().entrySet(),
                            new DocInfoToRepositoryDetailsConverter()), Predicates.<Repository>notNull()));
                    return new Repositories.Builder().addAll(repositories).build();
                });
    }

    // Turns one repository's changeset hits into a Repository; it is built once per
    // getCommitDetails call, and its constructor caches per-user Crucible state for every
    // repository it converts.
    private class DocInfoToRepositoryDetailsConverter implements Function <Map.Entry<String,Collection<ChangesetDocInfo>>,Repository> {

        /**
         * True only when isCrucible holds and the effective principal may create reviews in at
         * least one project; it gates the create-review URL on each commit.
         */
        private final boolean canCreateReviews;
        /**
         * Non-null exactly when isCrucible is true, which matches the only path that calls
         * getCommitReviews, so that method's null check holds.
         */
        private final @Nullable Query projectConstraintQuery;
        private final boolean isCrucible;

        DocInfoToRepositoryDetailsConverter() {
            this.isCrucible = isCrucible(fisheyeAccessor);
            this.canCreateReviews = (isCrucible && secureProjectManager.isAtLeastOneProjectCanDoActionIn(effectiveUserProvider.getEffectivePrincipal(), UserActionManager.Action.ACTION_CREATE));
            this.projectConstraintQuery = isCrucible ? reviewItemIndexer.queryForSecurityConstraint() : null;
        }

        @Override
        public Repository apply (Map.Entry<String, Collection<ChangesetDocInfo>> repositoryEntry) {
            String repositoryName = repositoryEntry.getKey();
            RepositoryHandle repoHandle = repositoryManager.getRepository(repositoryName);
            // The display name is read before the accessibility check so both log messages below
            // can include it.
            String repositoryDisplayName = repoHandle.getDisplayName();
            // Can't do anything if the repo is not running. We need the revCache to generate the commit details.
            if (repositoryService.isRepositoryAccessible(repositoryName)) {
                try {
                    // acquireEngine can throw StateException if the repository changes state after
                    // the accessibility check; the catch turns that into null.
                    RevisionCache revCache = repoHandle.acquireEngine().getRevisionCache();
                    Iterable<Commit> commitDetails =
                            repositoryEntry.getValue().stream()
                                    .map(cs -> getCommitDetailsForCsDocInfo(cs, repoHandle, revCache))
                                    .collect(Collectors.toList());
                    // The URL is null when the generator yields no value, because getOrNull is
                    // used rather than failing.
                    return (new Repository.Builder(repositoryDisplayName)
                            .url(urlGenerator.repository(repositoryName).map(UrlGenerator.TO_STRING).getOrNull())
                    ).addCommits(commitDetails).build();

                } catch (RepositoryHandle.StateException ex) {
                    // Something happened with the repository
                    Logs.APP_LOG.debug(String.format("StateException thrown getting repository %s (%s)", repositoryDisplayName, repositoryName), ex);
                    return null;
                }
            } else {
                Logs.APP_LOG.debug(String.format("Skipping repository %s (%s) because it is not running", repositoryDisplayName, repositoryName));
                return null;
            }
        }

        /**
         * Builds one Commit from an index hit plus the cached changeset; revCache must belong to
         * repoHandle's repository because csId is looked up in it.
         */
        private Commit getCommitDetailsForCsDocInfo(ChangesetDocInfo cs, RepositoryHandle repoHandle, RevisionCache revCache) {
            String csId  = cs.getChangesetId();

            ScmType repoType = repoHandle.getCfg().getRepositoryType();
            // DVCS repositories show a shortened hash, while other types keep the full changeset
            // id as the display id.
            String displayId = repoType.isDvcs() ? DvcsUtils.truncateHash(csId) : csId;

            // When the committer maps to a user, that user's display name is shown; otherwise the
            // raw author string from the index is used, and the avatar call receives the possibly
            // null user.
            FecruUser user = committerUserMappingManager.getUserForCommitter(cs.getRepository(), cs.getAuthor());
            Committer author = new Committer.Builder((user == null ? cs.getAuthor() : user.getDisplayName()))
                    .avatar(urlGenerator.userAvatar(user).map(TO_STRING).getOrNull())
                    .build();
            // Get the changeset, file revisions from the revCache
            ChangeSet changeSet = revCache.getChangeSet(csId);
            // The full revision count, taken before the file list is capped at
            // REVISIONS_PER_CHANGESET_LIMIT.
            int fileCount = changeSet.getRevisionInfosCount();
            // A commit counts as a merge when it has two or more parents; zero or one parent gives
            // false.
            boolean merge = changeSet.getParents().size() > 1;
            String repositoryName = revCache.getRepositoryName();
            // Only the first revisions in iteration order become File entries; the transform is
            // lazy and runs when the builder consumes it.
            Iterable<File> files = transform(limit(changeSet.getRevisionsIterable(), REVISIONS_PER_CHANGESET_LIMIT),
                    new FileFromRevision(repositoryName));
            CommitBranches commitBranches = getCommitBranches(revCache, changeSet);

            Commit.Builder commitBuilder = new Commit.Builder(csId)
                    .displayId(displayId)
                    .author(author)
                    .authorTimestamp(cs.getTimestamp())
                    .fileCount(fileCount)
                    .message(cs.getCommitMessage())
                    .merge(merge)
                    .addFiles(files)
                    .branches(commitBranches)
                    .url(urlGenerator.commit(cs.getChangesetId(), cs.getRepository()).map(TO_STRING).getOrNull());
            // Crucible-specific properties are provided only when they are relevant and when it's possible to get them
            if (isCrucible) {
                // Only reached when isCrucible is true, which is also when projectConstraintQuery
                // is set.
                ReviewOverviews commitReviews = getCommitReviews(changeSet);
                commitBuilder.reviews(commitReviews);
            }
            if(canCreateReviews) {
               // The create-review link uses the revision cache's repository name and the full
               // changeset id, not the shortened display id.
               commitBuilder.createReviewUrl(urlGenerator.createReviewForChangeset(repositoryName, csId).map(TO_STRING).getOrNull());
            }
            return commitBuilder.build();
        }

        private ReviewOverviews getCommitReviews(ChangeSet changeSet) {
            // Fails fast with NullPointerException if called without a security constraint, so
            // reviews are never searched unconstrained.
            checkNotNull(projectConstraintQuery, "Requested a review count, but not project constraint set");

            // The anonymous collector cannot assign a local variable, so an AtomicInteger carries
            // the count out; it counts every match, not only the loaded ones.
            final AtomicInteger reviewCount = new AtomicInteger(0);
            final List<ReviewOverview> reviews = reviewItemIndexer.withIndexSearcher(indexSearcher -> {
                final ImmutableList.Builder<ReviewOverview>
                        reviewsBuilder = ImmutableList.builder();
                // Restricts hits to the review ids recorded on the changeset and to
                // VALID_REVIEW_STATES.
                final BooleanQuery query = CrucibleReviewQueryBuilder.newBuilder()
                        .states(VALID_REVIEW_STATES)
                        .withIds(changeSet.getReviewIds())
                        .build();
                // Add the security query
                query.add(new BooleanClause(projectConstraintQuery, BooleanClause.Occur.MUST));
                // With 8 matching reviews, reviewCount ends at 8 but only the first 5 collected
                // documents are loaded, so the overviews list has 5 entries.
                indexSearcher.search(query, new NonScoringCollector() {
                    @Override
                    public void collect(int doc) throws IOException {
                        if(reviewCount.getAndIncrement() < REVIEWS_PER_CHANGESET_LIMIT) {
                            reviewsBuilder.add(loadReviewOverview(currentReader, doc));
                        }
                    }
                });
                return reviewsBuilder.build();
            });
            // The builder gets the full match count, which may exceed the number of overviews
            // added.
            ReviewOverviews.Builder builder = new ReviewOverviews.Builder(reviewCount.get())
                    .addReviews(reviews);
            // Only provide the URL if at least one review exists.
            if(reviewCount.get() > 0) {
                // The review link points at the commit page, built from the changeset's own id and
                // repository name.
                builder.url(urlGenerator.commit(changeSet.getId(), changeSet.getRepName()).map(TO_STRING).getOrNull());
            }

            return builder.build();
        }

        @SuppressWarnings("deprecation")
        private ReviewOverview loadReviewOverview(IndexReader reader, int doc) throws IOException {
            // Loads only the three stored fields that are read below rather than the whole
            // document.
            final Document document = reader.document(doc, multipleFieldsSelector(new String[]{"permaId", "state", "reviewTitle"}));
            final String permaId = document.get("permaId");
            // The permaId serves both as the overview id and as input to the review URL.
            return new ReviewOverview.Builder<>(permaId, urlGenerator.review(permaId).map(TO_STRING).getOrNull())
                    .state(document.get("state").toUpperCase(Locale.US))
                    .title(document.get("reviewTitle"))
                    .build();
        }

        /**
         * Lists the branches of the changeset, putting the default branch first when the changeset is on it.
         * If there are many branches, we limit them to contain the default one.
         */
        private CommitBranches getCommitBranches(RevisionCache revCache, ChangeSet changeSet) {
            // For branches {fix, main, a, b, c, d} with default branch main, the result is main
            // first, then up to four others in set iteration order; without main in the set, the
            // first five in set order are taken.
            Set<String> changesetBranches = changeSet.getBranches();
            Iterable<String> filteredBranches;
            if (changesetBranches.contains(revCache.getDefaultBranch())) {
                filteredBranches = Iterables.limit(
                        Iterables.concat(
                                Collections.singleton(revCache.getDefaultBranch()),
                                Iterables.filter(changesetBranches,
                                        Predicates.not(Predicates.equalTo(revCache.getDefaultBranch())))),
                        BRANCHES_PER_CHANGESET_LIMIT
                );
            } else {
                filteredBranches = Iterables.limit(changesetBranches, BRANCHES_PER_CHANGESET_LIMIT);
            }
            // Lazy; each branch URL is generated when the builder iterates the capped list.
            Iterable<BaseBranch> branches = Iterables.transform(filteredBranches, (branch) -> {
                return new BaseBranch.Builder<>(
                        branch,
                        urlGenerator.branch(branch, revCache.getRepositoryName()).map(TO_STRING).getOrNull()
                ).build();
            });
            // The total is the full branch set size, so 6 branches report 6 even though only 5 are
            // listed.
            return new CommitBranches.Builder(changesetBranches.size())
                    .addBranches(branches)
                    .build();
        }

    }

    // Maps a file revision to a File for one repository; the name given to the constructor is used
    // for every URL it builds.
    private class FileFromRevision implements Function<FileRevision,File> {

        private final String repositoryName;

        FileFromRevision(String repositoryName) {
            this.repositoryName = repositoryName;
        }

        @Override
        public File apply(final FileRevision rev) {
            final Path path = rev.getPath();
            final ChangeType changeType;
            final String url;
            // isDead is tested first, so a revision that is also marked added still counts as
            // DELETED and links to file history rather than to its source.
            if (rev.isDead()) {
                changeType = ChangeType.DELETED;
                url = urlGenerator.fileHistory(repositoryName, rev).map(TO_STRING).getOrNull();
            } else if (rev.isAdded()) {
                changeType = ChangeType.ADDED;
                // Added files link to their source at this revision.
                url = urlGenerator.fileSource(repositoryName, path, rev.getRevision()).map(TO_STRING).getOrNull();
            } else {
                // Copy is tested before move and move before modify, so a revision with several of
                // these flags takes the first match; any other revision becomes UNKNOWN.
                if (rev.isCopy()) {
                    changeType = ChangeType.COPIED;
                } else if (rev.isMove()) {
                    changeType = ChangeType.MOVED;
                } else if (rev.isModify()) {
                    changeType = ChangeType.MODIFIED;
                } else {
                    changeType = ChangeType.UNKNOWN;
                }
                // Every non-deleted, non-added revision links to a diff, whatever change type was
                // chosen.
                url = urlGenerator.diff(repositoryName, rev).map(TO_STRING).getOrNull();
            }
            // The path's string form is the file name; line counts come straight from the
            // revision.
            return new File.Builder(path.toString(), url, changeType)
                    .linesAdded(rev.getLinesAdded())
                    .linesRemoved(rev.getLinesRemoved())
                    .build();
        }
    }
}
