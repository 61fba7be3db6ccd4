package com.selretec.common.managementserviceapi;

/**
 * Name, version and activation of the product installed on this server.
 */
public interface InstalledProductInfo {
}
