/*
 * Reports the progress of a diagnostics collection: the archive name, chunks of binary data, an
 * error message and the current progress stage. Only data has a getter; the other fields are set
 * before marshalling and read by JAXB through direct field access.
 */
package org.datacontract.schemas._2004._07.doubletake_diagnostics;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfbase64Binary;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DtInfoCollectionStatus", propOrder = {
    "archiveName",
    "data",
    "errorMessage",
    "progress"
})
public class DtInfoCollectionStatus {

    protected String archiveName;
    // data is carried as a wrapped array of base64Binary items, so each chunk is text-encoded on
    // the wire.
    protected ArrayOfbase64Binary data;
    protected String errorMessage;
    protected DtInfoCollectionProgress progress;

    public void setArchiveName(String value) {
        this.archiveName = value;
    }

    public ArrayOfbase64Binary getData() {
        return data;
    }

    public void setData(ArrayOfbase64Binary value) {
        this.data = value;
    }

    public void setErrorMessage(String value) {
        this.errorMessage = value;
    }

    public void setProgress(DtInfoCollectionProgress value) {
        this.progress = value;
    }

}
