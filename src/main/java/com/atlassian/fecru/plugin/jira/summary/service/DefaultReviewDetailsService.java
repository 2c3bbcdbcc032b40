/*
 * Returns detailed review records for a set of issue keys, and returns an empty result when
 * PublisherUtils.isCrucible is false. Otherwise it queries the review index for reviews linked to
 * any of the keys, always joined with the security constraint, and loads each hit's details. Null
 * results are dropped. The reviewToSchema, userToSchema and reviewerToSchema functions turn the
 * rest into schema objects, with review URLs and avatars taken from UrlGenerator.
 */
package com.atlassian.fecru.plugin.jira.summary.service;

import com.atlassian.crucible.activity.lucene.DefaultReviewItemIndexer;
import com.atlassian.crucible.activity.lucene.ReviewItemIndexer;
import com.atlassian.crucible.activity.review.CrucibleReviewQueryBuilder;
import com.atlassian.fecru.jira.devsummary.ReviewDevDetails;
import com.atlassian.fecru.plugin.jira.api.UrlGenerator;
import com.atlassian.fecru.plugin.jira.status.PublisherUtils;
import com.atlassian.fecru.sal.pluginsettings.appconfig.FisheyeAccessor;
import com.atlassian.fecru.search.index.service.NonScoringCollector;
import com.atlassian.fusion.schema.detail.User;
import com.atlassian.fusion.schema.detail.review.Review;
import com.atlassian.fusion.schema.detail.review.Reviewer;
import com.atlassian.fusion.schema.detail.review.Reviews;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("devSummaryReviewDetailsService")
public class DefaultReviewDetailsService implements ReviewDetailsService
{

    private final ReviewItemIndexer reviewItemIndexer;
    private final FisheyeAccessor fisheyeAccessor;
    private final UrlGenerator urlGenerator;
    private final Logger log = LoggerFactory.getLogger(this.getClass());

    @Autowired
    public DefaultReviewDetailsService(@ComponentImport ReviewItemIndexer reviewItemIndexer,
                                       @ComponentImport FisheyeAccessor fisheyeAccessor,
                                       UrlGenerator urlGenerator)
    {
        this.reviewItemIndexer = reviewItemIndexer;
        this.fisheyeAccessor = fisheyeAccessor;
        this.urlGenerator = urlGenerator;
    }

    @Override
    public Reviews getReviewDetails(@Nonnull Iterable<String> issues)
    {

        // Without a Crucible license the index is never searched and an empty Reviews object is
        // returned.
        if(!PublisherUtils.isCrucible(fisheyeAccessor)) {
            log.trace("No Crucible license - returning no review details");
            return new Reviews.Builder().build();
        }


        final List<ReviewDevDetails.ReviewDetails> searchResults = reviewItemIndexer.withIndexSearcher(indexSearcher -> {

            final BooleanQuery query = CrucibleReviewQueryBuilder.newBuilder()
                    .withIssueKeys(issues)
                    .build();

            // There is no admin check here, so the security constraint is added for every caller.
            // It is added straight onto the BooleanQuery from the builder as a MUST clause, so a
            // hit has to be both linked to an issue and allowed.
            query.add(new BooleanClause(reviewItemIndexer.queryForSecurityConstraint(), BooleanClause.Occur.MUST));

            List<ReviewDevDetails.ReviewDetails> reviewDetails = Lists.newArrayList();
            indexSearcher.search(query, new NonScoringCollector()
            {
                @Override
                public void collect(int doc) throws IOException
                {
                    // Null results are kept here and removed by the nonNull filter before mapping.
                    reviewDetails.add(DefaultReviewItemIndexer.loadReviewDetails( currentReader, doc));
                }
            });

            return reviewDetails;
        });
        // Output order follows the order in which the collector saw the hits.
        return new Reviews.Builder().addAll(searchResults.stream().filter(Objects::nonNull).map(reviewToSchema).collect(Collectors.toList())).build();


    }


    /**
     * This function uses userToSchema and reviewerToSchema, which are declared after it. That
     * works because they are only read when apply runs, after construction has finished.
     */
    private final Function<ReviewDevDetails.ReviewDetails,Review> reviewToSchema = new Function<ReviewDevDetails.ReviewDetails, Review>()
    {
        @Override
        public Review apply(ReviewDevDetails.ReviewDetails review)
        {
            return new Review.Builder(review.getId(),
                    urlGenerator.review(review.getId()).map(UrlGenerator.TO_STRING).getOrNull())
                    .state(review.getState().toUpperCase(Locale.US))
                    .title(review.getTitle())
                    .dueDate(review.getDueDate())
                    .lastModified(review.getLastModified())
                    .commentCount(review.getCommentCount())
                    .author(userToSchema.apply(review.getAuthor()))
                    .moderator(userToSchema.apply(review.getModerator()))
                    .addReviewers(review.getReviewers().stream().map(reviewerToSchema).collect(Collectors.toList()))
                    .build();

        }
    };

    private final Function<ReviewDevDetails.DevDetailsUser,User> userToSchema = new Function<ReviewDevDetails.DevDetailsUser, User>()
    {

        @Nullable
        @Override
        public User apply(@Nullable ReviewDevDetails.DevDetailsUser user)
        {
            // A null author or moderator stays null instead of becoming an empty User.
            return user == null ? null :
                    new User.Builder(user.getName())
                            .avatar(urlGenerator.userAvatar(user.getName()).map(UrlGenerator.TO_STRING).getOrNull()).build();
        }
    };

    private final Function<ReviewDevDetails.Reviewer, Reviewer> reviewerToSchema = new Function<ReviewDevDetails.Reviewer, Reviewer>()
    {

        @Nullable
        @Override
        public Reviewer apply(@Nullable ReviewDevDetails.Reviewer reviewer)
        {
            // Null reviewers map to null; otherwise the name, avatar URL (or null) and completion
            // flag are copied.
            return reviewer == null ? null : new Reviewer.Builder(reviewer.getName())
                    .avatar(urlGenerator.userAvatar(reviewer.getName()).map(UrlGenerator.TO_STRING).getOrNull())
                    .complete(reviewer.isComplete()).build();
        }
    };

}
