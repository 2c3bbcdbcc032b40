// Stand-in for the host's stored data: what the stand-in host reads from its JSON data file.
package standin;

import com.atlassian.crucible.plugins.branchreview.api.TrackedBranch;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.fecru.user.FecruUser;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.ChangeSet;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class HostData {
    String baseUrl = "http://localhost:8060";
    String remoteUser;
    List<String> admins = Collections.emptyList();
    boolean oauthVerified;
    List<FecruUser> users = Collections.emptyList();
    List<Project> projects = Collections.emptyList();
    List<Repo> repositories = Collections.emptyList();
    List<ReviewData> reviews = Collections.emptyList();
    List<TrackedBranch> trackedBranches = Collections.emptyList();
    /** Global plug-in settings by key. */
    Map<String, Object> pluginSettings = Collections.emptyMap();

    static class Project {
        String key;
        List<String> canView = Collections.emptyList();
        List<String> canCreate = Collections.emptyList();
    }

    static class Repo {
        String name;
        String displayName;
        ScmType type = ScmType.GIT;
        boolean running = true;
        String defaultBranch;
        /** Who may access the repository besides the admins. */
        List<String> users = Collections.emptyList();
        /** User names by committer. */
        Map<String, String> committers = Collections.emptyMap();
        List<ChangeSet> changesets = Collections.emptyList();
        List<Branch> branches = Collections.emptyList();
    }
}
