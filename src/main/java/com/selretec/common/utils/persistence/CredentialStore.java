/*
 * Stores job connection parameters as one XML document through a PersistenceSource and looks them
 * up by job id and server type. Every public method holds one class-wide lock while it loads the
 * whole document, changes the list in memory and, if anything changed, writes it all back. The
 * removal helper does the matching both when an entry is replaced and when entries are removed.
 */
package com.selretec.common.utils.persistence;

import com.selretec.annotations.State;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.datacontract.schemas._2004._07.doubletake.ServiceConnectionParameters;

/**
 * The connection parameters of each job, one entry per job id, server type ("source",
 * "appliance", ...) and address, kept in one file in the state directory. Every call reads the
 * file and every change writes it, so all instances see the same entries.
 */
public class CredentialStore {
    public static final String FILE_NAME = "credentials.xml";
    /**
     * Static, so every instance in the process shares one lock, as they share the file.
     */
    private static final Object LOCK = new Object();

    private final PersistenceSource<Credentials> source;

    @Inject
    public CredentialStore(@State File stateDirectory) {
        this.source = new PersistenceSource<Credentials>(new FileBasedPersistenceProvider(Credentials.class),
                new File(stateDirectory, FILE_NAME));
    }

    /**
     * Adds the entry; an entry of the same id, type and address is replaced.
     */
    public void addCredential(String id, ServiceConnectionParameters parameters, String type) {
        // Load, change and persist must stay under the lock together, or two callers could each
        // load the old list and the later write would drop the other's entry.
        synchronized (LOCK) {
            Credentials credentials = source.load();
            // With the type and the new address given, only that exact entry goes; a null type or
            // address here would widen the removal.
            removeMatching(credentials, id, type, parameters.getAddress());
            Credential credential = new Credential();
            credential.id = id;
            credential.type = type;
            credential.parameters = parameters;
            credentials.credential.add(credential);
            source.persist(credentials);
        }
    }

    /**
     * The first entry of the id and type, or null.
     */
    public ServiceConnectionParameters find(String id, String type) {
        synchronized (LOCK) {
            for (Credential credential : source.load().credential) {
                // New and replaced entries go to the end of the list, so when one id and type has
                // entries for several addresses, the oldest one is returned.
                if (credential.id.equals(id) && credential.type.equals(type)) {
                    return credential.parameters;
                }
            }
            return null;
        }
    }

    public void remove(String id, String address, String type) {
        synchronized (LOCK) {
            Credentials credentials = source.load();
            // The file is written only if an entry was removed, so removing an unknown id leaves
            // it untouched.
            if (removeMatching(credentials, id, type, address)) {
                source.persist(credentials);
            }
        }
    }

    public void removeCredentialsById(String id) {
        // Null address and type match every entry of the id.
        remove(id, null, null);
    }

    /**
     * A null type or address matches any.
     */
    private static boolean removeMatching(Credentials credentials, String id, String type, String address) {
        boolean removed = false;
        for (Iterator<Credential> it = credentials.credential.iterator(); it.hasNext();) {
            Credential credential = it.next();
            // The argument is compared with the stored value, so a null argument matches anything,
            // while a stored null type never matches a non-null one. Example: remove("j1", null,
            // "source") drops every source entry of j1, whatever its address.
            if (credential.id.equals(id) && (type == null || type.equals(credential.type))
                    && (address == null || address.equals(credential.parameters.getAddress()))) {
                // Removing through the iterator lets the list change during the scan without a
                // ConcurrentModificationException.
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    /**
     * With field access, JAXB reads and writes the package-private fields directly, and each entry
     * is a Credential element under the Credentials root.
     */
    @XmlRootElement(name = "Credentials")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Credentials {
        @XmlElement(name = "Credential")
        List<Credential> credential = new ArrayList<Credential>();
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Credential {
        String id;
        String type;
        ServiceConnectionParameters parameters;
    }
}
