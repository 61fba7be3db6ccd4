/*
 * Filters the connections reported by the CoreEngineProvider down to those whose replication set
 * belongs to a given job prefix and whose target route points at the provider's target IP address.
 * getConnectionsWithRestoreRequiredSet adds a restore-required check on top of
 * getAllTargetSourceConnections, so each call to either method fetches the connection list from
 * the provider again.
 */
package com.selretec.job.serviceproviders;

import com.doubletake.internal.contract.coreengineoperations.CoreEngineGetAllConnectionsCommonFaultFaultFaultMessage;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionInfo;

public class JobConnectionProvider {
    
    private CoreEngineProvider coreEngineProvider;
    public JobConnectionProvider(CoreEngineProvider coreEngineProvider) {
        this.coreEngineProvider = coreEngineProvider;
    }

    /**
     * Returns the connections whose replication set name starts with the given string followed by "_" and whose
     * target route address is the target IP address.
     * @return Non-null list of matching connections.
     */
    public List<ConnectionInfo> getAllTargetSourceConnections(final String replicationStartingString) throws CoreEngineGetAllConnectionsCommonFaultFaultFaultMessage {
        Predicate<ConnectionInfo> matchesName = new Predicate<ConnectionInfo>() {
            @Override
            public boolean apply(ConnectionInfo connInfo) {
                String connectionInfoTargetRouteAddress = connInfo.getConfiguration().getTargetRoute().split(":")[0];
                // The appended "_" makes the prefix match exactly: "job1" matches "job1_a" but not
                // "job10_a" or "job1" alone.
                return connInfo.getConfiguration().getReplicationSet().startsWith(replicationStartingString+"_") &&
                    coreEngineProvider.getTargetIPAddress().equals(connectionInfoTargetRouteAddress);
            }};
        List<ConnectionInfo> connInfos = coreEngineProvider.getConnectionInfos();
        return Lists.newArrayList(Iterables.filter(connInfos, matchesName));
    }
    
    /**
     * @return All connections from the target to the source that have their Status.IsRestoreRequired == true.
     */
    public ArrayList<ConnectionInfo> getConnectionsWithRestoreRequiredSet(final String replicationStartingString) throws CoreEngineGetAllConnectionsCommonFaultFaultFaultMessage {
        Predicate<ConnectionInfo> matchesName = new Predicate<ConnectionInfo>() {
            @Override
            public boolean apply(ConnectionInfo connInfo) {
                // This is applied only to connections that already passed the replication-set and
                // target-route filter.
                return connInfo.getStatus().isIsRestoreRequired();
        }};
        ArrayList<ConnectionInfo> allTargetConnections = Lists.newArrayList(Iterables.filter(getAllTargetSourceConnections(replicationStartingString), matchesName));
        return allTargetConnections;
    }
}
