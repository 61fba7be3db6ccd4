/*
 * Deep-copies an ArrayOfUVRAVolumePersistedState with a JAXB round trip through JaxbCloner, which
 * caches one context per type.
 */
package com.selretec.common.utils.jaxb;

import javax.xml.bind.JAXBException;

import org.datacontract.schemas._2004._07.doubletake_virtualization_contract.ArrayOfUVRAVolumePersistedState;

public class ArrayOfUVRAVolumePersistedStateCloner {
    private ArrayOfUVRAVolumePersistedStateCloner() {
    }

    public static ArrayOfUVRAVolumePersistedState makeClone(ArrayOfUVRAVolumePersistedState original) throws JAXBException {
        return JaxbCloner.makeClone(ArrayOfUVRAVolumePersistedState.class, original);
    }
}
