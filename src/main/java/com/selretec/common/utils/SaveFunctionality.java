/*
 * A callback with a single method that writes the persisted state.
 */
package com.selretec.common.utils;

/**
 * Something that stores its job's persisted state.
 */
public interface SaveFunctionality {
    void save();
}
