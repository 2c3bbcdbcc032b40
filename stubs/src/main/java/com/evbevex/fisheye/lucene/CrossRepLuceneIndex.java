// Stand-in for the host's cross-repository index.
package com.evbevex.fisheye.lucene;

public class CrossRepLuceneIndex {
    private final LuceneConnection connection;

    public CrossRepLuceneIndex(LuceneConnection connection) {
        this.connection = connection;
    }

    public LuceneConnection getConnection() {
        return connection;
    }
}
