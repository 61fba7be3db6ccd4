/*
 * Applies reserved IP addresses to the source and target engines when it is built. The constructor
 * reads both addresses from the core engine provider once, and build sets them only when both are
 * present. Destroy leaves the addresses as they are, and the text and log getters return null.
 */
package com.selretec.uvra.job.realizables;

import com.selretec.job.serviceproviders.CoreEngineProvider;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;

import java.util.List;

import org.apache.commons.logging.Log;

public class ReservedAddressManipulator implements Realizable {

    CoreEngineProvider coreEngineProvider;
    Log jobLog;
    String sourceReservedIPAddress;
    String targetReservedIPAddress;

    /**
     * The addresses are captured here, so a later change in the provider is not seen by build.
     */
    public ReservedAddressManipulator(CoreEngineProvider coreEngineProvider, Log jobLog) {
        this.coreEngineProvider = coreEngineProvider;
        this.jobLog = jobLog;
        sourceReservedIPAddress = coreEngineProvider.getSourceIPAddress();
        targetReservedIPAddress = coreEngineProvider.getTargetIPAddress();
    }

    @Override
    public void addLowLevelStateForRealizable(String extendedLowLevelState) {
    }

    @Override
    public void updateLowLevelStateForRealizable(String extendedLowLevelState) {
    }

    @Override
    public void updateLowLevelStateForRealizableInError(String extendedLowLevelState) {
    }

    @Override
    public void build() throws Exception {
        setLinuxSpecificOptions();
    }

    @Override
    public void destroy() throws Exception {
    }

    @Override
    public List<Verifier> getVerifiers(VerificationActivity activity) {
        return null;
    }

    @Override
    public String getBuildText() {
        return null;
    }

    @Override
    public String getDestroyText() {
        return null;
    }

    @Override
    public Log getLog() {
        return null;
    }

    /**
     * Both addresses must be non-null; if either is missing, neither engine is changed. The source
     * is set before the target, so if the source call throws, the target call is never made.
     */
    void setLinuxSpecificOptions() throws Exception {
        //If source and target have IP addresses supplied
        //set them on the source and target.
        if (null != sourceReservedIPAddress && null != targetReservedIPAddress) {
            jobLog.info("Setting reserved IP : "
                    + sourceReservedIPAddress
                    + " on the source");
            coreEngineProvider.setReservedIPOnSourceEngine(sourceReservedIPAddress);

            jobLog.info("Setting reserved IP : "
                    + targetReservedIPAddress
                    + " on the target");
            coreEngineProvider.setReservedIPOnTargetEngine(targetReservedIPAddress);
        }
    }
}
