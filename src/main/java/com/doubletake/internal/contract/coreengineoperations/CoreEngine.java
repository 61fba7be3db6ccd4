/*
 * JAX-WS interface for connection management on an engine: callers create connections and
 * replication sets, control mirroring, replication and transmission for each connection, and read
 * or change options, schedules and compression. Most operations identify a connection by a Guid
 * wrapper, while markForDeletion, signalJobReadyOnTarget and stopTargetConnection take a number
 * instead. Only getAllConnections and getConnection declare checked faults; failures in every
 * other operation surface as unchecked web service exceptions from the proxy. getSessionKey
 * returns a plain String key of the same type that registerSession accepts.
 */
package com.doubletake.internal.contract.coreengineoperations;

import com.microsoft.schemas._2003._10.serialization.Guid;
import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfstring;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import org.datacontract.schemas._2004._07.doubletake_common.PropertyBag;
import org.datacontract.schemas._2004._07.doubletake_core.ArrayOfPhysicalRule;
import org.datacontract.schemas._2004._07.doubletake_core.ProductInfo;
import org.datacontract.schemas._2004._07.doubletake_core.ServerInfo;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ArrayOfConnectionInfo;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ArrayOfTargetStateInfo;
import org.datacontract.schemas._2004._07.doubletake_core_contract.CompressionLevel;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionInfo;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionParameters;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionSchedule;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionStartParameters;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ControlOperation;
import org.datacontract.schemas._2004._07.doubletake_core_contract.MirrorParameters;

@WebService(name = "CoreEngine")
public interface CoreEngine {

    /**
     * The ControlOperation value selects what is done to mirroring on the given connection, and
     * the MirrorParameters object is sent alongside it as given.
     */
    @WebMethod(operationName = "ControlMirroring")
    public void controlMirroring(
        @WebParam(name = "connectionId")
        Guid connectionId,
        @WebParam(name = "operation")
        ControlOperation operation,
        @WebParam(name = "parameters")
        MirrorParameters parameters);

    /**
     * Same shape as controlMirroring, without a parameters object.
     */
    @WebMethod(operationName = "ControlReplication")
    public void controlReplication(
        @WebParam(name = "connectionId")
        Guid connectionId,
        @WebParam(name = "operation")
        ControlOperation operation);

    /**
     * Same shape as controlReplication, acting on transmission for the connection.
     */
    @WebMethod(operationName = "ControlTransmission")
    public void controlTransmission(
        @WebParam(name = "connectionId")
        Guid connectionId,
        @WebParam(name = "operation")
        ControlOperation operation);

    /**
     * The only operation that returns a new connection's ConnectionInfo; its Guid is what the
     * Guid-based operations below take as connectionId.
     */
    @WebMethod(operationName = "CreateConnection")
    @WebResult(name = "CreateConnectionResult")
    public ConnectionInfo createConnection(
        @WebParam(name = "parameters")
        ConnectionParameters parameters,
        @WebParam(name = "startParameters")
        ConnectionStartParameters startParameters);

    /**
     * Rules travel as an ArrayOfPhysicalRule wrapper; the same name string later identifies the
     * set in deleteReplicationSet.
     */
    @WebMethod(operationName = "CreateReplicationSet")
    public void createReplicationSet(
        @WebParam(name = "name")
        String name,
        @WebParam(name = "usageType")
        String usageType,
        @WebParam(name = "rules")
        ArrayOfPhysicalRule rules);

    /**
     * discardTargetQueue is a primitive boolean, so a value is always sent and can never be left
     * unset.
     */
    @WebMethod(operationName = "DeleteConnection")
    public void deleteConnection(
        @WebParam(name = "connectionId")
        Guid connectionId,
        @WebParam(name = "discardTargetQueue")
        boolean discardTargetQueue);

    @WebMethod(operationName = "DeleteReplicationSet")
    public void deleteReplicationSet(
        @WebParam(name = "name")
        String name);

    /**
     * Declares CommonFault as a checked exception, so callers must catch
     * CoreEngineGetAllConnectionsCommonFaultFaultFaultMessage.
     */
    @WebMethod(operationName = "GetAllConnections")
    @WebResult(name = "GetAllConnectionsResult")
    public ArrayOfConnectionInfo getAllConnections()
        throws CoreEngineGetAllConnectionsCommonFaultFaultFaultMessage;

    /**
     * Declares two checked faults, CommonFault and ArgumentFault; connectionId is the only
     * argument, so any ArgumentFault concerns it.
     */
    @WebMethod(operationName = "GetConnection")
    @WebResult(name = "GetConnectionResult")
    public ConnectionInfo getConnection(
        @WebParam(name = "connectionId")
        Guid connectionId)
        throws CoreEngineGetConnectionCommonFaultFaultFaultMessage, CoreEngineGetConnectionArgumentFaultFaultFaultMessage;

    /**
     * Option names are sent as an ArrayOfstring, and the values come back as a PropertyBag, the
     * same type setOptions takes.
     */
    @WebMethod(operationName = "GetOptions")
    @WebResult(name = "GetOptionsResult")
    public PropertyBag getOptions(
        @WebParam(name = "optionNames")
        ArrayOfstring optionNames);

    @WebMethod(operationName = "GetProductInfo")
    @WebResult(name = "GetProductInfoResult")
    public ProductInfo getProductInfo();

    @WebMethod(operationName = "GetServerInfo")
    @WebResult(name = "GetServerInfoResult")
    public ServerInfo getServerInfo();

    @WebMethod(operationName = "GetSessionKey")
    @WebResult(name = "GetSessionKeyResult")
    public String getSessionKey();

    @WebMethod(operationName = "GetTargetStates")
    @WebResult(name = "GetTargetStatesResult")
    public ArrayOfTargetStateInfo getTargetStates();

    /**
     * connectionId is a boxed Integer here and may be null, unlike the Guid ids elsewhere and the
     * primitive int in signalJobReadyOnTarget and stopTargetConnection.
     */
    @WebMethod(operationName = "MarkForDeletion")
    public void markForDeletion(
        @WebParam(name = "endpoints")
        ArrayOfstring endpoints,
        @WebParam(name = "name")
        String name,
        @WebParam(name = "connectionId")
        Integer connectionId);

    /**
     * Sends the key string as given; no local check is made on it.
     */
    @WebMethod(operationName = "RegisterSession")
    public void registerSession(
        @WebParam(name = "sessionKey")
        String sessionKey);

    /**
     * Applies the CompressionLevel value to the one connection named by its Guid.
     */
    @WebMethod(operationName = "SetCompressionLevel")
    public void setCompressionLevel(
        @WebParam(name = "connectionId")
        Guid connectionId,
        @WebParam(name = "compressionLevel")
        CompressionLevel compressionLevel);

    @WebMethod(operationName = "SetConnectionSchedule")
    public void setConnectionSchedule(
        @WebParam(name = "connectionId")
        Guid connectionId,
        @WebParam(name = "schedule")
        ConnectionSchedule schedule);

    @WebMethod(operationName = "SetOptions")
    public void setOptions(
        @WebParam(name = "options")
        PropertyBag options);

    /**
     * restoreRequired is a primitive boolean, so the flag is always sent for the named set on the
     * listed endpoints.
     */
    @WebMethod(operationName = "SetRestoreRequired")
    public void setRestoreRequired(
        @WebParam(name = "endpoints")
        ArrayOfstring endpoints,
        @WebParam(name = "name")
        String name,
        @WebParam(name = "restoreRequired")
        boolean restoreRequired);

    /**
     * connectionId is a primitive int, so it cannot be null; the loopback flag is likewise always
     * sent.
     */
    @WebMethod(operationName = "SignalJobReadyOnTarget")
    public void signalJobReadyOnTarget(
        @WebParam(name = "sourceAddress")
        String sourceAddress,
        @WebParam(name = "targetRoute")
        String targetRoute,
        @WebParam(name = "connectionId")
        int connectionId,
        @WebParam(name = "jobId")
        String jobId,
        @WebParam(name = "prohibitLoopbackForTargetRoute")
        boolean prohibitLoopbackForTargetRoute);

    /**
     * Identifies the connection by source and target addresses, replication set name and a numeric
     * id rather than by a Guid.
     */
    @WebMethod(operationName = "StopTargetConnection")
    public void stopTargetConnection(
        @WebParam(name = "sourceAddress")
        String sourceAddress,
        @WebParam(name = "targetAddress")
        String targetAddress,
        @WebParam(name = "replicationSet")
        String replicationSet,
        @WebParam(name = "connectionId")
        int connectionId);

    /**
     * Has no result, so a route the service rejects can reach the caller only as an exception.
     */
    @WebMethod(operationName = "VerifyTargetRoute")
    public void verifyTargetRoute(
        @WebParam(name = "targetRoute")
        String targetRoute);

}
