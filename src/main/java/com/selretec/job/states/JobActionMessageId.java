/*
 * Message identifiers for job actions, from initialize through edit.
 */
package com.selretec.job.states;

public enum JobActionMessageId {
	JobActionInitialize,
	JobActionStart, 
	JobActionStop,
	JobActionPause,
	JobActionResume, 
	JobActionUpdateCredentials, 
	JobActionDelete,
	JobActionFailover, 
	JobActionEdit;
}
