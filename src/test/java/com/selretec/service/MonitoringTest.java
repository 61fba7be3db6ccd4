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
        String[] ids = { service.create(service.example("fullserver-create.xml")), service.create(service.example("lvra-create.xml")) };
        for (String id : ids) {
            // The source answers with its activation state.
            service.await("status " + id, "<messageIdFormatParameters><string>source1</string><string>source</string>");
        }
        ServiceHarness.stopSource();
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
            assertThat(service.await("status " + id, "<highLevelState>Created</highLevelState>"), not(containsString("ServiceOffline")));
        }
    }
}
