// Stand-in for the host's dev-status event initiator.
package com.atlassian.devstatus;

import java.net.URI;
import java.util.LinkedHashSet;
import java.util.Set;

public class EventInitiator {
    private final String username;
    private final String displayName;
    private final URI profileUrl;
    private final Set<String> emails;
    private final URI avatarUrl;

    public EventInitiator(String username, String displayName, URI profileUrl, Set<String> emails, URI avatarUrl) {
        this.username = username;
        this.displayName = displayName;
        this.profileUrl = profileUrl;
        this.emails = emails == null ? null : new LinkedHashSet<>(emails);
        this.avatarUrl = avatarUrl;
    }
}
