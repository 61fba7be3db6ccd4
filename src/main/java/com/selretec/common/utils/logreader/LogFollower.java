package com.selretec.common.utils.logreader;

import java.io.IOException;
import java.util.List;

/**
 * Reads a growing log file piece by piece.
 */
public interface LogFollower {
    /**
     * The lines completed since the previous call, without line terminators.
     */
    List<String> readNewLines() throws IOException;
}
