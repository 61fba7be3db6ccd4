/*
 * Builds a reverse job on the source server and drives it through .NET service proxies obtained
 * from a ServiceGateway. createReverseJobOnSource clones the stored JobInfo and swaps each
 * source/target pair in the clone: host URI, management port, network id, unique id, reserved
 * addresses and NIC mappings. It then resets the clone's backup-connection initial-mirror flag,
 * sets the job type, and submits the clone with swapped credentials. failoverJobOnReverse and
 * getJobs call the public job manager on the source using the same job id and source address. A
 * failure in any of the three remote calls is logged to the job log and rethrown wrapped in a
 * RuntimeException.
 */
package com.selretec.job.serviceproviders;

import com.doubletake.jobs.contract.jobmanageroperations.IJobManager;
import com.google.common.collect.Lists;
import com.microsoft.schemas._2003._10.serialization.Guid;
import com.selretec.common.proxy.ServiceGateway;
import com.selretec.common.utils.jaxb.JobInfoCloner;
import com.selretec.common.utils.job.JobTypeNames;

import contract.jobs.doubletake.IJobManagerPrivate;

import java.util.List;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake.ArrayOfServiceConnectionParameters;
import org.datacontract.schemas._2004._07.doubletake.ServiceConnectionParameters;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ArrayOfFullServerNicMappings;
import org.datacontract.schemas._2004._07.doubletake_core_contract.FullServerNicMappings;
import org.datacontract.schemas._2004._07.doubletake_jobs.ArrayOfJobInfo;
import org.datacontract.schemas._2004._07.doubletake_jobs.FailoverOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobCredentials;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobInfo;

public class JobManagerServiceProvider {

    private String sourceIPAdrress;
    private Guid jobIdGuid;
    private ServiceGateway gateway;
    private JobInfo jobInfo;
    private JobCredentials jobCredentials;
    private Log jobLog;

    public JobManagerServiceProvider(ServiceGateway gateway, Guid jobIdGuid, String sourceIPAdrress, JobInfo jobInfo
            , JobCredentials jobCredentials, Log jobLog) {
        this.gateway = gateway;
        this.jobIdGuid = jobIdGuid;
        this.sourceIPAdrress = sourceIPAdrress;
        this.jobInfo = jobInfo;
        this.jobCredentials = jobCredentials;
        this.jobLog = jobLog;
    }

    public void createReverseJobOnSource() throws Exception {
        // The two parameter sets are exchanged so that the original target becomes the reverse
        // job's source. The other connection parameters are replaced with an empty array rather
        // than copied.
        ServiceConnectionParameters sourceConnectionParameters = jobCredentials.getSourceConnectionParameters();
        ServiceConnectionParameters targetConnectionParameters = jobCredentials.getTargetConnectionParameters();
        JobCredentials jobCredentialsForReverse = new JobCredentials();
        jobCredentialsForReverse.setSourceConnectionParameters(targetConnectionParameters);
        jobCredentialsForReverse.setTargetConnectionParameters(sourceConnectionParameters);
        jobCredentialsForReverse.setOtherConnectionParameters(new ArrayOfServiceConnectionParameters());
        // Working on a clone leaves the stored jobInfo untouched. Every swap below reads the old
        // values from the original and writes them into the clone.
        JobInfo clonedJobInfo = JobInfoCloner.makeClone(jobInfo);
        reverseHostURI(clonedJobInfo, jobInfo.getSourceHostUri(), jobInfo.getTargetHostUri());
        reverseManagementPort(clonedJobInfo, jobInfo.getSourceManagementPort(), jobInfo.getTargetManagementPort());
        reverseNetworkId(clonedJobInfo, jobInfo.getSourceNetworkId(), jobInfo.getTargetNetworkId());
        reverseUniqueId(clonedJobInfo, jobInfo.getSourceUniqueId(), jobInfo.getTargetUniqueId());
        // The options and their system-state options must be non-null here; otherwise this throws
        // before any remote call is made.
        reverseReservedAddressOfSystemState(clonedJobInfo, jobInfo.getOptions().getSystemStateOptions()
                .getSourceReservedAddress(), jobInfo.getOptions().getSystemStateOptions().getTargetReservedAddress());
        // The original is passed first and the clone second. Inside the method, the parameter
        // named clonedJobInfo receives the original and reverJobInfo receives the clone.
        reverNicMapping(jobInfo, clonedJobInfo);
        // Only the clone's flag is cleared. This requires both the full-server persisted state and
        // the backup-connection persisted state to be present.
        clearBackUpConnectionTargetState(clonedJobInfo);
        // The job type is always set to the Linux full-server failover type, whatever the original
        // job's type was.
        clonedJobInfo.setJobType(JobTypeNames.LINUXFULLSERVERFAILOVERJOBTYPE.value());
        try {
            this.getSourceJobManagerPrivateService().createFromExistingJob(clonedJobInfo, jobCredentialsForReverse);
        } catch (Exception e) {
            jobLog.error("Error in creating job on the source", e);
            throw new RuntimeException(e);
        }

    }

    /**
     * Creates new mapping objects with the NICs swapped, so that source eth0 to target eth1
     * becomes source eth1 to target eth0. The original list is left unmodified, and the reverse
     * job's mapping array is replaced whole. An empty list yields an empty array.
     */
    private void reverNicMapping(JobInfo clonedJobInfo, JobInfo reverJobInfo) {
        List<FullServerNicMappings> fullServerNicMappings = clonedJobInfo.getOptions().getSystemStateOptions().getNicMappings().getFullServerNicMappings();
        List<FullServerNicMappings> reverseFullServerNicMappigns = Lists.newArrayList();
        for (FullServerNicMappings nicMapping : fullServerNicMappings) {
            FullServerNicMappings fullServerNicMapping = new FullServerNicMappings();
            fullServerNicMapping.setSourceNic(nicMapping.getTargetNic());
            fullServerNicMapping.setTargetNic(nicMapping.getSourceNic());
            reverseFullServerNicMappigns.add(fullServerNicMapping);
        }
        ArrayOfFullServerNicMappings arrayOfReverseNicMapping = new ArrayOfFullServerNicMappings();
        arrayOfReverseNicMapping.getFullServerNicMappings().addAll(reverseFullServerNicMappigns);
        reverJobInfo.getOptions().getSystemStateOptions().setNicMappings(arrayOfReverseNicMapping);
    }

    private void clearBackUpConnectionTargetState(JobInfo clonedJobInfo) {
        clonedJobInfo.getJobPersistedState().getFullServerPersistedState()
                .getBackupConnectionPersistedState().setInitialMirrorComplete(false);
    }

    private void reverseReservedAddressOfSystemState(JobInfo clonedJobInfo, String sourceReservedAddress,
            String targetReservedAddress) {
        clonedJobInfo.getOptions().getSystemStateOptions().setSourceReservedAddress(targetReservedAddress);
        clonedJobInfo.getOptions().getSystemStateOptions().setTargetReservedAddress(sourceReservedAddress);
    }

    private void reverseUniqueId(JobInfo clonedJobInfo, String sourceUniqueId, String targetUniqueId) {
        clonedJobInfo.setSourceUniqueId(targetUniqueId);
        clonedJobInfo.setTargetUniqueId(sourceUniqueId);
    }

    private void reverseNetworkId(JobInfo clonedJobInfo, String sourceNetworkId, String targetNetworkId) {
        clonedJobInfo.setSourceNetworkId(targetNetworkId);
        clonedJobInfo.setTargetNetworkId(sourceNetworkId);
    }

    /**
     * Either port may be null; a null is carried across to the opposite side unchanged.
     */
    private void reverseManagementPort(JobInfo clonedJobInfo, Integer sourceManagementPort, Integer targetManagementPort) {
        clonedJobInfo.setSourceManagementPort(targetManagementPort);
        clonedJobInfo.setTargetManagementPort(sourceManagementPort);
    }

    private void reverseHostURI(JobInfo clonedJobInfo, String sourceHostUri, String targetHostUri) {
        clonedJobInfo.setSourceHostUri(targetHostUri);
        clonedJobInfo.setTargetHostUri(sourceHostUri);

    }

    public void failoverJobOnReverse(FailoverOptions parameters) throws Exception {
        try {
            // Targets the job identified by jobIdGuid on the source's job manager.
            this.getSourceJobManagerService().failover(jobIdGuid, parameters);
        } catch (Exception e) {
            jobLog.error("Error in performing cutover of job on the source", e);
            throw new RuntimeException(e);
        }

    }

    public ArrayOfJobInfo getJobs() {
        ArrayOfJobInfo jobInfosOnSource = new ArrayOfJobInfo();
        try {
            // Any failure, including a proxy or remote error, is logged and rethrown, so an empty
            // result means the source has no jobs.
            jobInfosOnSource.getJobInfo().addAll(this.getSourceJobManagerService().getJobs().getJobInfo());
        } catch (Exception e) {
            jobLog.error("Error in getting jobs from the source", e);
            throw new RuntimeException(e);
        }

        return jobInfosOnSource;
    }

    private IJobManagerPrivate getSourceJobManagerPrivateService() {
        // A new proxy is created on every call. This private interface is used only to submit the
        // reverse job, while failover and job listing go through IJobManager.
        return gateway.createDotNetProxy(IJobManagerPrivate.class, jobIdGuid.getValue(), sourceIPAdrress,"source");

    }

    private IJobManager getSourceJobManagerService() {
        return gateway.createDotNetProxy(IJobManager.class, jobIdGuid.getValue(), sourceIPAdrress,"source");
    }

}
