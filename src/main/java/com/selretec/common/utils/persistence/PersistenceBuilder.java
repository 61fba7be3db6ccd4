/*
 * Creates PersistenceSources for job documents rooted at JobInfoRoot, each tied to a file in the
 * injected state directory.
 */
package com.selretec.common.utils.persistence;

import com.selretec.annotations.State;

import java.io.File;

import javax.inject.Inject;

/**
 * Builds the sources of the job files, which sit in the state directory.
 */
public class PersistenceBuilder {
    private final File stateDirectory;
    /**
     * One provider is shared by every source, so all job files use one JAXB context.
     */
    private final FileBasedPersistenceProvider provider = new FileBasedPersistenceProvider(JobInfoRoot.class);

    @Inject
    public PersistenceBuilder(@State File stateDirectory) {
        this.stateDirectory = stateDirectory;
    }

    /**
     * A bare file name such as "Job42.xml" is taken inside the state directory.
     */
    public PersistenceSource<JobInfoRoot> buildSource(String fileName) {
        return new PersistenceSource<JobInfoRoot>(provider, new File(stateDirectory, fileName));
    }
}
