/*
 * Wires the job service's object graph for Guice: it installs FullServerModule and
 * LvraVerifierModule, supplies the two directories under the State and Logs annotations, and maps
 * interfaces to implementations. Several classes are bound once as singletons and then reached
 * through more than one key, so a multibinder set, an interface and a direct lookup all share one
 * instance. JobService depends on that when it stops the monitors it fetches by class.
 */
package com.selretec.service;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;
import com.selretec.annotations.DoubleTakeAuthenticated;
import com.selretec.annotations.EngineLicense;
import com.selretec.annotations.Logs;
import com.selretec.annotations.ManagementLicense;
import com.selretec.annotations.State;
import com.selretec.annotations.VmWare;
import com.selretec.common.licensing.LicensingService;
import com.selretec.common.licensing.RefusingLicensingService;
import com.selretec.common.managementserviceapi.DtInfoCollector;
import com.selretec.common.managementserviceapi.LocalServerInfo;
import com.selretec.common.proxy.DotNetProxyFactory;
import com.selretec.common.proxy.ESXProxyFactory;
import com.selretec.common.proxy.ProxyFactory;
import com.selretec.common.workflow.WorkflowSystem;
import com.selretec.fullserver.FullServerModule;
import com.selretec.fullserver.domain.FailoverMonitorScheduler;
import com.selretec.fullserver.domain.FullServerJobMonitor;
import com.selretec.fullserver.job.FullServerFactoryBuilder;
import com.selretec.fullserver.job.FullServerReverseFactoryBuilder;
import com.selretec.job.IFactoryBuilder;
import com.selretec.job.JobCache;
import com.selretec.job.JobCacheImpl;
import com.selretec.job.domain.JobLifecycleObserver;
import com.selretec.job.log.LogReaderBuilder;
import com.selretec.job.log.LogReaderBuilderImpl;
import com.selretec.licensing.EmptyLicenseReader;
import com.selretec.licensing.LicenseReader;
import com.selretec.licensing.ManagementServiceLicensing;
import com.selretec.ssm.SystemStateManager;
import com.selretec.ssm.api.ISSM;
import com.selretec.utils.logging.FileLoggingManager;
import com.selretec.utils.logging.ILoggingManager;
import com.selretec.uvra.LvraVerifierModule;
import com.selretec.uvra.domain.JobMonitoringSystem;
import com.selretec.uvra.domain.PortableServerInfo;
import com.selretec.uvra.dtinfo.DtInfoCollectorImpl;
import com.selretec.uvra.job.LvraFactoryBuilder;
import com.selretec.uvra.snapshot.ISnapshotBuildingBlock;
import com.selretec.uvra.snapshot.SnapshotActivityStatusCache;
import com.selretec.uvra.snapshot.SnapshotBuildingBlockVsphere;
import com.selretec.uvra.snapshot.SnapshotCacheManager;
import com.selretec.uvra.snapshot.SnapshotCacheTasks;

import java.io.File;

/**
 * Binds what the job service's classes ask for, with the state and log directories given.
 */
public class ServiceModule extends AbstractModule {
    private final File stateDirectory;
    private final File logDirectory;

    public ServiceModule(File stateDirectory, File logDirectory) {
        this.stateDirectory = stateDirectory;
        this.logDirectory = logDirectory;
    }

    @Override
    protected void configure() {
        // Guice fails while creating the injector if a key bound below is also bound in either
        // installed module.
        install(new FullServerModule());
        install(new LvraVerifierModule());

        bind(File.class).annotatedWith(State.class).toInstance(stateDirectory);
        bind(File.class).annotatedWith(Logs.class).toInstance(logDirectory);

        bind(JobCacheImpl.class).in(Singleton.class);
        // JobCacheImpl carries the singleton scope, so asking for JobCache or for JobCacheImpl
        // gives the same cache.
        bind(JobCache.class).to(JobCacheImpl.class);

        bind(FullServerJobMonitor.class).in(Singleton.class);
        bind(FailoverMonitorScheduler.class).in(Singleton.class);
        bind(JobMonitoringSystem.class).in(Singleton.class);
        // The set of JobLifecycleObserver holds the three monitor singletons bound just above, the
        // same instances that JobService.stop stops.
        Multibinder<JobLifecycleObserver> observers = Multibinder.newSetBinder(binder(), JobLifecycleObserver.class);
        observers.addBinding().to(FullServerJobMonitor.class);
        observers.addBinding().to(FailoverMonitorScheduler.class);
        observers.addBinding().to(JobMonitoringSystem.class);

        // Every injected Set<IFactoryBuilder> holds one of each builder; none of them is scoped
        // here, so their scope comes from their own classes.
        Multibinder<IFactoryBuilder> factoryBuilders = Multibinder.newSetBinder(binder(), IFactoryBuilder.class);
        factoryBuilders.addBinding().to(FullServerFactoryBuilder.class);
        factoryBuilders.addBinding().to(FullServerReverseFactoryBuilder.class);
        factoryBuilders.addBinding().to(LvraFactoryBuilder.class);

        bind(SnapshotActivityStatusCache.class).in(Singleton.class);
        bind(SnapshotCacheManager.class).in(Singleton.class);
        bind(SnapshotCacheTasks.class).in(Singleton.class);
        bind(SnapshotBuildingBlockVsphere.class).in(Singleton.class);
        // The snapshot building block set has the vSphere block as its only entry, and that entry
        // is the singleton bound just above.
        Multibinder.newSetBinder(binder(), ISnapshotBuildingBlock.class).addBinding().to(SnapshotBuildingBlockVsphere.class);

        // The management licence key resolves to the ManagementServiceLicensing singleton, so
        // every injection point shares one instance.
        bind(LicensingService.class).annotatedWith(ManagementLicense.class).to(ManagementServiceLicensing.class);
        bind(ManagementServiceLicensing.class).in(Singleton.class);
        bind(LicensingService.class).annotatedWith(EngineLicense.class).to(RefusingLicensingService.class);
        bind(LicenseReader.class).to(EmptyLicenseReader.class);

        // FileLoggingManager carries @Singleton itself, so all job logs share one map of open
        // loggers.
        bind(ILoggingManager.class).to(FileLoggingManager.class);
        // Here the singleton scope belongs to the LogReaderBuilder key, so every LogReaderBuilder
        // injection gets the same LogReaderBuilderImpl.
        bind(LogReaderBuilder.class).to(LogReaderBuilderImpl.class).in(Singleton.class);
        bind(PortableServerInfo.class).in(Singleton.class);
        // Asking for LocalServerInfo or for PortableServerInfo gives the one PortableServerInfo
        // singleton.
        bind(LocalServerInfo.class).to(PortableServerInfo.class);
        bind(DtInfoCollector.class).to(DtInfoCollectorImpl.class).in(Singleton.class);
        // The named key is linked to the unnamed WorkflowSystem binding, so both keys resolve the
        // same way.
        bind(WorkflowSystem.class).annotatedWith(Names.named("DefaultWorkflowSystem")).to(WorkflowSystem.class);
        bind(ISSM.class).to(SystemStateManager.class);

        // The two ProxyFactory bindings differ only by annotation; an unannotated ProxyFactory is
        // not bound here.
        bind(ProxyFactory.class).annotatedWith(DoubleTakeAuthenticated.class).to(DotNetProxyFactory.class);
        bind(ProxyFactory.class).annotatedWith(VmWare.class).to(ESXProxyFactory.class);
    }
}
