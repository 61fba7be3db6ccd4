// Stand-in for the metered-usage billing client, which reports the protected servers of a
// subscription licence to the billing service. That service cannot be had here: this stand-in only
// logs each call and reports nothing.
package com.selretec.common.licensing.dtmu;

import com.selretec.utils.logging.LoggingManager;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobInfo;

/**
 * cacheSourceInfo reads only the job's source host URI for its log line and keeps nothing.
 */
public class DtMeteredUsageReporting {

    private static Log log = LoggingManager.getStaticLogger(DtMeteredUsageReporting.class);

    public void initialize() {
        log.info("Metered-usage reporting is not available; no usage is reported.");
    }

    public void stop() {
        log.info("Metered-usage reporting stopped.");
    }

    public void cacheSourceInfo(JobInfo jobInfo) {
        log.info("Metered-usage reporting is not available; source " + jobInfo.getSourceHostUri() + " is not reported.");
    }
}
