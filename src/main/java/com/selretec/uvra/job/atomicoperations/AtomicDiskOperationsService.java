/*
 * Runs each batch of disk operations on the instance's single-thread executor, so batches
 * submitted to one service run one at a time, and blocks the caller until its batch ends.
 */
package com.selretec.uvra.job.atomicoperations;

import com.google.common.base.Throwables;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AtomicDiskOperationsService
{
	ExecutorService client;

	{
		client= Executors.newSingleThreadExecutor();
	}
	public void doAtomicallywithAtomicDiskOperations( RunWithResource<IAtomicDiskOperations> needsAtomicDiskOperations )
	{
		IAtomicDiskOperations atomicOperations = new AtomicDiskOperations();
		Runnable doWork = needsAtomicDiskOperations.asRunnable( atomicOperations );
		Future<?> workFuture= client.submit( doWork );
		try
		{
			workFuture.get();
		}
		catch ( Exception e )
		{
			// Failures from the work arrive wrapped in ExecutionException and are rethrown
			// unchecked.
			throw Throwables.propagate( e );
		}
		
	}

}
