package com.selretec.common.managementserviceapi;

import org.datacontract.schemas._2004._07.doubletake_jobs.ArrayOfJobInfo;

/**
 * The jobs this management service holds, as the service reports them.
 */
public interface LvraJobsDataAccess {

    ArrayOfJobInfo getJobs();
}
