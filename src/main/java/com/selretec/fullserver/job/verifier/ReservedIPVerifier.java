/*
 * Verifies the reserved IP addresses chosen for a full-server job against the live network
 * configuration of both machines. onRun runs three checks on one VerificationStep. First, the
 * source reserved address must exist on the source. Second, both reserved addresses are looked up
 * and checked for DHCP. Third, the NICs carrying them must appear as a pair in the job's NIC
 * mappings. Each later check runs only while the status is SUCCESS or WARNING, and it overwrites
 * the status and message when it finds a problem. Each check fetches the address and NIC lists
 * afresh from the ManagementServiceProvider.
 */
package com.selretec.fullserver.job.verifier;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfstring;
import com.selretec.job.serviceproviders.ManagementServiceProvider;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;
import com.selretec.utils.logging.LoggingManager;

import contract.jobs.doubletake.VerificationStep;

import java.util.List;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core.NetworkInterfaceInfo;
import org.datacontract.schemas._2004._07.doubletake_core.UnicastIPAddressInfo;
import org.datacontract.schemas._2004._07.doubletake_core_contract.FullServerNicMappings;
import org.datacontract.schemas._2004._07.doubletake_jobs.SystemStateOptions;
import org.datacontract.schemas._2004._07.doubletake_jobs.VerificationStatus;

public class ReservedIPVerifier extends Verifier {

  private String sourceReservedIP;
  private ManagementServiceProvider managementServiceProvider;
  private String targetReservedIP;
  private boolean wanFailover;
  private List<FullServerNicMappings> nicMappings;
  private static Log log = LoggingManager.getStaticLogger(ReservedIPVerifier.class);

  public ReservedIPVerifier(VerificationActivity ownerActivity,
      SystemStateOptions systemStateOptions,
      ManagementServiceProvider managementServiceProvider) {
    super(ownerActivity);
    // The reserved addresses, WAN flag and NIC mappings are read from the options once here and
    // used by every later check.
    this.sourceReservedIP = systemStateOptions.getSourceReservedAddress();
    this.targetReservedIP = systemStateOptions.getTargetReservedAddress();
    this.wanFailover = systemStateOptions.isIsWanFailover();
    this.nicMappings = systemStateOptions.getNicMappings().getFullServerNicMappings();
    this.managementServiceProvider = managementServiceProvider;
  }

  @Override
  protected void onRun(VerificationStep vstep) throws Exception {
    vstep.setProgress(25);
    getOwnerActivity().updateVerificationStep(vstep);

    // This check always sets ERROR, WARNING or SUCCESS, so the gates below test its outcome, and
    // an ERROR skips both remaining checks.
    verifyReservedIPAddresses(vstep);
    if (vstep.getStatus().equals(VerificationStatus.SUCCESS) ||
        vstep.getStatus().equals(VerificationStatus.WARNING)) {
      verifyDHCPConfiguration(vstep);
    }

    // The status is tested again because the DHCP check sets ERROR when the target reserved
    // address is missing; a WARNING from either earlier check still lets the NIC check run.
    if (vstep.getStatus().equals(VerificationStatus.SUCCESS) ||
        vstep.getStatus().equals(VerificationStatus.WARNING)) {
      verifyReservedIPOnSameNicMapping(vstep);
    }

    vstep.setProgress(100);
    getOwnerActivity().updateVerificationStep(vstep);
  }

  private void verifyReservedIPAddresses(VerificationStep vstep) {
    List<UnicastIPAddressInfo> sourceIPList = getIPsFromSource();
    // The count covers the addresses of all source NICs together, so one NIC with two addresses is
    // not single; if the lookup below succeeds on a one-entry list, the reserved address is the
    // source's only address.
    boolean isSingleIP = sourceIPList.size() == 1;
    try {
      // Iterables.find throws NoSuchElementException when no address string matches, and that is
      // the only failure detected here.
      verifySourceReservedIPisInList(sourceIPList, sourceReservedIP);
    } catch (java.util.NoSuchElementException ex) {
      log.error("Invalid Reserved IP address for source selected");
      vstep.setStatus(VerificationStatus.ERROR);
      vstep.setMessageKey("FullServerReservedIPError");
      return;
    }

    // Without WAN failover, a reserved address that is the source's only address gives WARNING
    // with just the source address as parameter; otherwise the result is SUCCESS with both
    // addresses. With WAN failover the result is SUCCESS with both addresses whatever the count.
    if (!wanFailover) {
      if (isSingleIP) {
        log.warn("Invalid Reserved IP address selected as reserved IP are the only IPs");
        vstep.setStatus(VerificationStatus.WARNING);
        vstep.setMessageKey("ReservedIPWontBeFailedOver");
        ArrayOfstring messageParam = new ArrayOfstring();
        messageParam.getString().add(sourceReservedIP);
        vstep.setMessageFormatParameters(messageParam);
      } else {
        log.info("Reserved IP tested. All other IPs except reserved IP will not be failed over");

        vstep.setStatus(VerificationStatus.SUCCESS);
        vstep.setMessageKey("ReservedIPAddressesWontFailOver");
        ArrayOfstring messageParam = new ArrayOfstring();
        messageParam.getString().add(sourceReservedIP);
        messageParam.getString().add(targetReservedIP);
        vstep.setMessageFormatParameters(messageParam);
      }
    } else if (wanFailover) {
      log.info("WAN failover selected. IP will not failover");
      vstep.setStatus(VerificationStatus.SUCCESS);
      vstep.setMessageKey("ReservedIPAddresses");
      ArrayOfstring messageParam = new ArrayOfstring();
      messageParam.getString().add(sourceReservedIP);
      messageParam.getString().add(targetReservedIP);
      vstep.setMessageFormatParameters(messageParam);
    }
  }

  private void verifyReservedIPOnSameNicMapping(VerificationStep vstep) {
    // Both NIC lists are fetched again here, and a reserved address found on no NIC makes
    // getNicNameFomIP throw NoSuchElementException out of onRun.
    List<NetworkInterfaceInfo> ipListFromTarget = managementServiceProvider.getIPListFromTarget();
    List<NetworkInterfaceInfo> ipListFromSource = managementServiceProvider.getIPListFromSource();

    String targetNicName = getNicNameFomIP(ipListFromTarget, targetReservedIP);
    String sourceNicName = getNicNameFomIP(ipListFromSource, sourceReservedIP);

    // Example: a source reserved address on NIC "A" and a target one on "B" pass only if
    // nicMappings holds an entry with source NIC "A" and target NIC "B"; otherwise the step fails
    // with ERROR, taking both NIC names as parameters.
    if (!verifyReservedIpIsOnSameNicMapping(targetNicName, sourceNicName)) {
      log.info("Reserved IP Address Not on Same NicMapping");
      vstep.setStatus(VerificationStatus.ERROR);
      vstep.setMessageKey("ReservedIPAddressesNotOnSameNicMapping");
      ArrayOfstring messageParam = new ArrayOfstring();
      messageParam.getString().add(sourceNicName);
      messageParam.getString().add(targetNicName);
      vstep.setMessageFormatParameters(messageParam);
    }

  }

  /**
   * True if any mapping matches both names exactly with equals, which is case-sensitive. Duplicate
   * matching entries make no difference, and an empty mapping list returns false.
   */
  private boolean verifyReservedIpIsOnSameNicMapping(String targetNicName, String sourceNicName) {

    Predicate<FullServerNicMappings> fullserverMappings =
        new Predicate<FullServerNicMappings>() {

          @Override
          public boolean apply(FullServerNicMappings input) {
            if (input.getSourceNic().equals(sourceNicName)
                && input.getTargetNic().equals(targetNicName))
              return true;

            return false;
          }
        };

    return Lists.newArrayList(Iterables.filter(nicMappings, fullserverMappings)).size() > 0;
  }

  private void verifyDHCPConfiguration(VerificationStep vstep) {
    // The source lookup is not guarded, so if the freshly fetched source list lacks the reserved
    // address, its NoSuchElementException propagates out of onRun. A missing target address
    // becomes ERROR below instead.
    List<UnicastIPAddressInfo> sourceIPList = getIPsFromSource();
    List<UnicastIPAddressInfo> targetIPList = getIPsFromTarget();
    UnicastIPAddressInfo sourceReservedInfo = verifySourceReservedIPisInList(sourceIPList,
        sourceReservedIP);
    UnicastIPAddressInfo targetReservedInfo;
    try {
      targetReservedInfo = verifySourceReservedIPisInList(targetIPList,
          targetReservedIP);
    } catch (NoSuchElementException ex) {
      // the lookup throws rather than returning null when the address is absent
      targetReservedInfo = null;
    }
    if (targetReservedInfo == null) {
      log.error("Invalid Reserved IP address for target selected");
      vstep.setStatus(VerificationStatus.ERROR);
      vstep.setMessageKey("FullServerReservedIPError");
      return;
    }
    // The source is checked before the target, so when both use DHCP only the source address is
    // named. Either DHCP warning replaces the message set by the first check; if neither uses
    // DHCP, the first check's status and message stand.
    if (sourceReservedInfo.isIsDHCP()) {
      log.warn("Source Reserved IP is not a static IP. IP failover will not take place");
      vstep.setStatus(VerificationStatus.WARNING);
      vstep.setMessageKey("NonStaticReservedIP");
      ArrayOfstring messageParam = new ArrayOfstring();
      messageParam.getString().add(sourceReservedIP);
      vstep.setMessageFormatParameters(messageParam);
      return;
    }
    if (targetReservedInfo.isIsDHCP()) {
      log.warn("Source Reserved IP is not a static IP. IP failover will not take place");
      vstep.setStatus(VerificationStatus.WARNING);
      vstep.setMessageKey("NonStaticReservedIP");
      ArrayOfstring messageParam = new ArrayOfstring();
      messageParam.getString().add(targetReservedIP);
      vstep.setMessageFormatParameters(messageParam);
      return;
    }
  }

  private List<UnicastIPAddressInfo> getIPsFromTarget() {
    // Flattens every NIC's unicast addresses into one list, NIC by NIC in provider order;
    // Lists.transform is a lazy view, so newArrayList does the actual conversion.
    List<NetworkInterfaceInfo> ipListFromSource = managementServiceProvider.getIPListFromTarget();
    Function<NetworkInterfaceInfo, List<UnicastIPAddressInfo>> convert =
        new Function<NetworkInterfaceInfo, List<UnicastIPAddressInfo>>() {

          @Override
          public List<UnicastIPAddressInfo> apply(NetworkInterfaceInfo input) {
            return input.getIPAddresses().getUnicastIPAddressInfo();
          }
        };

    return Lists.newArrayList(Iterables.concat(Lists.transform(ipListFromSource, convert)));
  }

  private List<UnicastIPAddressInfo> getIPsFromSource() {
    // This is the same flattening over the source NIC list; the first and second checks each call
    // it, so each works from its own fetch.
    List<NetworkInterfaceInfo> ipListFromSource = managementServiceProvider.getIPListFromSource();
    Function<NetworkInterfaceInfo, List<UnicastIPAddressInfo>> convert =
        new Function<NetworkInterfaceInfo, List<UnicastIPAddressInfo>>() {

          @Override
          public List<UnicastIPAddressInfo> apply(NetworkInterfaceInfo input) {
            return input.getIPAddresses().getUnicastIPAddressInfo();
          }
        };

    return Lists.newArrayList(Iterables.concat(Lists.transform(ipListFromSource, convert)));
  }

  /**
   * Serves both source and target lists: it returns the first entry whose address string exactly
   * equals the argument, which shadows the field of the same name. Different text for the same
   * address does not match, and an empty or non-matching list makes Iterables.find throw
   * NoSuchElementException.
   */
  private UnicastIPAddressInfo verifySourceReservedIPisInList(
      List<UnicastIPAddressInfo> sourceIPList, String sourceReservedIP) {
    Predicate<UnicastIPAddressInfo> checkIPPresent = new Predicate<UnicastIPAddressInfo>() {

      @Override
      public boolean apply(UnicastIPAddressInfo input) {
        if (input.getIPAddress().equals(sourceReservedIP)) {
          return true;
        }
        return false;
      }
    };

    return Iterables.find(sourceIPList, checkIPPresent);
  }

  private String getNicNameFomIP(
      List<NetworkInterfaceInfo> ipListFromMachine, final String sourceReservedIP) {
    // Reuses the address lookup as a per-NIC test, turning its NoSuchElementException into false.
    Predicate<NetworkInterfaceInfo> convert = new Predicate<NetworkInterfaceInfo>() {

      @Override
      public boolean apply(NetworkInterfaceInfo input) {
        try {
          verifySourceReservedIPisInList(input.getIPAddresses().getUnicastIPAddressInfo(),
              sourceReservedIP);
        } catch (NoSuchElementException e) {
          return false;
        }
        return true;
      }
    };

    Iterable<NetworkInterfaceInfo> filter =
        Iterables.filter(ipListFromMachine, convert);

    // Takes the first NIC that carries the address; iterator().next() throws
    // NoSuchElementException when none does.
    return filter.iterator().next().getName();
  }

  @Override
  public VerificationStep computeInitialUpdate() {
    // The step starts IN_PROGRESS at 0% and is not fixable, with both message and title using the
    // title key.
    VerificationStep vstep = new VerificationStep();
    vstep.setCanFix(false);
    vstep.setId("FullServerReservedIPVerifier");
    vstep.setIndex(getStepNumber());
    vstep.setMessageFormatParameters(null);
    vstep.setMessageKey("ReservedIPAddressesTitleKey");
    vstep.setProgress(0);
    vstep.setStatus(VerificationStatus.IN_PROGRESS);
    vstep.setTitleKey("ReservedIPAddressesTitleKey");
    return vstep;
  }

}
