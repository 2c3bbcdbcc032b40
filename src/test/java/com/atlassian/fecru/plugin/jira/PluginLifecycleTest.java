/*
 * Checks that starting the plug-in registers its three event publishers, plus EventsLimiter as a
 * listener, and that closing the host removes them all. A second test drives one
 * JiraEventPublisher by hand, using fakes that record calls and a BundleContext whose every method
 * returns null. It shows the order of the registration calls and which unregistration is skipped.
 */
package com.atlassian.fecru.plugin.jira;

import com.atlassian.devstatus.vcs.JiraReviewEvent;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.event.remote.RemoteEvent;
import com.atlassian.event.remote.RemoteEventProducer;
import com.atlassian.event.remote.RemoteEventProducerRegistrar;
import com.atlassian.fecru.plugin.jira.status.BranchEventPublisher;
import com.atlassian.fecru.plugin.jira.status.CommitEventPublisher;
import com.atlassian.fecru.plugin.jira.status.EventsLimiter;
import com.atlassian.fecru.plugin.jira.status.JiraEventPublisher;
import com.atlassian.fecru.plugin.jira.status.ReviewEventPublisher;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;

import standin.EventBus;
import standin.Host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PluginLifecycleTest {
    @Test
    void startRegistersPublishersAndStopUnregistersThem() throws Exception {
        // An unlicensed host still registers every publisher, so registration does not depend on
        // the licence.
        TestHost test = new TestHost(Host.UNLICENSED);
        EventBus events = test.host.events();
        // The classes are compared as sets, so neither the order of registration nor duplicates
        // are checked.
        assertEquals(Set.of(CommitEventPublisher.class, BranchEventPublisher.class, ReviewEventPublisher.class, EventsLimiter.class),
                events.listeners().stream().map(Object::getClass).collect(Collectors.toSet()));
        assertEquals(Set.of(CommitEventPublisher.class, BranchEventPublisher.class, ReviewEventPublisher.class),
                events.producers().stream().map(Object::getClass).collect(Collectors.toSet()));

        // Closing the host stops the plug-in, which must empty both registries.
        test.close();
        assertTrue(events.listeners().isEmpty());
        assertTrue(events.producers().isEmpty());
    }

    @Test
    void producerStaysWithRegistrarWhoseServiceIsGone() throws Exception {
        List<String> calls = new ArrayList<>();
        // Both fakes append to one shared list, so the order of calls across the registrar and the
        // event publisher can be asserted as a single sequence.
        RemoteEventProducerRegistrar registrar = new RemoteEventProducerRegistrar() {
            @Override
            public void register(RemoteEventProducer producer) {
                calls.add("register producer");
            }

            @Override
            public void unregister(RemoteEventProducer producer) {
                calls.add("unregister producer");
            }
        };
        EventPublisher publisher = new EventPublisher() {
            @Override
            public void register(Object listener) {
                calls.add("register listener");
            }

            @Override
            public void unregister(Object listener) {
                calls.add("unregister listener");
            }

            @Override
            public void publish(Object event) {
            }
        };
        // A dynamic proxy answers every BundleContext method with null, so any service lookup the
        // publisher makes finds nothing.
        BundleContext noServices = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{BundleContext.class}, (proxy, method, args) -> null);
        // The publisher is built directly with the fakes rather than through the host, so each
        // lifecycle call can be driven and recorded; it handles JiraReviewEvent only.
        JiraEventPublisher producer = new JiraEventPublisher(Collections.<Class<? extends RemoteEvent>>singleton(JiraReviewEvent.class),
                registrar, publisher, noServices) {
        };

        // afterPropertiesSet and then destroy stand for the container starting and stopping the
        // bean.
        producer.afterPropertiesSet();
        producer.destroy();
        // The listener is registered before the producer. On destroy only the listener is
        // unregistered: the producer stays with the registrar because the BundleContext offers no
        // registrar service.
        assertEquals(List.of("register listener", "register producer", "unregister listener"), calls);
    }
}
