/*
 * Turns the changesets reported by a finished repository scan into Jira commit events and
 * publishes them. emitCommitEvents checks for a Fisheye license, an existing repository and the
 * limiter's switch for that repository. Inside the repository engine it then maps each changeset
 * id through changesetIdToCommitEvent, drops the nulls, and lets the limiter trim the list before
 * each event is published. A changeset yields an event only when the limiter keeps it and its
 * comment or fixes reference issue keys. The event's initiator comes from authorToInitiator, which
 * prefers a user mapped to the committer and otherwise builds one from the raw author string.
 */
package com.atlassian.fecru.plugin.jira.status;

import com.atlassian.devstatus.EventEntity;
import com.atlassian.devstatus.EventInitiator;
import com.atlassian.devstatus.vcs.JiraCommitEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.event.remote.RemoteEventProducerRegistrar;
import com.atlassian.fecru.plugin.jira.api.UrlGenerator;
import com.atlassian.fecru.sal.pluginsettings.appconfig.FisheyeAccessor;
import com.atlassian.fecru.user.FecruUser;
import com.atlassian.fisheye.event.RepositoryScanProcessedEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.util.EmailUtil;
import com.evbevex.fisheye.web.util.RepositoryUtil;
import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.osgi.framework.BundleContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CommitEventPublisher extends JiraEventPublisher {
    private final RepositoryManager repositoryManager;
    private final UrlGenerator urlGenerator;
    /**
     * Resolves a committer name, within one repository, to an application user. It is consulted
     * once for each changeset that has issue keys.
     */
    private final CommitterUserMappingManager committerUserMappingManager;
    private final FisheyeAccessor fisheyeAccessor;
    private final EventsLimiter limiter;

    @Autowired
    public CommitEventPublisher(@ComponentImport EventPublisher eventPublisher,
                                @ComponentImport RepositoryManager repositoryManager,
                                @ComponentImport CommitterUserMappingManager committerUserMappingManager,
                                @ComponentImport FisheyeAccessor fisheyeAccessor,
                                @ComponentImport RemoteEventProducerRegistrar producerRegistrar,
                                EventsLimiter limiter,
                                UrlGenerator urlGenerator,
                                BundleContext bundleContext) {
        // Registers JiraCommitEvent as the only event type with the base class, together with the
        // remote producer registrar and the bundle context.
        super(Collections.singleton(JiraCommitEvent.class), producerRegistrar, eventPublisher, bundleContext);
        this.limiter = limiter;
        this.urlGenerator = urlGenerator;
        this.repositoryManager = repositoryManager;
        this.committerUserMappingManager = committerUserMappingManager;
        this.fisheyeAccessor = fisheyeAccessor;
    }

    @EventListener
    public void emitCommitEvents(RepositoryScanProcessedEvent event) {
        log.debug("Received " + event);
        if (!PublisherUtils.isFisheye(fisheyeAccessor)) {
            log.debug("No Fisheye license found, ignoring");
            return;
        }
        final String repository = event.getRepository();
        RepositoryHandle repo = repositoryManager.getRepository(repository);
        if (repo != null) {
            try {
                if (!limiter.isRepositoryEventDisabled(repository, JiraCommitEvent.class)) {
                    // Conversion and limiting run inside the engine callback, and publishing
                    // happens after it returns. If withEngine throws StateException, nothing is
                    // published for this scan.
                    List<JiraCommitEvent> commitEvents = repo.withEngine(new Function<RepositoryEngine, List<JiraCommitEvent>>() {

                        @Override
                        public List<JiraCommitEvent> apply(RepositoryEngine engine) {
                            // Nulls from discarded changesets and from changesets without issue
                            // keys are removed before the limiter sees the list, so the limiter
                            // only receives real events.
                            FluentIterable<JiraCommitEvent> filteredEvents = FluentIterable.from(event.getChangesetIds())
                                    .transform(changesetIdToCommitEvent(engine))
                                    .filter(Predicates.notNull());

                            return limiter.limitEvents(filteredEvents.toList(), repository, JiraCommitEvent.class).toList();
                        }
                    });

                    log.debug("Sending {} JiraCommitEvents for repository {}", commitEvents.size(), RepositoryUtil.formatRepository(repo.getName(), repo.getDisplayName()));
                    for (JiraCommitEvent commitEvent : commitEvents)
                        eventPublisher.publish(commitEvent);
                } else
                    log.debug("Commit events are disabled for repository {}, ignoring", RepositoryUtil.formatRepository(repo.getName(), repo.getDisplayName()));
            } catch (RepositoryHandle.StateException e) {
                log.warn("Repository {} not running, events not sent", RepositoryUtil.formatRepository(repo.getName(), repo.getDisplayName()));
            }
        } else
            log.error("Repository {} doesn't exist, events not sent", repository);
    }

    private Function<String, JiraCommitEvent> changesetIdToCommitEvent(final RepositoryEngine engine) {
        return new Function<String, JiraCommitEvent>() {
            @Nullable
            @Override
            public JiraCommitEvent apply(String changesetId) {
                ChangeSet changeset = engine.getRevisionCache().getChangeSet(changesetId);

                // When the limiter discards the changeset, the mapper returns null before any
                // issue-key or user lookup.
                if (limiter.discardOldChangeset(changeset, JiraCommitEvent.class, engine.getName(), changesetId))
                    return null;

                // Keys are gathered from both the commit message and the changeset's fixes; an
                // empty result means no event.
                Collection<String> issueKeys = PublisherUtils.getIssueKeys(changeset.getComment(), changeset.getFixes());
                if (!issueKeys.isEmpty()) {
                    EventInitiator initiator = authorToInitiator(engine).apply(changeset.getAuthor());
                    EventEntity entity = createEntity(changeset);

                    // The last flag is true when the changeset has more than one parent: two
                    // parents give true, one parent gives false. The event time is the changeset's
                    // own date value.
                    return new JiraCommitEvent(initiator, entity, issueKeys, JiraCommitEvent.Type.CREATE, changeset.getDateValue(), changeset.getParents().size() > 1);
                }

                return null;
            }

            // The URL is always built from the full changeset id. Only the kind of entity and the
            // ids it stores depend on the SCM type.
            private EventEntity createEntity(ChangeSet cs) {
                ScmType scmType = engine.getRevisionCache().getRepositoryType();
                String csId = cs.getId();
                String displayId = cs.getDisplayId();

                // For GIT and HG, both the full id and the display id go into a unique entity.
                // CVS, SVN, P4 and CLEARCASE carry only the display id.
                if (isScmWithUniqueCommitIds(scmType))
                    return EventEntity.newUniqueEntity(csId, displayId, urlGenerator.commit(csId, engine.getName()).getOrNull());
                else
                    return EventEntity.newNonUniqueEntity(displayId, urlGenerator.commit(csId, engine.getName()).getOrNull());
            }

            // Any SCM type not listed here throws IllegalArgumentException out of the mapping
            // instead of producing an entity.
            private boolean isScmWithUniqueCommitIds(ScmType scmType) {
                switch (scmType) {
                    case CVS:
                    case SVN:
                    case P4:
                    case CLEARCASE:
                        return false;
                    case GIT:
                    case HG:
                        return true;
                    default:
                        throw new IllegalArgumentException("Unknown SCM type " + scmType);
                }
            }
        };
    }

    /**
     * Builds an initiator from the raw author string. A new function is created for each changeset
     * with issue keys, and each call looks up the committer mapping afresh.
     */
    private Function<String, EventInitiator> authorToInitiator(final RepositoryEngine engine) {
        return new Function<String, EventInitiator>() {
            @Override
            public EventInitiator apply(String authorName) {
                String repositoryName = engine.getName();
                FecruUser mappedUser = committerUserMappingManager.getUserForCommitter(repositoryName, authorName);

                // A mapped user supplies the username, display name, profile URL, avatar URL and a
                // single email. Each URL becomes null when the generator returns none.
                if (mappedUser != null) {
                    // committer mapped to a user

                    return new EventInitiator(mappedUser.getUsername(),
                            mappedUser.getDisplayName(),
                            urlGenerator.userProfile(mappedUser.getUsername()).getOrNull(),
                            Collections.singleton(mappedUser.getEmail()),
                            urlGenerator.userAvatar(mappedUser).getOrNull());
                } else {
                    // author in the form Name <email>

                    String authorEmail = EmailUtil.extractEmail(authorName);
                    // When an email can be extracted, the name is what is left after removing the
                    // email's wrapped form from the author string and trimming. Otherwise the
                    // whole author string becomes the name and no email is set. Either way, the
                    // committer URL uses the full author string.
                    if (authorEmail != null) {
                        String username = StringUtils.remove(authorName, EmailUtil.wrapEmail(authorEmail)).trim();
                        return createInitiatorFromCommitter(authorName, repositoryName, authorEmail, username);
                    }
                    // author with name only
                    return createInitiatorFromCommitter(authorName, repositoryName, null, authorName);
                }
            }

            // Username and display name are the same string and there is no avatar. The email set
            // is null, not empty, when no email was found.
            protected EventInitiator createInitiatorFromCommitter(String authorName, String repositoryName, String authorEmail, String username) {
                return new EventInitiator(
                        username,
                        username,
                        urlGenerator.committer(repositoryName, authorName).getOrNull(),
                        authorEmail == null ? null : Collections.singleton(authorEmail),
                        null);
            }
        };
    }
}
