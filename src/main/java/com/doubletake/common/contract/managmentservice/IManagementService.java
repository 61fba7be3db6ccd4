/*
 * JAX-WS service interface for a management endpoint; a proxy built from it reads server and
 * product details, option values and activation validation results. Each method maps to the SOAP
 * operation named in its WebMethod annotation, and string lists travel as ArrayOfstring wrappers.
 * getServerInfo is the only operation here that declares a checked fault; failures in the others
 * reach the caller as unchecked web service exceptions.
 */
package com.doubletake.common.contract.managmentservice;

import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfstring;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import org.datacontract.schemas._2004._07.doubletake_common.PropertyBag;
import org.datacontract.schemas._2004._07.doubletake_core.ActivationStatus;
import org.datacontract.schemas._2004._07.doubletake_core.ProductInfo;
import org.datacontract.schemas._2004._07.doubletake_core.ServerInfo;

@WebService(name = "IManagementService")
public interface IManagementService {

    /**
     * Callers must catch the checked fault, whose getFaultInfo returns the
     * AccessLevelRequiredFault detail.
     */
    @WebMethod(operationName = "GetServerInfo")
    @WebResult(name = "GetServerInfoResult")
    public ServerInfo getServerInfo()
        throws IManagementServiceGetServerInfoAccessLevelRequiredFaultFaultFaultMessage;

    @WebMethod(operationName = "GetProductInfo")
    @WebResult(name = "GetProductInfoResult")
    public ProductInfo getProductInfo();

    @WebMethod(operationName = "GetOptions")
    @WebResult(name = "GetOptionsResult")
    public PropertyBag getOptions(
        @WebParam(name = "optionNames")
        ArrayOfstring optionNames);

    @WebMethod(operationName = "GetStringOption")
    @WebResult(name = "GetStringOptionResult")
    public String getStringOption(
        @WebParam(name = "optionName")
        String optionName);

    /**
     * The result is a boxed Long and may be null, so unboxing it without a check would throw
     * NullPointerException.
     */
    @WebMethod(operationName = "GetIntegerOption")
    @WebResult(name = "GetIntegerOptionResult")
    public Long getIntegerOption(
        @WebParam(name = "optionName")
        String optionName);

    /**
     * codes and parameters are two separate string lists sent as given.
     */
    @WebMethod(operationName = "ValidateActivationParameters")
    @WebResult(name = "ValidateActivationParametersResult")
    public ActivationStatus validateActivationParameters(
        @WebParam(name = "codes")
        ArrayOfstring codes,
        @WebParam(name = "parameters")
        ArrayOfstring parameters);

}
