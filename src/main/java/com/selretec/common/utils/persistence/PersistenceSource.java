/*
 * Ties a file to a provider, passing loads and writes through with the file's absolute path;
 * deletion acts on the file directly.
 */
package com.selretec.common.utils.persistence;

import java.io.File;

/**
 * One document file: load, store or delete it.
 */
public class PersistenceSource<T> {
    private final FileBasedPersistenceProvider provider;
    private final File file;

    /**
     * Package-private, so only code in this package creates sources.
     */
    PersistenceSource(FileBasedPersistenceProvider provider, File file) {
        this.provider = provider;
        this.file = file;
    }

    /**
     * The cast is unchecked, so a file whose root is of another type surfaces as a
     * ClassCastException only where the caller uses the result.
     */
    @SuppressWarnings("unchecked")
    public T load() {
        return (T) provider.load(file.getAbsolutePath());
    }

    public void persist(T root) {
        provider.persist(file.getAbsolutePath(), root);
    }

    /**
     * Deletes the file; a file that is already gone is fine.
     */
    public void unpersist() {
        if (file.exists() && !file.delete()) {
            throw new RuntimeException("Cannot delete " + file.getAbsolutePath());
        }
    }
}
