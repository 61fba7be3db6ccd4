package com.selretec.common.managementserviceapi;

/**
 * The jobs this management service holds, as the service reports them.
 */
public interface LvraJobsDataAccess {
}
