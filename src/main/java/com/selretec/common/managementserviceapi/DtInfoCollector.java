/*
 * A caller starts a collection and receives its Guid, then passes that Guid to the status and
 * cancel operations. Each operation declares its own pair of fault types: one for a caller without
 * the required access level and one for any other failure. The status type carries the
 * collection's progress and the archive data, which is handed out in chunks.
 */
package com.selretec.common.managementserviceapi;

import com.doubletake.common.contract.managmentservice.IManagementServiceCancelDtInfoCollectionAccessLevelRequiredFaultFaultFaultMessage;
import com.doubletake.common.contract.managmentservice.IManagementServiceCancelDtInfoCollectionCommonFaultFaultFaultMessage;
import com.doubletake.common.contract.managmentservice.IManagementServiceCollectDtInfoAccessLevelRequiredFaultFaultFaultMessage;
import com.doubletake.common.contract.managmentservice.IManagementServiceCollectDtInfoCommonFaultFaultFaultMessage;
import com.doubletake.common.contract.managmentservice.IManagementServiceGetDtInfoCollectionStatusAccessLevelRequiredFaultFaultFaultMessage;
import com.doubletake.common.contract.managmentservice.IManagementServiceGetDtInfoCollectionStatusCommonFaultFaultFaultMessage;
import com.microsoft.schemas._2003._10.serialization.Guid;

import org.datacontract.schemas._2004._07.doubletake_diagnostics.DtInfoCollectionStatus;

/**
 * Collection of a diagnostics archive of this server: start one, fetch its status and data in
 * chunks, cancel it.
 */
public interface DtInfoCollector {

    Guid collectDtInfo() throws IManagementServiceCollectDtInfoAccessLevelRequiredFaultFaultFaultMessage,
            IManagementServiceCollectDtInfoCommonFaultFaultFaultMessage;

    DtInfoCollectionStatus getDtInfoCollectionStatus(Guid collectionId)
            throws IManagementServiceGetDtInfoCollectionStatusAccessLevelRequiredFaultFaultFaultMessage,
            IManagementServiceGetDtInfoCollectionStatusCommonFaultFaultFaultMessage;

    void cancelDtInfoCollection(Guid collectionId)
            throws IManagementServiceCancelDtInfoCollectionAccessLevelRequiredFaultFaultFaultMessage,
            IManagementServiceCancelDtInfoCollectionCommonFaultFaultFaultMessage;
}
