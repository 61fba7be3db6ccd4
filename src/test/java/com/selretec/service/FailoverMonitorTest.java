package com.selretec.service;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertTrue;

import com.selretec.fullserver.domain.FailoverMonitorServerUdp;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

public class FailoverMonitorTest {

    @Rule
    public ServiceHarness service = new ServiceHarness();

    /**
     * The heartbeat responder of the first test; it stays null in the other test, which
     * stopResponder tolerates.
     */
    private Process responder;

    @Test
    public void theJobFailsOverWhenTheSourceHeartbeatStops() throws Exception {
        // Created only by the pre-failover script, which touches its argument, so its presence
        // proves the script ran.
        File ran = new File(service.getStateDirectory(), "pre-failover.ran");
        responder = ServiceHarness.java("-DfailoverMonitor.bindAddress=127.0.0.2", FailoverMonitorServerUdp.class.getName())
                .redirectOutput(Redirect.DISCARD).start();
        String id = service.create(monitored("127.0.0.2", "PT2S", 1, true, "None",
                "<preFailoverScript>touch $1</preFailoverScript><preFailoverScriptArgs>" + ran + "</preFailoverScriptArgs>"));
        service.await("status " + id, "<canStart>true</canStart>");
        service.run("start " + id);
        service.await("list", id + " LinuxFullServerFailover Protecting");

        // With no answers to its heartbeats, the monitor sees the source as down and fails the job
        // over.
        stopResponder();

        service.awaitFailedOverAsTheSourceGoesDown(id);
        assertTrue(ran.isFile());
        assertThat(service.run("log " + id), containsString("Failover is initiating shutdown of source server."));
    }

    @Test
    public void missedHeartbeatsAreCountedAndUserInterventionHoldsTheFailover() throws Exception {
        // Nothing answers on 127.0.0.3 and 127.0.0.4; a ping interval of a minute is 60 s.
        String id = service.create(monitored("127.0.0.3", "PT2S", 2, false, "UserInterventionRequired", ""));
        service.create(monitored("127.0.0.4", "PT1M", 2, false, "UserInterventionRequired", ""));

        service.await("status " + id, "<messageId>LowLevelStateMonitorMissed</messageId><messageIdFormatParameters><string>2</string><string>0</string>");
        assertThat(service.await("log " + id, "not failing over user intervention required"), not(containsString("Failover invoked")));
    }

    @After
    public void stopResponder() throws InterruptedException {
        // The first test also calls this itself; the @After call then destroys an already ended
        // process, which has no effect.
        if (responder != null) {
            responder.destroy();
            responder.waitFor();
        }
    }

    /**
     * The full-server example with one address watched by heartbeat.
     */
    private File monitored(String address, String pingInterval, int maxPingAttempts, boolean useTotalTimeAllowed, String processingOptions, String scripts)
            throws IOException {
        // Each replace must match the example's text exactly, down to the newline and indentation,
        // or it changes nothing and the job keeps the example's value. The address, attempts,
        // interval, ping method, processing option, scripts, the PT3S duration and
        // useTotalTimeAllowed are all set this way.
        return service.file("monitored.xml", service.exampleText("fullserver-create.xml")
                .replace("<address>127.0.0.2</address>\n      <maxPingAttempts>20", "<address>" + address + "</address><maxPingAttempts>" + maxPingAttempts)
                .replace("P0DT0H0M10.000S", pingInterval).replace("<pingMethods>None", "<pingMethods>Service")
                .replace(">UserInterventionRequired<", ">" + processingOptions + "<").replace("<scripts/>", "<scripts>" + scripts + "</scripts>")
                .replace("P0DT0H5M0.000S", "PT3S").replace("<useTotalTimeAllowed>true", "<useTotalTimeAllowed>" + useTotalTimeAllowed));
    }
}
