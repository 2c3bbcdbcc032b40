// Stand-in for the host's event publisher and remote event producer registrar.
package standin;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.event.remote.RemoteEventProducer;
import com.atlassian.event.remote.RemoteEventProducerRegistrar;
import com.google.common.collect.Iterables;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Calls each registered listener's @EventListener methods whose one parameter accepts the event,
 * and prints every event that a registered producer produces as the line the issue tracker would
 * receive: "sent SimpleName {json}".
 */
public class EventBus implements EventPublisher, RemoteEventProducerRegistrar {
    private final Set<Object> listeners = new LinkedHashSet<>();
    private final Set<RemoteEventProducer> producers = new LinkedHashSet<>();
    private final PrintStream out;

    EventBus(PrintStream out) {
        this.out = out;
    }

    public Set<Object> listeners() {
        return Collections.unmodifiableSet(listeners);
    }

    public Set<RemoteEventProducer> producers() {
        return Collections.unmodifiableSet(producers);
    }

    @Override
    public void register(Object listener) {
        listeners.add(listener);
    }

    @Override
    public void unregister(Object listener) {
        listeners.remove(listener);
    }

    @Override
    public void register(RemoteEventProducer producer) {
        producers.add(producer);
    }

    @Override
    public void unregister(RemoteEventProducer producer) {
        producers.remove(producer);
    }

    @Override
    public void publish(Object event) {
        if (producers.stream().anyMatch(p -> Iterables.any(p.produces(), produced -> produced.isInstance(event))))
            out.println("sent " + event.getClass().getSimpleName() + " " + Host.toJson(event));
        for (Object listener : new ArrayList<>(listeners)) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (InvocationTargetException e) {
                        // A listener that throws stops the publish here and the failure reaches
                        // the caller, and the listeners after it are not called; the host's
                        // publisher logs such an exception and goes on.
                        throw new IllegalStateException(method + " failed", e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }
}
