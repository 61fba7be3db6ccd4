/*
 * The one constant turns the engine's prohibit flag on; null leaves it off.
 */
package com.selretec.linuxmanagement.engine;

/**
 * Whether the engine may take a loopback address as the target route of a connection.
 */
public enum LoopbackPolicy {
	ProhibitLoopbackForTargetRoute
}
