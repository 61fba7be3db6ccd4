/*
 * Tracks the stages of a diagnostics collection and maps each to its XML text. The stages are
 * generating and buffering, data becoming available, and then being canceled, failing or
 * completing. DtInfoCollectionStatus carries one of these as its progress.
 */
package org.datacontract.schemas._2004._07.doubletake_diagnostics;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "DtInfoCollectionProgress")
@XmlEnum
public enum DtInfoCollectionProgress {

    @XmlEnumValue("DataAvailable")
    DATA_AVAILABLE("DataAvailable"),
    @XmlEnumValue("Generating")
    GENERATING("Generating"),
    @XmlEnumValue("Buffering")
    BUFFERING("Buffering"),
    @XmlEnumValue("Canceled")
    CANCELED("Canceled"),
    @XmlEnumValue("Error")
    ERROR("Error"),
    @XmlEnumValue("Complete")
    COMPLETE("Complete");

    private final String value;

    DtInfoCollectionProgress(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Returns the constant whose text equals v exactly: "DataAvailable" gives DATA_AVAILABLE, and
     * any other text or null throws IllegalArgumentException.
     */
    public static DtInfoCollectionProgress fromValue(String v) {
        for (DtInfoCollectionProgress c: DtInfoCollectionProgress.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
