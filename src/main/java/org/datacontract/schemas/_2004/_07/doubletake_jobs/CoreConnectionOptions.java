/*
 * Holds the settings used to start a core connection (start parameters, path transformations, the
 * target address and the target engine port) so that JAXB can map them to and from XML. Each
 * setter stores the reference it is given, with no validation and no copy, so the caller and this
 * object share the same nested objects.
 */
package org.datacontract.schemas._2004._07.doubletake_jobs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import org.datacontract.schemas._2004._07.doubletake_core.ArrayOfPathTransformation;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionStartParameters;

/**
 * With field access, JAXB reads and writes the fields directly, so a field is marshalled even when
 * it has no getter; propOrder fixes the XML element sequence and each entry must match a field
 * name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CoreConnectionOptions", propOrder = {
    "connectionStartParameters",
    "pathTransformations",
    "targetAddress",
    "targetEnginePort"
})
public class CoreConnectionOptions {

    protected ConnectionStartParameters connectionStartParameters;
    protected ArrayOfPathTransformation pathTransformations;
    protected String targetAddress;
    // Boxed, so null can mean no port was given, which is different from port 0.
    protected Integer targetEnginePort;

    public ConnectionStartParameters getConnectionStartParameters() {
        return connectionStartParameters;
    }

    public void setConnectionStartParameters(ConnectionStartParameters value) {
        this.connectionStartParameters = value;
    }

    public void setPathTransformations(ArrayOfPathTransformation value) {
        this.pathTransformations = value;
    }

    public String getTargetAddress() {
        return targetAddress;
    }

    public void setTargetAddress(String value) {
        this.targetAddress = value;
    }

    public void setTargetEnginePort(Integer value) {
        this.targetEnginePort = value;
    }

}
