/*
 * Web service interface for one private job manager operation, which creates a job from an
 * existing job's info and credentials.
 */
package contract.jobs.doubletake;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobCredentials;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobInfo;

@WebService(name = "IJobManagerPrivate")
public interface IJobManagerPrivate {

    /**
     * The wire name differs in case from the Java method name, and the operation returns no value.
     */
    @WebMethod(operationName = "CreateFromExistingJob")
    public void createFromExistingJob(
        @WebParam(name = "jobInfo")
        JobInfo jobInfo,
        @WebParam(name = "jobCredentials")
        JobCredentials jobCredentials);

}
