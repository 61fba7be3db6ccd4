/*
 * Declares two engine option constants, RemapLink and RemoveAllOrphans, with no fields or
 * behavior.
 */
package com.selretec.uvra.job;

public enum EngineOptions {
    RemapLink,
    RemoveAllOrphans
}
