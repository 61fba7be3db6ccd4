/*
 * Registers the LVRA verifier factory with Guice and binds several services as eager singletons.
 * The factory joins a multibound set of IVerifierFactory, so other modules can add factories to
 * the same set. Each service bound with asEagerSingleton is built once when the injector is
 * created, not on first use.
 */
package com.selretec.uvra;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;
import com.selretec.common.proxy.ServiceGateway;
import com.selretec.credential.CredentialManagerForJobs;
import com.selretec.credential.CredentialService;
import com.selretec.job.IVerifierFactory;
import com.selretec.job.verifier.VerificationSystem;
import com.selretec.uvra.domain.VimProxyFactory;
import com.selretec.uvra.job.VimServiceGateway;
import com.selretec.uvra.job.atomicoperations.AtomicDiskOperationsService;

public class LvraVerifierModule extends AbstractModule
{
	@Override
	protected void configure()
	{
		Multibinder<IVerifierFactory> verifierFactoryBinder = Multibinder.newSetBinder(binder(), IVerifierFactory.class);
		verifierFactoryBinder.addBinding().to(LvraVerifierFactory.class);
		// Because these are eager, a constructor failure in any of them shows up when the injector
		// is created.
		bind(ServiceGateway.class).asEagerSingleton();
		bind(VerificationSystem.class).asEagerSingleton();
		bind(CredentialService.class).asEagerSingleton();
		bind(CredentialManagerForJobs.class).asEagerSingleton();
		bind(VimProxyFactory.class).asEagerSingleton();
		bind(VimServiceGateway.class).asEagerSingleton();
		bind(AtomicDiskOperationsService.class).asEagerSingleton();
	}
}
