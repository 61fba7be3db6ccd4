/*
 * Decides from the source server's operating system details whether the source can be used, and
 * reports the result as a verification step. onRun fetches the OperatingSystemInfo from
 * ManagementServiceProvider and rejects the source through isOSSupported. For supported systems it
 * uses isSles10WithEvms to downgrade success to a warning when a SLES 10 source has a volume
 * labelled under /dev/evms/. Any exception inside the check becomes a warning. The finally block
 * sends the final update at progress 100 on every path through the try, including that warning
 * return.
 */
package com.selretec.uvra.job.verifier;

import com.selretec.job.serviceproviders.ManagementServiceProvider;
import com.selretec.job.verifier.VerificationActivity;
import com.selretec.job.verifier.Verifier;
import com.selretec.utils.logging.LoggingManager;

import contract.jobs.doubletake.VerificationStep;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core.OperatingSystemInfo;
import org.datacontract.schemas._2004._07.doubletake_core.Volume;
import org.datacontract.schemas._2004._07.doubletake_jobs.VerificationStatus;

public class SourceOSVerifier extends Verifier {
   private static Log log = LoggingManager.getStaticLogger(SourceOSVerifier.class);
   private ManagementServiceProvider managementServiceProvider;

   public SourceOSVerifier(VerificationActivity ownerActivity, ManagementServiceProvider managementServiceProvider) {
     super(ownerActivity);
     this.managementServiceProvider = managementServiceProvider;
   }

   @Override
   public VerificationStep computeInitialUpdate() {
     VerificationStep vstep = new VerificationStep();
     vstep.setCanFix(false);
     vstep.setId("LvraSourceOSVerifier");
     vstep.setIndex(getStepNumber());
     vstep.setMessageFormatParameters(null);
     vstep.setMessageKey("LvraSourceOSMessageKeyInProgress");
     vstep.setProgress(0);
     vstep.setStatus(VerificationStatus.IN_PROGRESS);
     vstep.setTitleKey("LvraSourceOSTitleKey");
     return vstep;
   }

   @Override
   protected void onRun(VerificationStep vstep) throws Exception {
     vstep.setProgress(25);
     getOwnerActivity().updateVerificationStep(vstep);
     
     // This lookup sits outside the try, so an exception while fetching source info propagates
     // from onRun instead of becoming a warning, and no 100% update is sent for it.
     OperatingSystemInfo operatingSystem = managementServiceProvider.getSourceServerInfo().getOperatingSystem();
     
     try {
       // The volume list is fetched only for supported systems, through a second call to
       // getSourceServerInfo.
       if (isOSSupported(operatingSystem)) {
         // If SLES 10 with EVMS volumes
         if (isSles10WithEvms(operatingSystem,
                              managementServiceProvider.getSourceServerInfo().getVolumes().getVolume())) {
           vstep.setStatus(VerificationStatus.WARNING);
           vstep.setMessageKey("LvraSourceOSMessageKeyWarnSles10WithEvms");
         } else {
           vstep.setStatus(VerificationStatus.SUCCESS);
           vstep.setMessageKey("LvraSourceOSMessageKeySuccess");
         }
       } else {
         log.error("The source operating system is not supported.");
         vstep.setStatus(VerificationStatus.ERROR);
         vstep.setMessageKey("LvraSourceOSMessageKeyFailure");
       }
     } catch (Exception e) {
       // Report a warning on any kind of exception and return.
       log.warn("The source operating system could not be determined.", e);
       vstep.setStatus(VerificationStatus.WARNING);
       vstep.setMessageKey("LvraSourceOSMessageKeyUnexpectedError");
       return;
     } finally {
       // This runs after the catch block's return as well, so the warning status still reaches the
       // owning activity.
       vstep.setProgress(100);
       getOwnerActivity().updateVerificationStep(vstep);
     }
   }
   
   /**
    * Both conditions must hold. The servicePack text must contain "SUSE Linux Enterprise Server
    * 10", matched case-sensitively, and at least one volume label must start with "/dev/evms/".
    * The loop returns true on the first such volume.
    */
   boolean isSles10WithEvms(OperatingSystemInfo operatingSystem, List<Volume> volumes) {
     
     if (!operatingSystem.getServicePack().contains("SUSE Linux Enterprise Server 10")) {
       return false;
     }
     
     for (Volume volume : volumes) {
       if (volume.getLabel().startsWith("/dev/evms/")) {
         return true;
       }
     }
     
     return false;
   }
   
   // Windows and RHEL/CentOS 4 sources are not supported
   protected boolean isOSSupported(OperatingSystemInfo operatingSystem) {
     // Windows is detected in versionString, while the Red Hat or CentOS family and its version
     // are read from servicePack. Both family searches ignore case.
     String versionString = operatingSystem.getVersionString();
     String servicePack = operatingSystem.getServicePack();
     Matcher windowsMatcher = Pattern.compile("windows", Pattern.CASE_INSENSITIVE).matcher(versionString);
     Matcher rhelCentosmatcher = Pattern.compile("Redhat|Centos", Pattern.CASE_INSENSITIVE).matcher(servicePack);
     // The first run of digits in servicePack is taken as the major version. For example, "CentOS
     // release 4.8" yields 4 and is rejected, while "CentOS release 5.5" yields 5 and is accepted.
     Matcher versionmatcher = Pattern.compile("\\d+").matcher(servicePack);
     int versionNumber;
     boolean isWindows = windowsMatcher.find();
     boolean isRhel4 = false;
     if (rhelCentosmatcher.find() && versionmatcher.find()) {
       // A digit run too long for an int makes Integer.valueOf throw NumberFormatException, which
       // onRun turns into a warning.
       versionNumber = Integer.valueOf(versionmatcher.group());
       if (versionNumber == 4) {
         isRhel4 = true;
       }
     }
     // Any other combination, including empty strings, counts as supported.
     if (isWindows || isRhel4) {
       return false;
     }
     return true;
   }
}
