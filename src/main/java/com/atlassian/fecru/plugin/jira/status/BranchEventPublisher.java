/*
 * Turns the branch creations reported by a finished repository scan into Jira branch events and
 * publishes them. emitBranchEvents first checks for a Fisheye license, an existing repository and
 * the limiter's switch for that repository. Inside the repository engine it then keeps only added
 * branches, converts each one through branchChangeToEvent, drops changes that give no event or
 * carry no issue keys, and lets the limiter trim the list. The events are published one by one
 * after the engine callback returns. The limiter is consulted at three points: the repository
 * switch, the per-changeset discard check and the final list.
 */
package com.atlassian.fecru.plugin.jira.status;

import com.atlassian.devstatus.EventEntity;
import com.atlassian.devstatus.vcs.JiraBranchEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.event.remote.RemoteEventProducerRegistrar;
import com.atlassian.fecru.plugin.jira.api.UrlGenerator;
import com.atlassian.fecru.sal.pluginsettings.appconfig.FisheyeAccessor;
import com.atlassian.fisheye.event.RepositoryScanProcessedEvent;
import com.atlassian.fisheye.jira.JiraIssueUtil;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.BranchChange;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.web.util.RepositoryUtil;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.osgi.framework.BundleContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BranchEventPublisher extends JiraEventPublisher {
    private final RepositoryManager repositoryManager;
    private final UrlGenerator urlGenerator;
    private final EventsLimiter limiter;
    private final FisheyeAccessor fisheyeAccessor;
    /**
     * Only ADDED changes pass, so removed or modified branches in a scan produce no branch event.
     */
    private static final Predicate<BranchChange> BRANCH_IS_CREATED = input -> input.getChangeType() == BranchChange.ChangeType.ADDED;

    @Autowired
    public BranchEventPublisher(@ComponentImport EventPublisher eventPublisher,
                                @ComponentImport FisheyeAccessor fisheyeAccessor,
                                @ComponentImport RepositoryManager repositoryManager,
                                @ComponentImport RemoteEventProducerRegistrar producerRegistrar,
                                EventsLimiter limiter,
                                UrlGenerator urlGenerator,
                                BundleContext bundleContext) {
        // Registers JiraBranchEvent as the only event type with the base class, together with the
        // remote producer registrar and the bundle context.
        super(Collections.singleton(JiraBranchEvent.class), producerRegistrar, eventPublisher, bundleContext);
        this.limiter = limiter;
        this.repositoryManager = repositoryManager;
        this.urlGenerator = urlGenerator;
        this.fisheyeAccessor = fisheyeAccessor;
    }

    @EventListener
    public void emitBranchEvents(RepositoryScanProcessedEvent event) {
        log.debug("Received " + event);
        if (!PublisherUtils.isFisheye(fisheyeAccessor)) {
            log.trace("No Fisheye license found, ignoring");
            return;
        }
        final String repository = event.getRepository();
        RepositoryHandle repo = repositoryManager.getRepository(repository);
        if (repo != null) {
            try {
                if (!limiter.isRepositoryEventDisabled(repository, JiraBranchEvent.class)) {
                    // The list is built and limited while the engine is held. If withEngine throws
                    // RepositoryHandle.StateException, the handler below logs it and no events are
                    // sent for this scan.
                    List<JiraBranchEvent> branchEvents = repo.withEngine(engine -> {
                        Stream<JiraBranchEvent> events = event.getBranchChanges().stream()
                                .filter(BRANCH_IS_CREATED)
                                .map(branchChangeToEvent(engine))
                                .filter(Objects::nonNull)
                                .filter(PublisherUtils.HAS_ISSUE_KEYS);

                        // The full filtered list is handed to the limiter along with the
                        // repository and event type, and only what it returns is published.
                        return limiter.limitEvents(events.collect(Collectors.toList()), repository, JiraBranchEvent.class).toList();
                    });

                    log.debug("Sending {} JiraBranchEvents for repository {}", branchEvents.size(), RepositoryUtil.formatRepository(repo.getName(), repo.getDisplayName()));
                    for (JiraBranchEvent branchEvent : branchEvents)
                        eventPublisher.publish(branchEvent);
                } else
                    log.debug("Branch events are disabled for repository {}, ignoring", RepositoryUtil.formatRepository(repo.getName(), repo.getDisplayName()));
            } catch (RepositoryHandle.StateException e) {
                log.warn("Repository {} not running, events not sent", RepositoryUtil.formatRepository(repo.getName(), repo.getDisplayName()));
            }
        } else
            log.error("Repository " + repository + " doesn't exist, events not sent");
    }

    /**
     * The mapper may return null, which the caller's nonNull filter removes. It reads branch and
     * changeset data from the engine's revision cache.
     */
    private Function<BranchChange, JiraBranchEvent> branchChangeToEvent(final RepositoryEngine engine) {
        return new Function<BranchChange, JiraBranchEvent>() {
            @Nullable
            @Override
            public JiraBranchEvent apply(BranchChange input) {
                Branch branch = engine.getRevisionCache().getBranch(input.getBranchName());
                if (branch == null) {
                    log.warn("Discarded {} ({}) because the branch doesn't exist", input.getBranchName(), engine.getName());
                    return null;
                }

                // For a branch with no latest changeset id, null is passed to the limiter, which
                // alone decides whether to discard the event.
                ChangeSet changeset = (branch.getLatestChangeSetId() == null) ? null : engine.getRevisionCache().getChangeSet(branch.getLatestChangeSetId());
                if (limiter.discardOldChangeset(changeset, JiraBranchEvent.class, engine.getName(), input.getBranchName()))
                    return null;

                // The event has no initiator. The entity is the branch name with its URL, which is
                // null when the generator has none. The issue keys are parsed from the branch name
                // itself, so a name holding no key is left to the later HAS_ISSUE_KEYS filter.
                return new JiraBranchEvent(null,
                        new EventEntity(input.getBranchName(), urlGenerator.branch(input.getBranchName(), engine.getName()).getOrNull()),
                        JiraIssueUtil.getJiraKeysFromStringLiberally(input.getBranchName()),
                        null, null,
                        getBranchEventType(input));
            }

            // Maps ADDED to CREATE, REMOVED to DELETE and MODIFIED to MODIFY. Any other change
            // type is logged as an error and treated as MODIFY. Because the stream keeps only
            // ADDED changes, the input here yields CREATE.
            private JiraBranchEvent.Type getBranchEventType(BranchChange input) {
                switch (input.getChangeType()) {
                    case ADDED:
                        return JiraBranchEvent.Type.CREATE;
                    case REMOVED:
                        return JiraBranchEvent.Type.DELETE;
                    case MODIFIED:
                        return JiraBranchEvent.Type.MODIFY;
                    default:
                        log.error("Unknown BranchInfo.changeType: " + input.getChangeType());
                        return JiraBranchEvent.Type.MODIFY;
                }
            }
        };
    }
}
