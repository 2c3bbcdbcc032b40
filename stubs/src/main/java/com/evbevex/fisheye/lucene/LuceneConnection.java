// Stand-in for the host's connection to a Lucene index: runs an action with a searcher over it.
package com.evbevex.fisheye.lucene;

import com.evbevex.fisheye.rep.DbException;

import java.io.IOException;
import java.util.function.Supplier;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.Directory;

public class LuceneConnection {
    private final Supplier<Directory> directory;

    /** The directory is asked for on every action, so the host may replace the index. */
    public LuceneConnection(Supplier<Directory> directory) {
        this.directory = directory;
    }

    public <T> T withIndexSearcher(CrossRepLuceneIndexes index, IndexSearcherAction<T> action) {
        return withIndexSearcher(action);
    }

    public <T> T withIndexSearcher(IndexSearcherAction<T> action) {
        try (IndexReader reader = IndexReader.open(directory.get());
             IndexSearcher searcher = new IndexSearcher(reader)) {
            return action.perform(searcher);
        } catch (IOException | DbException e) {
            throw new RuntimeException(e);
        }
    }

    public interface IndexSearcherAction<T> {
        T perform(IndexSearcher searcher) throws IOException, DbException;
    }
}
