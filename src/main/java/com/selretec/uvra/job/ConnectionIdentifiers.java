/*
 * Holds a JAXB clone of a ConnectionInfo and answers questions about its connection id, Guid and
 * target route, returning -1 or null where nested data is missing. hasBeenSet records whether the
 * info-taking constructor was used, even when it received null. The validity checks need that flag
 * plus a positive id, a non-empty Guid, or both.
 */
package com.selretec.uvra.job;

import com.google.common.base.Throwables;
import com.microsoft.schemas._2003._10.serialization.Guid;
import com.selretec.common.utils.Route;
import com.selretec.common.utils.jaxb.ConnectionInfoCloner;

import javax.xml.bind.JAXBException;

import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionInfo;

public class ConnectionIdentifiers {

    private final boolean hasBeenSet;
    private final ConnectionInfo connectionInfo;

    public ConnectionIdentifiers() {
        hasBeenSet = false;
        connectionInfo = null;
    }

    public ConnectionIdentifiers(ConnectionInfo connectionInfo) {
        hasBeenSet = true;
        ConnectionInfo clone = null;
        if (connectionInfo != null) {
            try {
                // The clone keeps later changes to the caller's object out of this holder. If
                // cloning fails, propagate rethrows the JAXBException wrapped in a
                // RuntimeException, so construction fails.
                clone = ConnectionInfoCloner.makeClone(connectionInfo);
            } catch (JAXBException e) {
                Throwables.propagate(e);
            }
        }

        this.connectionInfo = clone;
    }

    public int getConnectionId() {
        // -1 marks an absent id; hasValidConnectionId rejects it, along with 0 and any other
        // non-positive id.
        int result = -1;

        if (connectionInfo != null && connectionInfo.getConfiguration() != null
                && connectionInfo.getConfiguration().getConnectionId() != null) {
            result = connectionInfo.getConfiguration().getConnectionId();
        }

        return result;
    }

    public Guid getConnectionGuid() {
        Guid result = null;

        if (connectionInfo != null && connectionInfo.getGuid() != null) {
            // A new Guid is built on every call, so callers cannot change the stored value through
            // the returned object.
            Guid newGuid = new Guid();

            newGuid.setValue(connectionInfo.getGuid().getValue());

            result = newGuid;
        }

        return result;
    }

    public Route getTargetRoute() {
        Route result = null;

        if (connectionInfo != null && connectionInfo.getConfiguration() != null) {
            String routeAsString = connectionInfo.getConfiguration().getTargetRoute();
            // A null target route string is still wrapped in a Route; null is returned only when
            // the connection info or its configuration is missing.
            result = new Route(routeAsString);
        }

        return result;
    }

    public boolean hasBeenSet() {
        return hasBeenSet;
    }

    public boolean hasValidConnectionIdAndGuid() {
        return hasValidConnectionGuid() && hasValidConnectionId();
    }

    public boolean hasValidConnectionGuid() {
        // getConnectionGuid builds a fresh Guid on each call here, and both calls read the same
        // stored value.
        if (hasBeenSet && getConnectionGuid() != null && !getConnectionGuid().getValue().isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasValidConnectionId() {
        if (hasBeenSet && getConnectionId() > 0) {
            return true;
        } else {
            return false;
        }
    }

}
