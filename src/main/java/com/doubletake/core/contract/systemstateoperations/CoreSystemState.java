/*
 * JAX-WS interface for a system-state service. One call builds a configuration from a target and a
 * source definition string, and others read back a definition string, a physical rule list and
 * transform paths, set options, or shut the server down. None of the operations declares a checked
 * fault, so service failures reach callers as unchecked web service exceptions from the proxy.
 */
package com.doubletake.core.contract.systemstateoperations;

import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfstring;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import org.datacontract.schemas._2004._07.doubletake_core.ArrayOfPhysicalRule;
import org.datacontract.schemas._2004._07.doubletake_jobs.SystemStateOptions;

@WebService(name = "CoreSystemState")
public interface CoreSystemState {

    /**
     * Returns nothing, so an exception from the proxy is the only sign that the build failed.
     */
    @WebMethod(operationName = "BuildSystemStateConfiguration")
    public void buildSystemStateConfiguration(
        @WebParam(name = "targetDefinition")
        String targetDefinition,
        @WebParam(name = "sourceDefinition")
        String sourceDefinition);

    @WebMethod(operationName = "GetSystemStateDefinition")
    @WebResult(name = "GetSystemStateDefinitionResult")
    public String getSystemStateDefinition();

    @WebMethod(operationName = "GetSystemStateRules")
    @WebResult(name = "GetSystemStateRulesResult")
    public ArrayOfPhysicalRule getSystemStateRules();

    /**
     * Paths come back in an ArrayOfstring; read them through getString, which never returns null.
     */
    @WebMethod(operationName = "GetTransformPaths")
    @WebResult(name = "GetTransformPathsResult")
    public ArrayOfstring getTransformPaths();

    @WebMethod(operationName = "SetSystemStateOptions")
    public void setSystemStateOptions(
        @WebParam(name = "options")
        SystemStateOptions options);

    /**
     * Takes no arguments and returns nothing; its whole effect is on the remote side.
     */
    @WebMethod(operationName = "ShutdownThisServer")
    public void shutdownThisServer();

}
