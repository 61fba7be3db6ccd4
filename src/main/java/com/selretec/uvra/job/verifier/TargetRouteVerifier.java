/*
 * Validates the target route address and reports the result as a verification step. onRun applies
 * checks in a fixed order and stops at the first one that fails. An address equal to the source
 * address is an error, and so is a malformed or disallowed address as judged by
 * isValidTargetRoute. An address marked DHCP on one of the given interfaces is a warning. A route
 * that CoreEngineProvider cannot verify is an error, and anything else succeeds. Any exception
 * becomes a warning, and the finally block always sends the final update at progress 100.
 */
package com.selretec.uvra.job.verifier;

import com.google.common.base.Strings;
import com.google.common.net.InetAddresses;
import com.selretec.job.serviceproviders.CoreEngineProvider;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;
import com.selretec.utils.logging.LoggingManager;

import contract.jobs.doubletake.VerificationStep;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core.NetworkInterfaceInfo;
import org.datacontract.schemas._2004._07.doubletake_core.UnicastIPAddressInfo;
import org.datacontract.schemas._2004._07.doubletake_jobs.VerificationStatus;

public class TargetRouteVerifier extends Verifier {
	private static Log log = LoggingManager.getStaticLogger(TargetRouteVerifier.class);
	/**
	 * Compared case-insensitively, as text, with targetAddress at the start of onRun.
	 */
	private String sourceAddress;
	private String targetAddress;
	/**
	 * Searched by isTargetDHCP for an interface address string equal to the target address.
	 */
	private List<NetworkInterfaceInfo> networkInterfaceInfos;
	private CoreEngineProvider coreEngineProvider;

	public TargetRouteVerifier(VerificationActivity ownerActivity, String sourceAddress, String targetAddress,
			List<NetworkInterfaceInfo> networkInterfaceInfos, CoreEngineProvider coreEngineProvider) {
		super(ownerActivity);
		this.sourceAddress = sourceAddress;
		this.targetAddress = targetAddress;
		this.networkInterfaceInfos = networkInterfaceInfos;
		this.coreEngineProvider = coreEngineProvider;
	}

	@Override
	public VerificationStep computeInitialUpdate() {
		VerificationStep vstep = new VerificationStep();
		vstep.setCanFix(false);
		vstep.setId("TargetRouteVerifier");
		vstep.setIndex(getStepNumber());
		vstep.setMessageFormatParameters(null);
		vstep.setMessageKey("TargetRouteMessageKeyInProgress");
		vstep.setProgress(0);
		vstep.setStatus(VerificationStatus.IN_PROGRESS);
		vstep.setTitleKey("TargetRouteTitleKey");
		return vstep;
	}

	@Override
	protected void onRun(VerificationStep vstep) throws Exception {
		vstep.setProgress(25);
		getOwnerActivity().updateVerificationStep(vstep);

		try {
			// The comparison is purely textual; a null sourceAddress throws here and ends as the
			// unexpected-error warning.
			if (sourceAddress.equalsIgnoreCase(targetAddress)) {
				log.error("The target route address cannot be the same as source address.");
				vstep.setStatus(VerificationStatus.ERROR);
				vstep.setMessageKey("TargetRouteMessageKeySourceRouteFailure");
			} else if (!isValidTargetRoute(targetAddress) ){
				vstep.setStatus(VerificationStatus.ERROR);
				vstep.setMessageKey("TargetRouteMessageKeyInvalidRouteFailure");
			} else if (isTargetDHCP(targetAddress)) {
				log.error("The target route address cannot be the same as source address.");
				vstep.setStatus(VerificationStatus.WARNING);
				vstep.setMessageKey("TargetRouteMessageKeyDHCPWarning");
			} else if (!canSourceConnectToTargetUsingTargetRoute()) {
				log.error("The source : " + coreEngineProvider.getSourceIPAddress() + "is unable to connect to target engine with the target route : "
						+ coreEngineProvider.getTargetIPAddress());
				vstep.setStatus(VerificationStatus.ERROR);
				vstep.setMessageKey("TargetRouteMessageKeyConnectToTargetRouteFailure");
			} else {
				vstep.setStatus(VerificationStatus.SUCCESS);
				vstep.setMessageKey("TargetRouteMessageKeySuccess");
			}
		} catch (Exception e) {
			// Report a warning on any kind of exception and return.
			log.warn("The target route could not be determined.", e);
			vstep.setStatus(VerificationStatus.WARNING);
			vstep.setMessageKey("TargetRouteMessageKeyUnexpectedError");
			return;
		} finally {
			// This also runs after the catch block's return, so the warning reaches the owning
			// activity.
			vstep.setProgress(100);
			getOwnerActivity().updateVerificationStep(vstep);
		}
	}

	protected boolean canSourceConnectToTargetUsingTargetRoute() {
		return coreEngineProvider.verifyTargetRoute();
	}

	/**
	 * The parameter receives the target address from onRun. The method returns true only when some
	 * interface lists that exact address string and flags it as DHCP.
	 */
	protected boolean isTargetDHCP(String sourceAddress) {
		for (NetworkInterfaceInfo networkInterfaceInfo : networkInterfaceInfos) {
			List<UnicastIPAddressInfo> unicastIPAddressInfos = networkInterfaceInfo.getIPAddresses()
					.getUnicastIPAddressInfo();
			for (UnicastIPAddressInfo unicastIPAddressInfo : unicastIPAddressInfos) {
				if (unicastIPAddressInfo.getIPAddress().equals(sourceAddress) && unicastIPAddressInfo.isIsDHCP()) {
					return true;
				}
			}
		}
		return false;
	}

	protected boolean isValidTargetRoute(String targetAddress) {
		final String IPV4_PATTERN = "\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}";
		final Pattern pattern = Pattern.compile(IPV4_PATTERN);
	
		if (Strings.isNullOrEmpty(targetAddress) || targetAddress.trim().isEmpty()) {
			log.error("Target route cannot be empty, null or localhost");
			return false;
		}
		
		// Anything InetAddresses does not parse as a literal is treated as a hostname. It is
		// accepted without any lookup unless it is an out-of-range dotted quad or "localhost" in
		// any letter case; for example, "target-host" passes.
		if (!InetAddresses.isInetAddress(targetAddress)) {
			// Hostname is specified, check format
			Matcher matcher = pattern.matcher(targetAddress);
			if (matcher.matches()) {
				// IPv4 format, out of range
				log.error("Target route " + targetAddress + " is an out of range IPv4 address");
				return false;
			}
			
			if (targetAddress.equalsIgnoreCase("localhost")) {
				log.error("Target route " + "localhost" + " is not allowed");
				return false;
			}
				 
			return true;
		}
		
		// The string is already known to be a literal, so forString parses it without a name
		// lookup.
		InetAddress targetInetAddress = InetAddresses.forString(targetAddress);
		// IPv6 literals such as "::1" are rejected here, before the loopback check is reached.
		if (targetInetAddress instanceof Inet6Address) {
			// IPv6 address
			log.error("Target route " + targetAddress + " is an IPv6 address and is not supported");
			return false;
		}

		// This covers the whole 127.x.x.x range, for example 127.0.0.2.
		if (targetInetAddress.isLoopbackAddress())
		{
			log.error("Target route " + targetAddress + " is a loopback address");
			return false;
		}
		
		if (targetInetAddress.isAnyLocalAddress())
		{
			log.error("Target route " + targetAddress + " is a local address");
			return false;
		}
		
		if (targetAddress.startsWith("0."))
		{
			// 0.0.0.0-0.255.255.255 contains 0.0.0.0, which is any local address
			log.error("Target route " + targetAddress + " is a local address and is not allowed");
			return false;
		}
		
		return true;
	}
}
