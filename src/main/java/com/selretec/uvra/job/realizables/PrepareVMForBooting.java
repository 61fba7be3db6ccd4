/*
 * Readies the VM to boot during destroy by building a PortabilityFactory from the job context and
 * running its prepare-for-booting step; build, verification and the state hooks do nothing.
 */
package com.selretec.uvra.job.realizables;

import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;
import com.selretec.uvra.sysprep.api.PortabilityFactory;

import java.util.List;

import org.apache.commons.logging.Log;

public class PrepareVMForBooting implements Realizable {

    /**
     * Package-private and read only in destroy, so the job context is fetched when destroy runs,
     * not at construction.
     */
    JobContextBuilder jobContextBuilder;

    public PrepareVMForBooting(JobContextBuilder jobContextBuilder) {
        this.jobContextBuilder = jobContextBuilder;
    }

    @Override
    public void build() throws Exception {
        // Nothing to do on build.
    }

    @Override
    public void destroy() throws Exception {
        PortabilityFactory factory = new PortabilityFactory(this.jobContextBuilder.getJobContext());
        // Any exception from doIt propagates out of destroy, since nothing here catches it.
        factory.prepareVmForBooting().doIt();
    }

    /** Not doing verification */
    @Override
    public List<Verifier> getVerifiers(VerificationActivity activity) {
        return null;
    }

    /** Not doing prep for build */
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

    @Override
    public void addLowLevelStateForRealizable(String extendedLowLevelState) {
        // Ignore

    }

    @Override
    public void updateLowLevelStateForRealizable(String extendedLowLevelState) {
        // Ignore

    }

    @Override
    public void updateLowLevelStateForRealizableInError(String extendedLowLevelState) {
        // Ignore

    }

}
