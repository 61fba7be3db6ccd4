/*
 * JAX-WS interface for a job manager: getJobs returns every job as an ArrayOfJobInfo, and failover
 * acts on one job chosen by its Guid.
 */
package com.doubletake.jobs.contract.jobmanageroperations;

import com.microsoft.schemas._2003._10.serialization.Guid;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import org.datacontract.schemas._2004._07.doubletake_jobs.ArrayOfJobInfo;
import org.datacontract.schemas._2004._07.doubletake_jobs.FailoverOptions;

@WebService(name = "IJobManager")
public interface IJobManager {

    /**
     * Declares no checked fault and returns nothing, so any failure reaches the caller only as an
     * unchecked exception.
     */
    @WebMethod(operationName = "Failover")
    public void failover(
        @WebParam(name = "jobId")
        Guid jobId,
        @WebParam(name = "options")
        FailoverOptions options);

    @WebMethod(operationName = "GetJobs")
    @WebResult(name = "GetJobsResult")
    public ArrayOfJobInfo getJobs();

}
