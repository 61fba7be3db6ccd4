/*
 * Does the shared work of this package's typed cloner classes, which each pass their own class. A
 * copy has the object marshalled into a JAXBSource and read straight back by an unmarshaller, so
 * the result is built anew from the data.
 */
package com.selretec.common.utils.jaxb;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.util.JAXBSource;
import javax.xml.namespace.QName;

/**
 * Deep copy by a JAXB marshal and unmarshal round trip; the QName only names the element for
 * that round trip. One context is kept per type.
 */
class JaxbCloner {
    /**
     * The map is shared by every thread that clones; ConcurrentHashMap lets it fill lazily without
     * locking.
     */
    private static final ConcurrentMap<Class<?>, JAXBContext> CONTEXTS = new ConcurrentHashMap<Class<?>, JAXBContext>();

    private JaxbCloner() {
    }

    static <T> T makeClone(Class<T> type, T original) throws JAXBException {
        JAXBContext jaxbContext = CONTEXTS.get(type);
        // Two threads can both build a context here; putIfAbsent stores only the first, and each
        // thread goes on with the context it built.
        if (jaxbContext == null) {
            jaxbContext = JAXBContext.newInstance(type);
            CONTEXTS.putIfAbsent(type, jaxbContext);
        }
        // A new unmarshaller is created for each call, while the cached context is reused.
        return jaxbContext.createUnmarshaller()
                .unmarshal(
                        new JAXBSource(jaxbContext,
                                new JAXBElement<T>(new QName("http://comp.namespace/version", type.getSimpleName()),
                                        type, original)),
                        type)
                .getValue();
    }
}
