// Stand-in for the host's dev-status event entity.
package com.atlassian.devstatus;

import java.net.URI;

public class EventEntity {
    private final String id;
    private final String displayId;
    private final URI url;

    public EventEntity(String id, URI url) {
        this(id, null, url);
    }

    private EventEntity(String id, String displayId, URI url) {
        this.id = id;
        this.displayId = displayId;
        this.url = url;
    }

    public static EventEntity newUniqueEntity(String id, String displayId, URI url) {
        return new EventEntity(id, displayId, url);
    }

    public static EventEntity newNonUniqueEntity(String displayId, URI url) {
        return new EventEntity(null, displayId, url);
    }
}
