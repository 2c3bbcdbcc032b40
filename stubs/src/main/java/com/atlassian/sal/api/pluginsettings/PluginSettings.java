// Stand-in for the host's plug-in settings store.
package com.atlassian.sal.api.pluginsettings;

/**
 * Read-only here; SAL's PluginSettings also has put and remove.
 */
public interface PluginSettings {
    Object get(String key);
}
