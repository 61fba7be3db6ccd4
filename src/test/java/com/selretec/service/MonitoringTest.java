/*
 * Runs jobs with their monitors in force and checks the status the monitors derive from the
 * source. That status shows the activation codes evaluated as expired, a warning and then an error
 * while the source is down, and a return to Created once the source is back. A monitor also stops
 * a started job, because its activation is not valid.
 */
package com.selretec.service;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;

import org.junit.Rule;
import org.junit.Test;

public class MonitoringTest {

    @Rule
    public ServiceHarness service = new ServiceHarness();

    @Test
    public void healthAndLowLevelStatesFollowTheSource() throws Exception {
        // One full-server job and one Lvra job, both left in their monitors.
        String[] ids = { service.create(service.example("fullserver-create.xml")), service.create(service.example("lvra-create.xml")) };
        for (String id : ids) {
            // The source answers with its activation codes, none valid.
            service.await("status " + id, "<messageId>LowLevelStateActivationCodeEvaluationExpired</messageId>"
                    + "<messageIdFormatParameters><string>source1</string><string>6/30/2025</string><string>source</string>");
        }
        ServiceHarness.stopSource();
        // The source is started again in finally, so later tests find it up even when a wait
        // fails.
        try {
            for (String id : ids) {
                service.await("status " + id, "<health>Warning</health><highLevelState>ServerCommunicationWarning</highLevelState>");
            }
            // A warning that lasts 30 s becomes an error.
            for (String id : ids) {
                assertThat(service.await("status " + id, "<health>Error</health><highLevelState>ServerCommunicationError</highLevelState>"),
                        containsString("<health>Error</health><messageId>LowLevelStateSourceManagementServiceOffline</messageId>"));
            }
        } finally {
            ServiceHarness.startSource();
        }
        for (String id : ids) {
            // Once the source answers again, no offline message is left in the status.
            assertThat(service.await("status " + id, "<highLevelState>Created</highLevelState>"), not(containsString("ServiceOffline")));
        }
    }

    @Test
    public void aStartedJobIsStoppedAsNoActivationIsValid() throws Exception {
        String id = service.create(service.example("fullserver-create.xml"));
        // Start is offered to the user; the monitor blocks the job only after it has started.
        service.await("status " + id, "<canStart>true</canStart>");
        service.run("start " + id);
        service.await("list", id + " LinuxFullServerFailover Stopped");
        assertThat(service.run("log " + id), containsString("Source has invalid Activation Code. Blocking the job"));
    }
}
