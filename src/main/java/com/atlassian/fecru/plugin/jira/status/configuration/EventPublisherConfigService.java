/*
 * Answers, per repository, whether an event type is switched off. It reads one global plug-in
 * setting whose key is the package name, then ".disabledEvents.", then the repository name.
 * Nothing here writes the setting, and it is read fresh on every call, so a change takes effect at
 * the next check.
 */
package com.atlassian.fecru.plugin.jira.status.configuration;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Reads which events are switched off for a repository from the host's global plug-in settings.
 * Each repository has one key, holding the list of disabled event class names.
 */
@Component
public class EventPublisherConfigService {
    /**
     * The prefix is derived from the package, so moving the class to another package changes every
     * key and settings stored under the old keys are no longer found.
     */
    public static final String DISABLED_EVENTS_KEY_PREFIX = EventPublisherConfigService.class.getPackage().getName() + ".disabledEvents.";

    private final PluginSettingsFactory pluginSettingsFactory;

    @Autowired
    public EventPublisherConfigService(@ComponentImport PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    /**
     * True when the repository's settings list the fully qualified event class name.
     */
    public boolean isEventDisabled(String eventClassName, String repositoryName) {
        // Concatenating a null repository name still builds a key, one that ends in "null".
        final Object disabled = pluginSettingsFactory.createGlobalSettings().get(DISABLED_EVENTS_KEY_PREFIX + repositoryName);
        // A stored value that is not a Collection, or no value at all, means nothing is disabled.
        // Matching is exact, so a simple class name does not match a stored fully qualified one.
        return disabled instanceof Collection && ((Collection<?>) disabled).contains(eventClassName);
    }
}
