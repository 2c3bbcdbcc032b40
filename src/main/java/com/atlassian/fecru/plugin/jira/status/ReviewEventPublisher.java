/*
 * Turns review state changes into JiraReviewEvent instances and publishes them on the event
 * publisher. A change is skipped when the event type is disabled by system property. Otherwise the
 * review is reloaded through the review service and its current state is mapped to a Jira review
 * state. Its initiator and entity are built with URLs from the URL generator, and its issue keys
 * come from the title and linked issues. Events whose state has no Jira counterpart, or that carry
 * no issue keys, are dropped.
 */
package com.atlassian.fecru.plugin.jira.status;

import com.atlassian.crucible.event.ReviewEvent;
import com.atlassian.crucible.event.ReviewStateChangedEvent;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.crucible.spi.services.ReviewService;
import com.atlassian.devstatus.EventEntity;
import com.atlassian.devstatus.EventInitiator;
import com.atlassian.devstatus.vcs.JiraReviewEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.event.remote.RemoteEvent;
import com.atlassian.event.remote.RemoteEventProducerRegistrar;
import com.atlassian.fecru.plugin.jira.api.UrlGenerator;
import com.atlassian.fugue.Effect;
import com.atlassian.fugue.Option;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.evbevex.fisheye.user.UserManager;
import com.google.common.base.Function;

import java.util.Collections;

import org.osgi.framework.BundleContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.atlassian.fecru.plugin.jira.status.PublisherUtils.HAS_ISSUE_KEYS;
import static com.atlassian.fecru.plugin.jira.status.PublisherUtils.getIssueKeys;
import static com.atlassian.fugue.Option.option;

@Component
public class ReviewEventPublisher extends JiraEventPublisher
{
    /**
     * Handed to the base class as the single event type this producer declares through produces.
     */
    private static Iterable<Class<? extends RemoteEvent>> PRODUCED_EVENTS = Collections.singleton(JiraReviewEvent.class);
    private final UrlGenerator urlGenerator;
    private final UserManager userManager;
    private final ReviewService reviewService;
    private final EventsLimiter limiter;


    @Autowired
    public ReviewEventPublisher(@ComponentImport EventPublisher eventPublisher,
                                @ComponentImport UserManager userManager,
                                @ComponentImport ReviewService reviewService,
                                @ComponentImport RemoteEventProducerRegistrar producerRegistrar,
                                UrlGenerator urlGenerator,
                                EventsLimiter limiter, BundleContext bundleContext)
    {
        super(PRODUCED_EVENTS, producerRegistrar, eventPublisher, bundleContext);
        this.urlGenerator = urlGenerator;
        this.userManager = userManager;
        this.reviewService = reviewService;
        this.limiter = limiter;
    }

    @EventListener
    public void onReviewStateChanged(ReviewStateChangedEvent event)
    {
        // The actioner may be null, in which case its user name is logged as null.
        log.debug("Received ReviewStateChangedEvent: {}, state: {} -> {}, by: {}", event.getReviewId(),
                event.getOldState(), event.getNewState(), event.getActioner() != null ? event.getActioner().getUserName() : null);
        // Only the global per-class system property is checked here, not a per-repository setting.
        if (limiter.isEventDisabled(JiraReviewEvent.class))
        {
            log.trace("Ignoring because JiraReviewEvents are disabled");
            return;
        }

        // Each step of the Option chain runs only when the previous step produced a value:
        // conversion yields none for unmapped states, and events with no issue keys are filtered
        // out before publishing.
        Option.option(event)
                .flatMap(new ReviewEventToJiraEvent())
                .filter(HAS_ISSUE_KEYS::test)
                .foreach(new Effect<JiraReviewEvent>() {

                    @Override
                    public void apply(JiraReviewEvent jiraReviewEvent) {
                        log.debug("Sending JiraReviewEvent " + jiraReviewEvent);
                        // Published on the same publisher the base class registered this instance
                        // with.
                        eventPublisher.publish(jiraReviewEvent);
                    }
                });
    }

    /**
     * Maps a review event to an optional Jira event; it is used with flatMap, so a none result
     * simply ends the chain.
     */
    private class ReviewEventToJiraEvent implements Function<ReviewEvent, Option<JiraReviewEvent>>
    {
        @Override
        public Option<JiraReviewEvent> apply(ReviewEvent event)
        {
            // The state and issue keys come from the review as currently stored, not from the old
            // or new state carried by the event.
            final ReviewData review = reviewService.getReview(event.getReviewId());
            final EventInitiator initiator = makeInitiator(event.getActioner());

            final String permId = event.getReviewId().getId();
            // The review's permanent id names the entity and builds its URL; when the generator
            // has no URL the entity gets null.
            final EventEntity entity = new EventEntity(permId, urlGenerator.review(permId).getOrNull());

            final Option<JiraReviewEvent.State> state = makeJiraState(review.getState());
            // Only states with a mapping produce an event.
            if (state.isDefined())
                return option(new JiraReviewEvent(initiator, entity, getIssueKeys(review), state.get()));

            return Option.none();
        }

        private Option<JiraReviewEvent.State> makeJiraState(ReviewData.State state)
        {
            // Dead maps to ABANDONED, each other listed state maps to the constant of the same
            // name, and any other state yields none.
            switch (state)
            {
                case Approval:
                    return option(JiraReviewEvent.State.APPROVAL);
                case Review:
                    return option(JiraReviewEvent.State.REVIEW);
                case Summarize:
                    return option(JiraReviewEvent.State.SUMMARIZE);
                case Closed:
                    return option(JiraReviewEvent.State.CLOSED);
                case Rejected:
                    return option(JiraReviewEvent.State.REJECTED);
                case Dead:
                    return option(JiraReviewEvent.State.ABANDONED);
                default:
                    return Option.none();
            }
        }

        private EventInitiator makeInitiator(UserData user)
        {
            // No actioner gives a null initiator. Profile and avatar URLs become null when the
            // generator returns none, and the email set holds the address of the user that the
            // user manager finds under the same name.
            return user == null ? null : new EventInitiator(
                user.getUserName(),
                user.getDisplayName(),
                urlGenerator.userProfile(user.getUserName()).getOrNull(),
                Collections.singleton(userManager.getUser(user.getUserName()).getEmail()),
                urlGenerator.userAvatar(user.getUserName()).getOrNull());
        }
    }
}
