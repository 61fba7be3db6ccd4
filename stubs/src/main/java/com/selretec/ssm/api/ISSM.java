// Stand-in for the system-state manager's programming interface. The manager describes the system
// state of this server (name, network, volumes), combines it with a source server's description
// into a configuration, names the rules and paths with which the source's system state is
// replicated here, checks the configuration and, at failover, cuts this server over to the
// replicated system state.
package com.selretec.ssm.api;

import java.util.List;

import org.apache.commons.logging.Log;
import org.datacontract.schemas._2004._07.doubletake_core.ArrayOfPathTransformation;
import org.datacontract.schemas._2004._07.doubletake_core.ArrayOfPhysicalRule;
import org.datacontract.schemas._2004._07.doubletake_jobs.SystemStateOptions;

/**
 * Every call takes the caller's Log, and verifySSMConfiguration also takes a check level.
 */
public interface ISSM {

    String systemStateDefinition(Log log);

    void buildSSMConfiguration(Log log, String sourceDefinition, String targetDefinition);

    void setExcludedVolumes(Log log, List<String> excludedVolumes);

    void setSystemStateOptions(Log log, SystemStateOptions options);

    SystemStateOptions getSystemStateOptions(Log log);

    ArrayOfPhysicalRule getRepsetRules(Log log);

    ArrayOfPathTransformation getTransformPaths(Log log);

    List<SSMValidationResult> verifySSMConfiguration(Log log, int level);

    void cutoverMonitor(Log log, ISSMCutoverEventHandler handler);

    /**
     * Starts the cutover and returns at once; progress goes to the handler given to cutoverMonitor.
     * False when the cutover cannot start.
     */
    boolean cutover(Log log);
}
