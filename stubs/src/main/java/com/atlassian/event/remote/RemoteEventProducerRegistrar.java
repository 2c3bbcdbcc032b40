// Stand-in for the host's registrar of remote event producers.
package com.atlassian.event.remote;

public interface RemoteEventProducerRegistrar {
    void register(RemoteEventProducer producer);

    void unregister(RemoteEventProducer producer);
}
