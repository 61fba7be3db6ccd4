/*
 * Names the outcomes reported while checking a source's and target's connection info, license and
 * engine status. The constants carry no data; EventTuple pairs one with a cause or a payload.
 */
package com.selretec.job.domain;

public enum Event
{
    ConnectionGuidNotFound, 
    ConnectionInfoSuccessful, 
    ConnectionInfoNotFound, 
    ExceptionGettingProductInfo, 
    ExceptionGettingConnectionGuid, 
    ExceptionGettingConnectionInfo, 
    ConnectionInfoException_WhileRecovering, 
    SourceLicenseIsValid, 
    SourceLicenseIsInvalid, 
    SourceLicenseIsStillInvalid, 
    SourceEngineIsDown, 
    InvalidSourceLicense, 
    SourceUnpluggedOrRebooting, 
    TargetUnrecoverableError,
    TargetEngineIsDown, 
    TargetEngineIsUpAfterRestart, 
    TargetEngineIsAlreadyUp,
    SourceEngineIsUpWithValidActivationCode,
    SourceManagementUnableToContact,
    SourceManagementServiceNotAbleToContactEngine,
    ReverseConnectionNotAvailable,
    ExceptionInGettingReverseConnectionGuid,
    ReverseConnectionInfoNotFound;
}
