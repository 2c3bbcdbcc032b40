// Stand-in for the host's global application configuration, set by the host before plug-ins start.
package com.evbevex.fisheye;

import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;

public class AppConfig {
    private static AppConfig config;
    private final CrossRepLuceneIndex crossRepLuceneIndex;

    public AppConfig(CrossRepLuceneIndex crossRepLuceneIndex) {
        this.crossRepLuceneIndex = crossRepLuceneIndex;
    }

    public static AppConfig getsConfig() {
        return config;
    }

    public static void setConfig(AppConfig appConfig) {
        config = appConfig;
    }

    public CrossRepLuceneIndex getCrossRepLuceneIndex() {
        return crossRepLuceneIndex;
    }
}
