/*
 * JAX-WS interface that reports a service's identity: a version string, a machine id in a Guid
 * wrapper and a list of service tags.
 */
package com.doubletake.services.contract.metaserviceoperations;

import com.microsoft.schemas._2003._10.serialization.Guid;
import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfstring;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

@WebService(name = "IMetaservice")
public interface IMetaservice {

    @WebMethod(operationName = "GetVersion")
    @WebResult(name = "GetVersionResult")
    public String getVersion();

    @WebMethod(operationName = "GetMachineId")
    @WebResult(name = "GetMachineIdResult")
    public Guid getMachineId();

    /**
     * Tags come back in an ArrayOfstring; read them through getString, which never returns null.
     */
    @WebMethod(operationName = "GetServiceTags")
    @WebResult(name = "GetServiceTagsResult")
    public ArrayOfstring getServiceTags();

}
