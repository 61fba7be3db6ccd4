/*
 * Direction of a connection between a job's source and target engines.
 */
package com.selretec.job.serviceproviders;

public enum ConnectionRole {
	SourceToTargetConnection,
	TargetToSourceConnection
}
