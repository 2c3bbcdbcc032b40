// Stand-in for the host's remote event producer: declares the event classes sent to remote applications.
package com.atlassian.event.remote;

public interface RemoteEventProducer {
    Iterable<Class<? extends RemoteEvent>> produces();
}
