/*
 * Looks up the branch review plugin's services in the OSGi bundle context on every call instead of
 * holding on to them, so this component works whether or not that plugin is installed. Both public
 * methods go through withService. It resolves a service by its class name, hands it to a callback
 * and then releases it. It returns none when the class, the reference or the service is missing,
 * or when the callback fails. One method builds a URI for creating a branch review; the other maps
 * tracked repository branches to the perma ids of their reviews.
 */
package com.atlassian.fecru.plugin.jira.branchreview;

import com.atlassian.crucible.plugins.branchreview.api.BranchReviewUriBuilder;
import com.atlassian.crucible.plugins.branchreview.api.TrackedBranch;
import com.atlassian.crucible.plugins.branchreview.trackedbranch.api.TrackedBranchesManager;
import com.atlassian.crucible.plugins.branchreview.trackedbranch.api.TrackedBranchesSearchCriteria;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.fugue.Option;
import com.atlassian.sal.api.UrlMode;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.net.URI;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Accesses the optional branch review plugin services by looking them up in the bundle context
 * at call time.
 */
@Component
public class BranchReviewPluginAccessor {
    private static final Logger log = LoggerFactory.getLogger(BranchReviewPluginAccessor.class);

    /**
     * These interface names are used twice: to check that the class can be loaded, and as the OSGi
     * lookup key. Each must match the type its callback casts the service to.
     */
    public static final String BRANCH_URI_REVIEW_BUILDER =
            "com.atlassian.crucible.plugins.branchreview.api.BranchReviewUriBuilder";

    public static final String TRACKED_BRANCHES_MANAGER =
            "com.atlassian.crucible.plugins.branchreview.trackedbranch.api.TrackedBranchesManager";

    /**
     * These review states are passed to the tracked-branch search, so reviews in any other state
     * are not matched.
     */
    public static final EnumSet<ReviewData.State> RELEVANT_REVIEW_STATES = EnumSet.of(
            ReviewData.State.Approval, ReviewData.State.Review, ReviewData.State.Closed,
            ReviewData.State.Rejected, ReviewData.State.Summarize);

    /**
     * Caps the number of tracked branches requested in one search. The cap applies to all
     * repositories together, not to each repository.
     */
    public static final int TOTAL_BRANCH_REVIEW_LIMIT = 1000;

    private final BundleContext bundleContext;

    @Autowired
    public BranchReviewPluginAccessor(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    /**
     * Returns none instead of throwing when the branch review plugin is absent or its builder
     * fails.
     */
    public Option<URI> getCreateBranchReviewURI(final UrlMode urlMode, final String repositoryName, final String branchName) {
        return withService(BRANCH_URI_REVIEW_BUILDER, new Function<Object, URI>() {
            @Override
            public URI apply(Object service) {
                return ((BranchReviewUriBuilder) service).createReviewForBranchUrl(urlMode, repositoryName, branchName);
            }
        });
    }

    public Option<Multimap<BranchRepository, String>> getBranchReviewPermIds(final Multimap<String, String> reposBranches) {
        return withService(TRACKED_BRANCHES_MANAGER, new Function<Object, Multimap<BranchRepository, String>>() {
            @Override
            public Multimap<BranchRepository, String> apply(Object service) {

                TrackedBranchesManager trackedBranchesManager = (TrackedBranchesManager) service;

                TrackedBranchesSearchCriteria.TrackedBranchesSearchCriteriaBuilder criteria = TrackedBranchesSearchCriteria.builder();

                // Adds one set of names per repository. For example, {repoA: [main, dev], repoB:
                // [x]} makes two trackedBranchNames calls: one with two branch names and one with
                // a single name.
                for (Map.Entry<String, Collection<String>> repoBranches : reposBranches.asMap().entrySet()) {
                    criteria.trackedBranchNames(repoBranches.getKey(), repoBranches.getValue());
                }

                criteria.reviewStates(RELEVANT_REVIEW_STATES);
                criteria.limit(TOTAL_BRANCH_REVIEW_LIMIT);

                Iterable<TrackedBranch> trackedBranches = trackedBranchesManager.list(criteria.build());

                // Keyed by repository and reviewed branch, so a branch with several reviews maps
                // to several perma ids.
                ImmutableMultimap.Builder<BranchRepository, String> branchReviews = ImmutableMultimap.builder();

                for (TrackedBranch trackedBranch : trackedBranches) {
                    branchReviews.put(new BranchRepository(trackedBranch.getRepositoryName(), trackedBranch.getReviewedBranch()), trackedBranch.getReviewPermaId());
                }

                return branchReviews.build();
            }
        });
    }

    private <T> Option<T> withService(String serviceClassName, Function<Object, T> serviceAction) {

        //Loading the class first raises a ClassNotFoundException when the providing plugin is not installed,
        //so the service is skipped and can be looked up again on a later call.
        try {

            Class.forName(serviceClassName);
            // A null reference means nothing is registered under the name, so control falls
            // through to the debug log and returns none.
            ServiceReference reference = bundleContext.getServiceReference(serviceClassName);

            if (reference != null) {
                try {
                    Object service = bundleContext.getService(reference);

                    if (service != null) {
                        return Option.some(serviceAction.apply(service));
                    }

                } finally {
                    // Runs even when the callback throws or the service is null, which balances
                    // the getService call above.
                    bundleContext.ungetService(reference);
                }
            }

            log.debug("Failed to locate service for " + serviceClassName);

        } catch (ClassNotFoundException e) {
            log.debug("ClassNotFoundException while locating service " + serviceClassName);
        } catch (Exception e) {
            // Any other exception, including one thrown by the callback, is logged and turned into
            // none, so callers get an empty Option instead.
            log.warn("Error accessing service " + serviceClassName, e);
        }

        return Option.none();
    }
}
