package com.selretec.common.managementserviceapi;

import org.datacontract.schemas._2004._07.doubletake_core.ProductInfo;

/**
 * Name, version and activation of the product installed on this server.
 */
public interface InstalledProductInfo {

    ProductInfo getProductInfo();
}
