/*
 * Base for components that publish Jira development-status events. It keeps an immutable list of
 * the event classes a subclass produces, registers the instance with the event publisher and the
 * remote event producer registrar after construction, and unregisters on shutdown. The lifecycle
 * methods and produces are final, so subclasses supply only the event types and their listener
 * methods.
 */
package com.atlassian.fecru.plugin.jira.status;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.event.remote.RemoteEvent;
import com.atlassian.event.remote.RemoteEventProducer;
import com.atlassian.event.remote.RemoteEventProducerRegistrar;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public abstract class JiraEventPublisher implements RemoteEventProducer, InitializingBean, DisposableBean
{
    protected final List<Class<? extends RemoteEvent>> producedEvents;

    protected final EventPublisher eventPublisher;
    protected final RemoteEventProducerRegistrar producerRegistrar;
    protected final Logger log = LoggerFactory.getLogger(this.getClass());
    private final BundleContext bundleContext;

    public JiraEventPublisher(Iterable<Class<? extends RemoteEvent>> producedEvents,
                              RemoteEventProducerRegistrar producerRegistrar,
                              EventPublisher eventPublisher,
                              BundleContext bundleContext)
    {
        this.producerRegistrar = producerRegistrar;
        this.eventPublisher = eventPublisher;
        this.bundleContext = bundleContext;
        // Copied into an immutable list, so later changes to the caller's iterable do not alter
        // what produces returns.
        this.producedEvents = ImmutableList.copyOf(producedEvents);
    }

    @PostConstruct
    @Override
    final public void afterPropertiesSet() throws Exception
    {
        // Registering with the event publisher lets subclass listener methods receive events; the
        // registrar learns which remote events this producer emits.
        eventPublisher.register(this);
        producerRegistrar.register(this);
    }

    @PreDestroy
    @Override
    final public void destroy() throws Exception
    {
        // unregister only while the registrar service is still available
        if (bundleContext.getServiceReference(RemoteEventProducerRegistrar.class.getName()) != null)
        {
            producerRegistrar.unregister(this);
        }
        // Unregistration from the event publisher runs whether or not the registrar was still
        // present.
        eventPublisher.unregister(this);
    }

    @Override
    final public Iterable<Class<? extends RemoteEvent>> produces()
    {
        return producedEvents;
    }
}
