/*
 * Describes the local appliance as both a server and an installed product. getServerInfo returns
 * the resolved hostname, the machine GUID and otherwise fixed values. getProductInfo builds an
 * activation status from license validation, a product name, a unique ID from the machine GUID,
 * and a version read from a bundled resource file. The hostname lookup goes through a memoizing
 * supplier, so it resolves at most once per instance after it first succeeds.
 */
package com.selretec.uvra.domain;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;
import com.microsoft.schemas._2003._10.serialization.Guid;
import com.selretec.common.configuration.ManagementServiceConfiguration;
import com.selretec.common.licensing.ActivationInfo;
import com.selretec.common.licensing.ActivationMapper;
import com.selretec.common.managementserviceapi.InstalledProductInfo;
import com.selretec.common.managementserviceapi.LocalServerInfo;
import com.selretec.common.utils.MachineGuid;
import com.selretec.licensing.LicenseReader;
import com.selretec.utils.logging.LoggingManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;

import javax.inject.Inject;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core.ActivationCode;
import org.datacontract.schemas._2004._07.doubletake_core.ActivationStatus;
import org.datacontract.schemas._2004._07.doubletake_core.ArrayOfNetworkInterfaceInfo;
import org.datacontract.schemas._2004._07.doubletake_core.OperatingSystemInfo;
import org.datacontract.schemas._2004._07.doubletake_core.ProductInfo;
import org.datacontract.schemas._2004._07.doubletake_core.ProductVersion;
import org.datacontract.schemas._2004._07.doubletake_core.ServerInfo;

public class PortableServerInfo implements LocalServerInfo, InstalledProductInfo {

    private static Log log = LoggingManager.getStaticLogger( PortableServerInfo.class );

    private final LicenseReader licenseReader;
    private final MachineGuid machineGuid;
    private final ManagementServiceConfiguration managementServiceConfiguration;
    /**
     * Memoized wrapper around getHostname; a lookup that throws is not cached, so the next call
     * tries again.
     */
    private final Supplier<String> hostnameSupplier;

    @Inject
    public PortableServerInfo(
            LicenseReader licenseReader,
            MachineGuid machineGuid,
            ManagementServiceConfiguration managementServiceConfiguration) {
        this.licenseReader = licenseReader;
        this.machineGuid = machineGuid;
        this.managementServiceConfiguration = managementServiceConfiguration;

        // the hostname is resolved once and then cached
        this.hostnameSupplier = Suppliers.memoize( new Supplier<String>() {

            @Override
            public String get() {
                return getHostname();
            }

        } );
    }

    /**
     *
     * @return the hostname for this server
     */
    String getHostname() {
        try {
            return InetAddress.getLocalHost().getCanonicalHostName();
        }
        catch ( Exception e ) {
            // Propagates the lookup failure to the caller as an unchecked exception; no fallback
            // hostname is used.
            throw Throwables.propagate( e );
        }
    }

    public ProductInfo getProductInfo() {
        ProductInfo productInfo = new ProductInfo();

        // get product activation and name
        try {
            // Any failure in validation, mapping or reading the GUID is rethrown and fails the
            // whole call, unlike the version section below, which only logs.
            ActivationInfo info = this.licenseReader.runValidation();

            ActivationStatus activationStatus = new ActivationMapper().ToContract(info);

            productInfo.setActivationStatus(activationStatus);

            String defaultProductName = "UVRA";
            // The fallback name depends on whether the collector is enabled.
            if ( this.managementServiceConfiguration.isCollectorEnabled() ) {
                defaultProductName = "Double-Take Reporting Service";
            }

            // The first activation code's product name wins; the fallback is used only when there
            // are no codes.
            productInfo.setName( activationStatus.getCodes().getActivationCode().size() > 0
                    ? ( (ActivationCode) activationStatus.getCodes().getActivationCode().get( 0 ) ).getProductName()
                            : defaultProductName );
            productInfo.setUniqueId( this.machineGuid.getMachineGuid().getValue() );
        }
        catch ( Exception e ) {
            throw new RuntimeException( e );
        }

        // get the version from the bundled version file
        ProductVersion version = new ProductVersion();
        try{
            // Only the first line is read, and it must hold five dot-separated integers:
            // "8.1.0.500.0" gives major 8, minor 1, service pack 0, build 500, hotfix 0.
            InputStream in = getClass().getResourceAsStream("/ManagementService.version");
            BufferedReader applianceBuildVersion=new BufferedReader(new InputStreamReader(in));
            String applianceVersion = applianceBuildVersion.readLine();
            // The stream is closed only on this success path; an exception from readLine skips the
            // close.
            in.close();

            // With fewer than five parts or a non-numeric part, the exception is logged and no
            // version is set on productInfo; a missing resource fails the same way.
            if (applianceVersion != null) {
                applianceVersion = applianceVersion.trim();
                String[] versionParts = applianceVersion.split("\\.");
                version.setMajor( Integer.valueOf( versionParts[0] ) );
                version.setMinor( Integer.valueOf( versionParts[1] ) );
                version.setServicePack( Integer.valueOf( versionParts[2] ) );
                version.setBuild( Integer.valueOf( versionParts[3] ) );
                version.setHotfix( Integer.valueOf( versionParts[4] ) );
                productInfo.setVersion( version );
                // The same ProductVersion object is used as both the product version and the
                // management service version.
                productInfo.setManagementServiceVersion( version );
            }
            else {
                log.error( "Error getting management service Version, found null version." );
            }
        }
        catch (Exception e ) {
            log.error( "Error getting management service version", e );
        }

        return productInfo;
    }

    @Override
    public ServerInfo getServerInfo() {
        ServerInfo info = new ServerInfo();

        // The BIOS GUID is a new Guid holding the machine GUID's value.
        Guid guid = new Guid();
        guid.setValue( machineGuid.getMachineGuid().getValue());

        // Name and fully qualified domain both come from the same memoized canonical hostname.
        info.setName( hostnameSupplier.get() );
        info.setFullyQualifiedDomain( hostnameSupplier.get() );
        info.setBiosGuid( guid );
        info.setNetworkInterfaces( new ArrayOfNetworkInterfaceInfo() );
        info.setDomain( "" );
        info.setIsClustered( false );
        info.setIsSBS( false );
        // Apart from the GUID and names, every field is fixed: no interfaces, empty domain and OS
        // version, VMware-hosted, replication enabled.
        info.setIsHostedByVMware( true );
        info.setIsHostedByHyperV( false );
        info.setIsHyperVHost( false );
        info.setIsReplicationEnabled( true );
        OperatingSystemInfo osInfo = new OperatingSystemInfo();
        osInfo.setVersionString("");
        info.setOperatingSystem(osInfo);
        return info;
    }

}
