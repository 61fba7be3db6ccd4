/*
 * Converts between XML files and objects with JAXB: load unmarshals a file or builds an empty root
 * when the file is missing, and persist marshals into a temporary file that then replaces the
 * target. One context is built from all the given classes on first use, and both directions share
 * it.
 */
package com.selretec.common.utils.persistence;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * Reads and writes one JAXB document per file. The first of the classes is the document root: a
 * file that does not exist yet loads as a new, empty root.
 */
public class FileBasedPersistenceProvider {
    private final Class<?>[] classes;
    /**
     * Built once in getContext under the instance lock and then reused.
     */
    private JAXBContext context;

    public FileBasedPersistenceProvider(Class<?>... classes) {
        this.classes = classes;
    }

    public Object load(String absolutePath) {
        File file = new File(absolutePath);
        try {
            if (!file.exists()) {
                // Needs a no-argument constructor on the root class; any failure here or in
                // unmarshalling is rethrown as a RuntimeException that names the path.
                return classes[0].getDeclaredConstructor().newInstance();
            }
            return getContext().createUnmarshaller().unmarshal(file);
        } catch (Exception e) {
            throw new RuntimeException("Cannot load " + absolutePath, e);
        }
    }

    /**
     * Writes a temporary file beside the target and renames it over the target, so a reader
     * never sees a half-written document.
     */
    public void persist(String absolutePath, Object root) {
        File file = new File(absolutePath).getAbsoluteFile();
        Path temporary = null;
        try {
            file.getParentFile().mkdirs();
            // The temporary file is created in the target's own directory, so the rename stays on
            // one file system, as an atomic move requires.
            temporary = Files.createTempFile(file.getParentFile().toPath(), file.getName(), ".tmp");
            Marshaller marshaller = getContext().createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.marshal(root, temporary.toFile());
            // ATOMIC_MOVE makes the move fail rather than copy when an atomic rename is not
            // possible; the catch then deletes the temporary file.
            Files.move(temporary, file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            if (temporary != null) {
                temporary.toFile().delete();
            }
            throw new RuntimeException("Cannot persist " + absolutePath, e);
        }
    }

    private synchronized JAXBContext getContext() throws JAXBException {
        if (context == null) {
            context = JAXBContext.newInstance(classes);
        }
        return context;
    }
}
