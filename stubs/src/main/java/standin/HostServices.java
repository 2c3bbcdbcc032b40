// Stand-in for the host's services that the plug-in imports, answering from the data file and the signed-in user.
package standin;

import com.atlassian.crucible.activity.lucene.DefaultReviewItemIndexer;
import com.atlassian.crucible.activity.lucene.ReviewItemIndexer;
import com.atlassian.crucible.plugins.branchreview.api.TrackedBranch;
import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.services.ImpersonationService;
import com.atlassian.crucible.spi.services.ReviewService;
import com.atlassian.crucible.plugins.branchreview.trackedbranch.api.TrackedBranchesSearchCriteria;
import com.atlassian.fecru.search.common.lucene.LuceneUtils;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fecru.user.FecruUser;
import com.atlassian.fisheye.StoppableVisitor;
import com.atlassian.fisheye.jira.JiraIssueUtil;
import com.atlassian.fisheye.spi.services.RepositoryService;
import com.atlassian.fisheye.user.permissions.CurrentUserPermissionManager;
import com.atlassian.integration.jira.JiraKeyScanner;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.auth.OAuthRequestVerifier;
import com.atlassian.sal.api.auth.OAuthRequestVerifierFactory;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.managers.SecureProjectManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.UserManager;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.lucene.search.Query;
import org.apache.lucene.store.Directory;

public class HostServices implements RepositoryManager, RepositoryService, CommitterUserMappingManager, UserManager,
        com.atlassian.sal.api.user.UserManager, EffectiveUserProvider, SecureProjectManager, OAuthRequestVerifierFactory,
        ImpersonationService, ReviewService, ReviewItemIndexer, JiraKeyScanner, ApplicationProperties, PluginSettingsFactory,
        CurrentUserPermissionManager {
    private final HostData data;
    private final Map<String, HostData.Repo> repos = new LinkedHashMap<>();
    private final Map<String, RepositoryHandle> handles = new LinkedHashMap<>();
    private final LuceneConnection reviewIndex;
    /** The signed-in user, or null. */
    String user;
    boolean oauth;

    HostServices(HostData data, Supplier<Directory> reviewIndex) {
        this.data = data;
        this.reviewIndex = new LuceneConnection(reviewIndex);
        this.user = data.remoteUser;
        this.oauth = data.oauthVerified;
        for (HostData.Repo repo : data.repositories) {
            Map<String, ChangeSet> changesets = new LinkedHashMap<>();
            repo.changesets.forEach(cs -> changesets.put(cs.getId(), cs.inRepository(repo.name, repo.type)));
            Map<String, Branch> branches = new LinkedHashMap<>();
            repo.branches.forEach(b -> branches.put(b.getName(), b));
            RevisionCache cache = new RevisionCache(repo.name, repo.type, repo.defaultBranch, changesets, branches);
            repos.put(repo.name, repo);
            handles.put(repo.name, new RepositoryHandle(repo.name, repo.displayName == null ? repo.name : repo.displayName,
                    repo.running, repo.type, new RepositoryEngine(cache)));
        }
    }

    private boolean canAccess(String username, String repository) {
        HostData.Repo repo = repos.get(repository);
        return repo != null && (isAdmin(username) || repo.users.contains(username));
    }

    // Repositories

    @Override
    public RepositoryHandle getRepository(String name) {
        return handles.get(name);
    }

    @Override
    public void visitAccessibleRepositories(StoppableVisitor<RepositoryHandle> visitor) {
        for (RepositoryHandle handle : handles.values())
            if (canAccess(user, handle.getName()) && !visitor.visit(handle))
                return;
    }

    @Override
    public Map<String, RepositoryHandle> getHandleMap() {
        return Collections.unmodifiableMap(handles);
    }

    @Override
    public boolean isRepositoryAccessible(String repositoryName) {
        RepositoryHandle handle = handles.get(repositoryName);
        return handle != null && handle.isRunning() && canAccess(user, repositoryName);
    }

    @Override
    public FecruUser getUserForCommitter(String repositoryName, String committer) {
        HostData.Repo repo = repos.get(repositoryName);
        return repo == null ? null : getUser(repo.committers.get(committer));
    }

    // Users and permissions

    @Override
    public FecruUser getUser(String username) {
        return data.users.stream().filter(u -> u.getUsername().equals(username)).findFirst().orElse(null);
    }

    @Override
    public boolean hasPermissionToAccess(Principal principal, RepositoryHandle repository) {
        return canAccess(principal.getName(), repository.getName());
    }

    @Override
    public String getRemoteUserKey() {
        return user;
    }

    @Override
    public boolean isAdmin(String userKey) {
        return userKey != null && data.admins.contains(userKey);
    }

    @Override
    public boolean isAdmin() {
        return isAdmin(user);
    }

    @Override
    public Principal getEffectivePrincipal() {
        return new Principal(user);
    }

    @Override
    public boolean isAtLeastOneProjectCanDoActionIn(Principal principal, UserActionManager.Action action) {
        // The action is ignored here: any project whose canCreate list holds the principal counts,
        // whatever action is asked for. The host checks the given action.
        return data.projects.stream().anyMatch(p -> p.canCreate.contains(principal.getName()));
    }

    @Override
    public OAuthRequestVerifier getInstance(Object request) {
        // The request is ignored: every request counts as verified or not according to the one
        // global flag that the oauth command sets.
        return () -> oauth;
    }

    @Override
    public <T> T doPrivilegedAction(String username, Supplier<T> action) {
        // The username is ignored and the action runs as whoever is signed in, whereas the host's
        // impersonation service runs it as the named user.
        return action.get();
    }

    // Reviews

    @Override
    public ReviewData getReview(PermId reviewId) {
        return data.reviews.stream().filter(r -> r.getPermaIdHistory().contains(reviewId.getId())).findFirst().orElse(null);
    }

    @Override
    public <T> T withIndexSearcher(LuceneConnection.IndexSearcherAction<T> action) {
        return reviewIndex.withIndexSearcher(action);
    }

    @Override
    public Query queryForSecurityConstraint() {
        return LuceneUtils.anyOf(DefaultReviewItemIndexer.PROJECT,
                data.projects.stream().filter(p -> p.canView.contains(user)).map(p -> p.key).collect(Collectors.toList()));
    }

    /** The branch review plug-in's search: tracked branches of the named branches whose review is in one of the states. */
    List<TrackedBranch> trackedBranches(TrackedBranchesSearchCriteria criteria) {
        return data.trackedBranches.stream()
                .filter(t -> criteria.getTrackedBranchNames().getOrDefault(t.getRepositoryName(), Collections.emptyList()).contains(t.getReviewedBranch()))
                .filter(t -> {
                    ReviewData review = getReview(new PermId(t.getReviewPermaId()));
                    return review != null && (criteria.getReviewStates() == null || criteria.getReviewStates().contains(review.getState()));
                })
                .limit(criteria.getLimit())
                .collect(Collectors.toList());
    }

    /** The branch review plug-in's create-review link. */
    URI createReviewForBranchUrl(UrlMode urlMode, String repositoryName, String branchName) {
        return URI.create(getBaseUrl(urlMode) + "/branch-review/create?repository=" + URLEncoder.encode(repositoryName, StandardCharsets.UTF_8)
                + "&branch=" + URLEncoder.encode(branchName, StandardCharsets.UTF_8));
    }

    // Settings

    @Override
    public Iterable<String> findAll(String text) {
        return JiraIssueUtil.getJiraKeysFromString(text);
    }

    @Override
    public String getBaseUrl(UrlMode urlMode) {
        // The URL mode is ignored and the full base URL from the data file always comes back. In
        // the host, the relative modes give only the context path.
        return data.baseUrl;
    }

    @Override
    public PluginSettings createGlobalSettings() {
        return data.pluginSettings::get;
    }
}
