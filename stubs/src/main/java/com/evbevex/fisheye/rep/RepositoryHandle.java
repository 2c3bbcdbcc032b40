// Stand-in for the host's handle of one repository; its engine is only available while the repository runs.
package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.ScmType;
import com.google.common.base.Function;

public class RepositoryHandle {
    private final String name;
    private final String displayName;
    private final boolean running;
    private final Cfg cfg;
    private final RepositoryEngine engine;

    public RepositoryHandle(String name, String displayName, boolean running, ScmType type, RepositoryEngine engine) {
        this.name = name;
        this.displayName = displayName;
        this.running = running;
        this.cfg = new Cfg(type);
        this.engine = engine;
    }

    public <T> T withEngine(Function<RepositoryEngine, T> action) throws StateException {
        return action.apply(acquireEngine());
    }

    public RepositoryEngine acquireEngine() throws StateException {
        if (!running)
            throw new StateException("Repository " + name + " is not running");
        return engine;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Cfg getCfg() {
        return cfg;
    }

    public boolean isRunning() {
        return running;
    }

    public static class Cfg {
        private final ScmType repositoryType;

        Cfg(ScmType repositoryType) {
            this.repositoryType = repositoryType;
        }

        public ScmType getRepositoryType() {
            return repositoryType;
        }
    }

    public static class StateException extends Exception {
        public StateException(String message) {
            super(message);
        }
    }
}
