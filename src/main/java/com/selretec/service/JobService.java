/*
 * Starts the job service from a state and a log directory, lets the console drive it, then stops
 * it. start builds one Guice injector from ServiceModule and, in this order, has JobCache run
 * postConstruct, PeriodicLicenseValidator run init and FailoverMonitorServerUdp start. The
 * returned JobService keeps that injector, so commands, getInstance and stop all reach the same
 * singletons. main takes both directories from system properties, falling back to fixed defaults,
 * and runs JobCommands on standard input and output until it returns, then stops the monitors and
 * exits.
 */
package com.selretec.service;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.selretec.fullserver.domain.FailoverMonitorScheduler;
import com.selretec.fullserver.domain.FailoverMonitorServerUdp;
import com.selretec.fullserver.domain.FullServerJobMonitor;
import com.selretec.job.JobCache;
import com.selretec.licensing.PeriodicLicenseValidator;
import com.selretec.uvra.domain.JobMonitoringSystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * The appliance's job service: restores the stored jobs, starts the licence validation and the
 * heartbeat responder, then runs the commands typed on standard input until "quit". The state
 * and log directories are the system properties selretec.stateDirectory and
 * selretec.logDirectory.
 */
public class JobService {
    public static final String STATE_DIRECTORY_PROPERTY = "selretec.stateDirectory";
    public static final String LOG_DIRECTORY_PROPERTY = "selretec.logDirectory";

    private final Injector injector;

    private JobService(Injector injector) {
        this.injector = injector;
    }

    public static void main(String[] args) throws Exception {
        JobService service = start(new File(System.getProperty(STATE_DIRECTORY_PROPERTY, "/opt/dbtk/var/lib")),
                new File(System.getProperty(LOG_DIRECTORY_PROPERTY, "/opt/dbtk/log")));
        // run blocks here until the command loop returns; only then does shutdown begin.
        service.commands().run(new BufferedReader(new InputStreamReader(System.in, Charset.defaultCharset())), System.out);
        service.stop();
        // System.exit ends the JVM whatever threads the started components may still run after the
        // monitors are stopped.
        System.exit(0);
    }

    public static JobService start(File stateDirectory, File logDirectory) throws Exception {
        Injector injector = Guice.createInjector(new ServiceModule(stateDirectory, logDirectory));
        injector.getInstance(JobCache.class).postConstruct();
        injector.getInstance(PeriodicLicenseValidator.class).init();
        injector.getInstance(FailoverMonitorServerUdp.class).start();
        return new JobService(injector);
    }

    public JobCommands commands() {
        return injector.getInstance(JobCommands.class);
    }

    /**
     * The instance of the type that the service's module binds.
     */
    public <T> T getInstance(Class<T> type) {
        return injector.getInstance(type);
    }

    /**
     * Stops the job monitors.
     */
    public void stop() {
        // The three monitors are bound as singletons, so each call reaches the instance the job
        // observers already use; one not yet created is created here and then stopped.
        injector.getInstance(FullServerJobMonitor.class).stopMonitor();
        injector.getInstance(FailoverMonitorScheduler.class).stopMonitorService();
        injector.getInstance(JobMonitoringSystem.class).stopMonitor();
    }
}
