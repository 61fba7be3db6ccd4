/*
 * Holds a fault class, an integer priority and an alreadyExecuted flag. The class and priority are
 * fixed at construction, and only the flag can change afterwards.
 */
package com.selretec.job.domain;

import com.selretec.job.states.JobFaultBase;

public class OverlayPrioritySpec 
{
	/**
	 * This is the only mutable field, set by the constructor or by setAlreadyExecuted.
	 */
	private boolean alreadyExecuted;
	private Class<? extends JobFaultBase> overlayfaultClass;
	private int priority;
	/**
	 * @param alreadyExecuted the alreadyExecuted to set
	 */
	public void setAlreadyExecuted(boolean alreadyExecuted) {
		this.alreadyExecuted = alreadyExecuted;
	}

	public OverlayPrioritySpec(Class<? extends JobFaultBase> overlayfaultClass, int priority, boolean alreadyExecuted)
	{
		this.overlayfaultClass = overlayfaultClass;
		this.priority = priority;
		this.alreadyExecuted = alreadyExecuted;
	}
	
	public Class<? extends JobFaultBase> getOverlayfaultClass()
	{
		return overlayfaultClass;
	}
	
	public int getPriority()
	{
		return priority;
	}
	
	public boolean isAlreadyExecuted()
	{
		return alreadyExecuted;
	}

}
