/*
 * Abstract base for jobs that holds the runtime test configuration given at construction and a set
 * of delete options, and leaves save to subclasses.
 */
package com.selretec.job;

import com.selretec.common.configuration.RuntimeTestConfiguration;

import org.datacontract.schemas._2004._07.doubletake_jobs.DeleteOptions;

public abstract class JobBase implements IJob {
	private DeleteOptions persistedDeleteOptions;
	private RuntimeTestConfiguration runtimeTestConfiguration;
	
	public JobBase(RuntimeTestConfiguration runtimeTestConfiguration) {
		this.runtimeTestConfiguration = runtimeTestConfiguration;
	}

	@Override
	public abstract void save();
	
	public DeleteOptions getPersistedDeleteOptions() {
		return persistedDeleteOptions;
	}
	
	/**
	 * Each change is persisted at once by calling the subclass's save().
	 */
	public void setPersistedDeleteOptions(DeleteOptions deleteOptions) {
		this.persistedDeleteOptions = deleteOptions;
		save();
	}

	public RuntimeTestConfiguration getRuntimeTestConfiguration() {
		return runtimeTestConfiguration;
	}
}
