/*
 * Adapts a one-argument action to Runnable: asRunnable captures the resource, and each run() call
 * passes that same resource to runWithResource.
 */
package com.selretec.uvra.job.atomicoperations;

public abstract class RunWithResource<T>
{
    public Runnable asRunnable(final T resource)
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                runWithResource(resource);
            }
        };
    }

    public abstract void runWithResource(final T resource);
}
