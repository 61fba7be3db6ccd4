/*
 * Warns when either the target (read from LocalServerInfo) or the source (read from
 * ManagementServiceProvider) reports a fully qualified domain that looks like localhost. The
 * target is checked first; if it matches, the step ends with a WARNING and the source is never
 * queried. Otherwise progress 20 is published, the source is checked, and the step finishes as
 * WARNING or SUCCESS at progress 100.
 */
package com.selretec.uvra.job.verifier;

import com.selretec.common.managementserviceapi.LocalServerInfo;
import com.selretec.job.serviceproviders.ManagementServiceProvider;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;
import com.selretec.utils.logging.LoggingManager;

import contract.jobs.doubletake.VerificationStep;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core.ServerInfo;
import org.datacontract.schemas._2004._07.doubletake_jobs.VerificationStatus;

/**
 * Warns if the target or the source reports "localhost" as a hostname.
 */
public class LocalhostHostnameVerifier extends Verifier {

	private ManagementServiceProvider managementServiceProvider;

	private static Log log = LoggingManager.getStaticLogger(LocalhostHostnameVerifier.class);

    private LocalServerInfo localServerInfo;

	public LocalhostHostnameVerifier( VerificationActivity ownerActivity,
			ManagementServiceProvider managementServiceProvider,
			final LocalServerInfo localServerInfo) {
		super( ownerActivity );
		this.managementServiceProvider = managementServiceProvider;
		this.localServerInfo = localServerInfo;
	}

	@Override
	protected void onRun( VerificationStep vstep ) throws Exception {
		
		// Make sure we are not getting a target that reports localhost as hostname
        ServerInfo targetServerInfo = localServerInfo.getServerInfo();
        String targetHostName = targetServerInfo.getFullyQualifiedDomain();
		// Returning early on a target match skips the source lookup entirely, so a warning caused
		// by the target alone never involves the management service.
		if ( looksLikeLocalHostname( targetHostName )) {
            vstep.setStatus( VerificationStatus.WARNING );
            vstep.setMessageKey( "UvraLocalhostHostnameMessageKeyWarning" );
			vstep.setProgress( 100 );
            getOwnerActivity().updateVerificationStep( vstep );

			return;
		} else {
			// The intermediate progress of 20 is only published when the target check passes.
			vstep.setProgress( 20 );
			getOwnerActivity().updateVerificationStep( vstep );
		}
		
		// Make sure there is not a source that reports localhost as a hostname
		ServerInfo sourceServerInfo = managementServiceProvider.getSourceServerInfo();
		String sourceHostname = sourceServerInfo.getFullyQualifiedDomain();
		if ( looksLikeLocalHostname( sourceHostname ) ) {
			log.warn( "Source has hostname set to localhost." );

			vstep.setStatus( VerificationStatus.WARNING );
			vstep.setMessageKey( "UvraLocalhostHostnameMessageKeyWarning" );
			vstep.setProgress( 100 );
			getOwnerActivity().updateVerificationStep( vstep );
		} else {
			vstep.setStatus( VerificationStatus.SUCCESS );
			vstep.setMessageKey( "UvraLocalhostHostnameMessageKeySuccess" );
			vstep.setProgress( 100 );
			getOwnerActivity().updateVerificationStep( vstep );
		}
	}

    /**
     * matches() must cover the whole string. The name must begin with "localhost" followed either
     * by end of input or by a dot, and anything may come after. So "localhost" and
     * "localhost.localdomain" match, while "localhostname" and "mylocalhost" do not.
     */
    boolean looksLikeLocalHostname( String hostname ) {
       return hostname.matches( "localhost(?:\\Z|\\.).*" );
    }

	@Override
    public VerificationStep computeInitialUpdate() {
        // The step starts IN_PROGRESS at progress 0, cannot be auto-fixed, and takes its index
        // from getStepNumber.
        VerificationStep vstep = new VerificationStep();
        
        vstep.setCanFix( false );
        vstep.setId( "UvraLocalhostHostnameKeyVerifier" );
        vstep.setIndex( getStepNumber() );
        vstep.setMessageFormatParameters( null );
        vstep.setMessageKey( "UvraLocalhostHostnameMessageKeyInProgress" );
        vstep.setProgress( 0 );
        vstep.setStatus( VerificationStatus.IN_PROGRESS );
        vstep.setTitleKey( "UvraLocalhostHostnameTitleKey" );
        
        return vstep;
    }
}
