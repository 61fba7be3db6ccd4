/*
 * Adds FullServerVerifierFactory to the Guice set of IVerifierFactory bindings.
 */
package com.selretec.fullserver;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;
import com.selretec.job.IVerifierFactory;

/**
 * Guice module providing injection bindings for Full Server classes.
 *
 */
public class FullServerModule extends AbstractModule
{

    @Override
    protected void configure()
    {
        // The set binder lets other modules add their own factories to the same set, so a caller
        // can pick one by job type.
        Multibinder<IVerifierFactory> verifierFactoryBinder = Multibinder.newSetBinder(binder(), IVerifierFactory.class);
        verifierFactoryBinder.addBinding().to(FullServerVerifierFactory.class);
    }

}
