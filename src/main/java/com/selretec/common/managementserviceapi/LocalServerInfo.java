/*
 * Has a single query that returns the contract's ServerInfo record for the local machine.
 */
package com.selretec.common.managementserviceapi;

import org.datacontract.schemas._2004._07.doubletake_core.ServerInfo;

/**
 * Description of the server this management service runs on.
 */
public interface LocalServerInfo {

    ServerInfo getServerInfo();
}
