/*
 * Base class for one verification step. The final run method builds the step's first update
 * through computeInitialUpdate, publishes it with progress 1 through the owning
 * VerificationActivity, then passes the step to the subclass's onRun. Any exception turns the step
 * into an ERROR at progress 100 with a fixed message key. A step that ends still IN_PROGRESS is
 * set to WARNING and published again.
 */
package com.selretec.job.verifier;

import com.selretec.utils.logging.LoggingManager;

import contract.jobs.doubletake.VerificationStep;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_jobs.VerificationStatus;

public abstract class Verifier{

    private final VerificationActivity ownerActivity;
    
    /**
     * Set from outside through its setter and not read anywhere else in this class.
     */
    private int stepNumber;

    private static Log log = LoggingManager.getStaticLogger(Verifier.class);
    
    public Verifier(VerificationActivity ownerActivity){
        this.ownerActivity = ownerActivity;
    }

    /**
     * Pairs a verification status with a message key; nothing in this class builds one.
     */
    public class VerificationStatusAndMessageKey{
        private VerificationStatus verificationStatus;
        private String messageKey;
        public VerificationStatusAndMessageKey(VerificationStatus verificationStatus, String messageKey) {
            super();
            this.verificationStatus = verificationStatus;
            this.messageKey = messageKey;
        }
        public VerificationStatus getVerificationStatus() {
            return verificationStatus;
        }
        public String getMessageKey() {
            return messageKey;
        }
    }
    
    //{{{ run
    public final void run() {
        VerificationStep vstep = null;
        
        try{
            vstep = computeInitialUpdate();
            // Progress 1 marks the step as started before onRun does any work.
            vstep.setProgress(1);
            getOwnerActivity().updateVerificationStep(vstep);
            onRun(vstep);
        }catch (Exception e){
            // failWithException sets ERROR, so the IN_PROGRESS check in the finally block fires
            // only when no exception was caught and onRun left the status unchanged.
            failWithException(vstep, e);
        }finally{
            if (vstep.getStatus() == VerificationStatus.IN_PROGRESS) {
                log.warn("Verifier (" + vstep.getId()    + ")  finished without properly setting completion status: " + vstep.getStatus().toString());
                vstep.setStatus(VerificationStatus.WARNING);
                // A failure here is only logged, so run itself does not throw from the finally
                // block.
                try {
                    getOwnerActivity().updateVerificationStep(vstep);
                } catch (Exception e) {
                    log.warn("Unhandled exception in marking verifier as complete", e);
                }
            }
        }
    }
    //}}}

    // Verifier should ensure that onRun ends with status  complete.
    abstract protected void onRun(VerificationStep vstep) throws Exception ;

    //{{{ failWithException
    public void failWithException(VerificationStep vstep, Exception e) {
        log.warn("Exception occured running verification (" + vstep.getId() + "): " + this.getClass().getSimpleName(), e);

        vstep.setStatus(VerificationStatus.ERROR);
        vstep.setMessageKey("UnhandledExceptionInVerifierMessageKey");
        // Progress 100 marks the failed step as finished.
        vstep.setProgress(100);
        // If publishing the error also fails, both exceptions are logged and neither propagates.
        try {
            getOwnerActivity().updateVerificationStep(vstep);
        } catch (Exception eNest) {
            log.warn("Unhandled exception in marking verifier failed due to another unhandled exception", eNest);
            log.warn("The other unhandled exception was:", e);
        }
    }
    //}}}
    
    public abstract VerificationStep computeInitialUpdate();

    //{{{ get/setStepNumber() methods
    public int getStepNumber() {
        return stepNumber;
    }

    public void setStepNumber(int stepNumber) {
        this.stepNumber = stepNumber;
    }
    //}}}

    //{{{ getOwnerActivity() method
    protected VerificationActivity getOwnerActivity() {
        return ownerActivity;
    }
    //}}}
    
}
