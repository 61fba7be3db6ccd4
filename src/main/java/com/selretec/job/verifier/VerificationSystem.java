/*
 * Starts job-option verifications in the background and keeps the latest published status for each
 * one, keyed by the token id. Both public entry points choose an IVerifierFactory from the
 * builder: by job type for a new job, or by job id for an edit. Each hands that factory and the
 * options to a new VerificationActivity, which runs on the cached thread pool, and the caller gets
 * the activity's token at once. Statuses reach the map through cloneAndPublishStatus, which stores
 * a JAXB copy. getVerificationStatus reads them back by the token's id, so a status can be read
 * only after one has been published for that token.
 */
package com.selretec.job.verifier;

import com.microsoft.schemas._2003._10.serialization.Guid;
import com.selretec.credential.CredentialService;
import com.selretec.job.IVerifierFactory;

import contract.jobs.doubletake.VerificationTaskStatus;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.util.JAXBSource;
import javax.xml.namespace.QName;

import org.datacontract.schemas._2004._07.doubletake_jobs.JobCredentials;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobOptions;

import tasks.common.doubletake.ActivityToken;

public class VerificationSystem {

    private final CredentialService credentialService;
    private final VerificationFactoryBuilder verifierFactoryBuilder;
    
    /**
     * Cached pool: each submission reuses an idle thread or starts a new one, so any number of
     * verifications can run at the same time.
     */
    private ExecutorService verificationPool = Executors.newCachedThreadPool();
    /**
     * Shared between pool threads that publish and callers that poll, so it is concurrent; keyed
     * by the token id's string value, one entry per token, with a later publish replacing the
     * earlier entry.
     */
    private ConcurrentHashMap<String, TokenStatusPair> verificationStatusMap = new ConcurrentHashMap<String, TokenStatusPair>();
    
    @Inject
    VerificationSystem(CredentialService credentialService,
    		VerificationFactoryBuilder verifierFactoryBuilder){
    	this.credentialService = credentialService;
    	this.verifierFactoryBuilder = verifierFactoryBuilder;
    	
    }
  
    /**
     * Holds the token a status was published under alongside the copied status; only the status is
     * read back here.
     */
    class TokenStatusPair {
        public ActivityToken token;
        public VerificationTaskStatus status;
    }

    /**
     * Edit path: no credentials are passed, isEdit is true and the factory comes from the existing
     * job's id; any failure, including that lookup, surfaces as a RuntimeException naming the job
     * id.
     */
    public ActivityToken verifyEditJobOptions(Guid jobId, JobOptions newJobOptions) throws Exception {
    	// look up the IVerifierFactory for the existing job
		try {
			return verifyJobOptions(newJobOptions, null, true,jobId.getValue(),verifierFactoryBuilder.getFactoryBasedonJobid(jobId.getValue()));
		} catch (Exception e) {
			throw new RuntimeException("Cannot verify edit jobs for job with id: " + jobId );
		}
    	
    }
    
    public ActivityToken VerifyJobOptions(String jobType,JobOptions jobOptions, JobCredentials jobCredentials) throws Exception {     
    	return verifyJobOptions(jobOptions, jobCredentials, false, null, verifierFactoryBuilder.getFactory(jobType));
    }

    private ActivityToken verifyJobOptions(JobOptions jobOptions, JobCredentials jobCredentials, boolean isEdit, String jobId,IVerifierFactory verifierFactory) throws Exception {
        
        // The activity is built before it is scheduled, so its token can be returned while the
        // work is still pending.
        final VerificationActivity vActivity = new VerificationActivity(this, jobOptions, jobCredentials, verifierFactory, isEdit,jobId,credentialService);

        // Runnable.run cannot throw checked exceptions, so any exception from the activity is
        // rethrown as a RuntimeException.
        Runnable doVerify = new Runnable(){
            @Override
            public void run() {
                try {
                    vActivity.run();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        
        verificationPool.submit(doVerify);
        // Returns without waiting for the verification; callers pass this token to
        // getVerificationStatus to poll for progress.
        return vActivity.getActivityToken();
    }

    /**
     * Copies a status by wrapping it in a JAXBElement, exposing that as a JAXBSource and
     * unmarshalling it with the same context, so the result is a separate object built from vts; a
     * new JAXBContext is created on every call.
     */
    VerificationTaskStatus cloneVerificationTaskStatus(VerificationTaskStatus vts) throws JAXBException {
        JAXBContext jaxbContext = JAXBContext.newInstance(VerificationTaskStatus.class);
        VerificationTaskStatus result = jaxbContext.
            createUnmarshaller().
            unmarshal(
                new JAXBSource(
                    jaxbContext,
                    new JAXBElement<VerificationTaskStatus>(
                        new QName("http://comp.namespace/version", "VerificationTaskStatus"), 
                        VerificationTaskStatus.class, 
                        vts
                    )
                ), 
                VerificationTaskStatus.class
            ).getValue();
        return result;
    }
    
    /**
     * Same JAXB round-trip copy as cloneVerificationTaskStatus, applied to an activity token.
     */
    ActivityToken cloneActivityToken(ActivityToken token) throws JAXBException {
        JAXBContext jaxbContext = JAXBContext.newInstance(ActivityToken.class);
        ActivityToken result = jaxbContext.
            createUnmarshaller().
            unmarshal(
                new JAXBSource(
                    jaxbContext,
                    new JAXBElement<ActivityToken>(
                        new QName("http://comp.namespace/version", "ActivityToken"), 
                        ActivityToken.class, 
                        token
                    )
                ), 
                ActivityToken.class
            ).getValue();
        return result;
    }

    void cloneAndPublishStatus(ActivityToken token, VerificationTaskStatus status) throws JAXBException {
        
        // Storing a copy lets the publisher keep changing its own status object without altering
        // what readers have already received.
        VerificationTaskStatus publishedStatus = cloneVerificationTaskStatus(status);
        
        TokenStatusPair pair = new TokenStatusPair();
        pair.token = token;
        pair.status = publishedStatus ;
        
        // overwrite new token ok
        verificationStatusMap.put(token.getId().getValue(), pair);
    }

    /**
     * Throws a RuntimeException naming the activity and id if nothing has been published under the
     * token's id yet; otherwise returns the stored copy itself, not a fresh one.
     */
    public VerificationTaskStatus getVerificationStatus(ActivityToken taskToken) {
        TokenStatusPair pair = verificationStatusMap.get(taskToken.getId().getValue());
        if(null == pair){
            throw new RuntimeException("Cannot find job verification info corresponding to task: " + taskToken.getActivityNameId() + ", " +  taskToken.getId().getValue());
        }
        return pair.status;
    }
}
