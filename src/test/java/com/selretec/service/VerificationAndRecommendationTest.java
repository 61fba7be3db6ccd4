/*
 * Runs the service's verify, recommend, recommend-failover and qualify commands for the UVRA and
 * LinuxFullServerFailover job types through a ServiceHarness rule and checks what they print. Each
 * test starts from an example job file, edits it by plain text replacement, has the harness write
 * the result as a file and passes that file's path to a command. The verify helper turns the
 * printed steps into "id status messageKey" strings so hasItem matchers can pick single steps out
 * of a run. A class-level temporary folder is registered with the harness as a 200 GiB datastore
 * named ds2, and the recommendation test expects its path to be chosen.
 */
package com.selretec.service;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.hasItems;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.selretec.stubs.remoteserver.RemoteServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VerificationAndRecommendationTest {
    /**
     * MULTILINE lets ^ match at every line start, and since . stops at a newline each match stays
     * within one printed step line; the groups come in the order id, messageKey, status, which
     * verify reorders.
     */
    private static final Pattern STEP = Pattern.compile(
            "^step <VerificationStep>.*<id>(.*)</id>.*<messageKey>(.*)</messageKey>.*<status>(.*)</status>", Pattern.MULTILINE);

    /**
     * A ClassRule creates the folder before any test instance is built, which matters because the
     * instance field below calls getRoot(), and TemporaryFolder throws if its folder is not yet
     * created; 214748364800 bytes is 200 × 1024³.
     */
    @ClassRule
    public static TemporaryFolder biggerDatastore = new TemporaryFolder();

    /**
     * A new harness is built for every test method, so a job created in one test is not set up by
     * the harness for another.
     */
    @Rule
    public ServiceHarness service = new ServiceHarness("<datastore name=\"ds2\" url=\"" + biggerDatastore.getRoot()
            + "\" capacity=\"214748364800\"/>\n");

    @Test
    public void verifiesTheOptionsOfBothJobTypesStepByStep() throws Exception {
        // Empty text and replacement hand the example over unedited.
        List<String> lvra = verify("UVRA", "lvra-create.xml", "", "");
        assertEquals(13, lvra.size());
        // Error steps are expected results here, not failures of the run; verify has already
        // checked that the run completed.
        assertThat(lvra, hasItems("UvraJobNameVerifier Success UvraJobNameMessageKeySuccess",
                "LvraSourceOSVerifier Success LvraSourceOSMessageKeySuccess",
                "UvraDiskSpaceVerifier Success UvraDiskSpaceMessageKeySuccess",
                "TargetRouteVerifier Error TargetRouteMessageKeyInvalidRouteFailure",
                "UvraEngineVerifier Error UvraEngineMessageKeyNoLicense"));

        List<String> fullServer = verify("LinuxFullServerFailover", "fullserver-create.xml", "", "");
        assertThat(fullServer, hasItems("FullServerJobNameVerifier Success FullServerJobNameMessageKeySuccess",
                "FullServerSingleJob Success VerificationDescriptionFullServerFailoverOnlyOneJobFoundOnServer",
                "UvraEngineVerifier Error UvraEngineMessageKeyNoLicense"));
        // the source's activation code has product code 69, the appliance's 34; the appliance's own has not
        List<String> backup = verify("LinuxFullServerFailover", "fullserver-backup-create.xml", "", "");
        assertThat(backup, hasItem("ActivationCodeCompatibility Warning VerificationActivationCodeCompatibilityFailure"));
        assertThat(verify("LinuxFullServerFailover", "fullserver-backup-create.xml", "<sourceReservedAddress>127.0.0.2",
                "<sourceReservedAddress>127.0.0.1"), hasItem("ActivationCodeCompatibility Success VerificationActivationCodeCompatibilitySuccess"));
        // No verifier may have thrown in any of the first three runs; the fourth run's steps are
        // not collected.
        for (String step : Iterables.concat(lvra, fullServer, backup)) {
            assertThat(step, not(containsString("UnhandledExceptionInVerifierMessageKey")));
        }
    }

    @Test
    public void recommendsOptionsAndFailoverOptionsAndQualifiesBothJobTypes() throws Exception {
        // The path and virtualDiskPath must both be the ds2 folder, so the recommendation picks
        // that datastore for the replica's disks.
        String lvraOptions = service.run("recommend " + service.example("lvra-create.xml"));
        for (String option : new String[] { "<name>source1 to hv-a</name>", "<replicaESXHostName>hv-a</replicaESXHostName>",
                "<displayName>source1_Replica</displayName>", "<operatingSystem>rhel6_64Guest</operatingSystem>",
                "<path>" + biggerDatastore.getRoot() + "</path>", "<virtualDiskPath>" + biggerDatastore.getRoot() + "</virtualDiskPath>" }) {
            assertThat(lvraOptions, containsString(option));
        }
        assertThat(service.run("recommend " + service.example("fullserver-create.xml")),
                containsString("<name>source1 to appliance1</name>"));

        // create returns the job identifier used by the later commands, and both jobs must reach
        // the Created state before failover options and qualification are asked for.
        String lvra = service.create(service.example("lvra-create.xml"));
        String fullServer = service.create(service.example("fullserver-create.xml"));
        service.await("status " + lvra, "<highLevelState>Created</highLevelState>");
        service.await("status " + fullServer, "<highLevelState>Created</highLevelState>");
        // Both job types share these failover options; only isTestFailoverSupported differs, false
        // for the UVRA job and true for the full server job.
        String failoverOptions = "<failoverOptions><failoverDataAction>Flush</failoverDataAction><failoverMode>Live</failoverMode>"
                + "<failoverType>Manual</failoverType><performTestFailover>false</performTestFailover></failoverOptions>";
        assertThat(service.run("recommend-failover " + lvra), containsString(failoverOptions
                + "<isTestFailoverSupported>false</isTestFailoverSupported><snapshots/><warnUserOfInconsistentProtectionData>true"));
        assertThat(service.run("recommend-failover " + fullServer), containsString(failoverOptions
                + "<isTestFailoverSupported>true</isTestFailoverSupported><snapshots/><warnUserOfInconsistentProtectionData>true"));

        // Qualifying reports the target host's cpus and memory for the UVRA job (34359738368 bytes
        // is 32 GiB) and the target IP addresses for the full server job.
        assertThat(service.run("qualify " + lvra), containsString("<targetHost><cpus>8</cpus><memory>34359738368</memory>"));
        assertThat(service.run("qualify " + fullServer), containsString("<targetIPAddresses><unicastIPAddressInfo><IPAddress>127.0.0.1"));
    }

    @Test
    public void aNameInUseOrBadlyFormedAndATargetInUseAreRefused() throws Exception {
        // The created job keeps its name and its server in use for the verifications below.
        service.create(service.example("lvra-create.xml"));

        // The in-use name typed in upper case is still refused, so the comparison with existing
        // names ignores case.
        assertThat(verify("UVRA", "lvra-create.xml", "source1 to hv-a", "SOURCE1 TO HV-A"),
                hasItem("UvraJobNameVerifier Error UvraJobNameMessageKeyFailure"));
        // A slash in the name yields its own message key, separate from the in-use failure.
        assertThat(verify("UVRA", "lvra-create.xml", "source1 to hv-a", "source1/hv-a"),
                hasItem("UvraJobNameVerifier Error UvraJobNameMessageKeyFailure_NameMustNotContainBadCharacters"));
        // A name of dashes and a space is refused for lacking non-whitespace, and with the UVRA
        // job already created the single-job check finds more than one job on the server.
        assertThat(verify("LinuxFullServerFailover", "fullserver-create.xml", "source1 full server", "-- --"), hasItems(
                "FullServerJobNameVerifier Error FullServerJobNameMessageKeyFailure_NameMustContainNonWhitespace",
                "FullServerSingleJob Error VerificationDescriptionFullServerFailoverMultipleJobsFoundOnServer"));
    }

    @Test
    public void anOldSourceIsRefusedAndGetsItsOwnGuestType() throws Exception {
        File machine = service.file("legacy-machine.xml", FileUtils.readFileToString(new File("stubs/remote-server-machine.xml"),
                StandardCharsets.UTF_8).replace("source1", "legacy1").replace("127.0.0.2", "127.0.0.3")
                .replace("Red Hat Enterprise Linux Server release 6.5 (Santiago)", "CentOS release 4.8 (Final)").replace("x64", "x86"));
        // The extra stub server uses the harness's own credentials and is stopped in finally, so a
        // failing assertion does not leave it running.
        RemoteServer legacy = RemoteServer.start("127.0.0.3", ServiceHarness.USER, ServiceHarness.PASSWORD, machine);
        try {
            assertThat(verify("UVRA", "lvra-create.xml", "127.0.0.2", "127.0.0.3"),
                    hasItem("LvraSourceOSVerifier Error LvraSourceOSMessageKeyFailure"));
            // The same refused source still gets a recommendation, with centosGuest as its guest
            // operating system.
            assertThat(service.run("recommend " + service.file("legacy.xml", example("lvra-create.xml", "127.0.0.2", "127.0.0.3"))),
                    containsString("<operatingSystem>centosGuest</operatingSystem>"));
        } finally {
            legacy.stop();
        }
    }

    /**
     * Each step that the verify command prints as "id status messageKey", after it printed the end
     * of the verification.
     */
    private List<String> verify(String jobType, String example, String text, String replacement) throws Exception {
        // The edited example is written under the name "verify-" plus the example's name, then
        // passed to the verify command with the job type.
        String output = service.run("verify " + jobType + " " + service.file("verify-" + example, example(example, text, replacement)));
        // Steps are only read from output that reached the end of the verification.
        assertThat(output, containsString("verification COMPLETED\n"));
        List<String> steps = Lists.newArrayList();
        Matcher step = STEP.matcher(output);
        // Steps are collected in the order they were printed, and lines not matching STEP are
        // skipped.
        while (step.find()) {
            // For a line whose id is UvraJobNameVerifier, messageKey UvraJobNameMessageKeySuccess
            // and status Success this yields "UvraJobNameVerifier Success
            // UvraJobNameMessageKeySuccess".
            steps.add(step.group(1) + " " + step.group(3) + " " + step.group(2));
        }
        return steps;
    }

    private String example(String name, String text, String replacement) throws Exception {
        return service.exampleText(name).replace(text, replacement);
    }
}
