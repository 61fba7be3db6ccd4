package com.selretec.job;

import static org.junit.Assert.assertEquals;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.multibindings.Multibinder;
import com.microsoft.schemas._2003._10.serialization.Guid;
import com.selretec.annotations.State;
import com.selretec.common.utils.persistence.CredentialStore;
import com.selretec.common.utils.persistence.JobInfoRoot;
import com.selretec.common.utils.persistence.PersistenceBuilder;
import com.selretec.job.domain.JobLifecycleObserver;

import java.io.File;
import java.util.List;

import org.datacontract.schemas._2004._07.doubletake.ServiceConnectionParameters;
import org.datacontract.schemas._2004._07.doubletake_jobs.JobInfo;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JobCacheImplTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsBackTheSavedJobFilesOnly() throws Exception {
		final File stateDir = tmp.getRoot();
		Injector injector = Guice.createInjector(new AbstractModule() {
			@Override
			protected void configure() {
				bind(File.class).annotatedWith(State.class).toInstance(stateDir);
				Multibinder.newSetBinder(binder(), IFactoryBuilder.class);
				Multibinder.newSetBinder(binder(), JobLifecycleObserver.class);
			}
		});
		PersistenceBuilder persistenceBuilder = injector.getInstance(PersistenceBuilder.class);
		persistenceBuilder.buildSource("Job1.xml").persist(root("1", "UVRA"));
		persistenceBuilder.buildSource("Job2.xml").persist(root("2", "LinuxFullServerFailover"));
		persistenceBuilder.buildSource("Job3.xml").persist(root("3", "UVRA"));
		persistenceBuilder.buildSource("Job3.xml").unpersist();
		ServiceConnectionParameters source = new ServiceConnectionParameters();
		source.setAddress("127.0.0.2");
		injector.getInstance(CredentialStore.class).addCredential("1", source, "source");

		JobCache cache = injector.getInstance(JobCacheImpl.class);
		List<JobInfoRoot> roots = cache.readAllJobs();

		assertEquals(2, roots.size());
		JobInfo second = roots.get(0).getJobInfo().getId().getValue().equals("2") ? roots.get(0).getJobInfo() : roots.get(1).getJobInfo();
		assertEquals("LinuxFullServerFailover", second.getJobType());
		assertEquals("UVRA", cache.readJob("Job1.xml").getJobInfo().getJobType());
	}

	private static JobInfoRoot root(String id, String jobType) {
		JobInfo jobInfo = new JobInfo();
		Guid guid = new Guid();
		guid.setValue(id);
		jobInfo.setId(guid);
		jobInfo.setJobType(jobType);
		JobInfoRoot root = new JobInfoRoot();
		root.setJobInfo(jobInfo);
		return root;
	}
}
