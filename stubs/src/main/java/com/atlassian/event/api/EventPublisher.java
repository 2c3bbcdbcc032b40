// Stand-in for the host's event publisher: hands each published event to the registered listeners.
package com.atlassian.event.api;

/**
 * Only register, unregister and publish are declared here, while the public Atlassian
 * EventPublisher also declares unregisterAll.
 */
public interface EventPublisher {
    void register(Object listener);

    void unregister(Object listener);

    void publish(Object event);
}
