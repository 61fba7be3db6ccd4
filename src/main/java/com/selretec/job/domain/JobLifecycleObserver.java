/*
 * Callback contract for observing jobs being cached or uncached, with a per-job type check.
 */
package com.selretec.job.domain;

import com.selretec.job.IJob;

public interface JobLifecycleObserver {

	public static enum JobLifecycleEvent
	{
		CACHED,
		UNCACHED
	};
			
	public boolean isSupportedJobType(IJob job);
	public void update(JobLifecycleEvent event, IJob job);
}
