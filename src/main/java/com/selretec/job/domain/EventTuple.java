/*
 * Immutable carrier that pairs an Event with either a Throwable cause or connection and target
 * state info. Each constructor sets only the fields it takes and leaves the rest null, so any
 * field other than event may be null.
 */
package com.selretec.job.domain;

import org.datacontract.schemas._2004._07.doubletake_core_contract.ArrayOfTargetStateInfo;
import org.datacontract.schemas._2004._07.doubletake_core_contract.ConnectionInfo;

public class EventTuple
{
    public final Event event;
    /**
     * Set only by the Throwable constructor, so it is null whenever connection or target info is
     * present.
     */
    public final Throwable cause;
    public final ConnectionInfo connectionInfo;
    public final ArrayOfTargetStateInfo targetInfo;
    
    public EventTuple(final Event event)
    {
        this.event = event;
        this.cause = null;
        this.connectionInfo = null;
        this.targetInfo = null;
    }
    
    public EventTuple(final Event event, final Throwable cause)
    {
        this.event = event;
        this.cause = cause;
        this.connectionInfo = null;
        this.targetInfo = null;
    }
    
    public EventTuple(final Event event, final ConnectionInfo connectionInfo)
    {
        this.event = event;
        this.cause = null;
        this.connectionInfo = connectionInfo;
        this.targetInfo = null;
    }
    
    public EventTuple(final Event event, final ArrayOfTargetStateInfo targetInfo)
    {
        this.event = event;
        this.cause = null;
        this.connectionInfo = null;
        this.targetInfo = targetInfo;
    }
    
    /**
     * This is the only constructor that fills both connectionInfo and targetInfo.
     */
    public EventTuple(final Event event, final ConnectionInfo connectionInfo, final ArrayOfTargetStateInfo targetInfo)
    {
        this.event = event;
        this.cause = null;
        this.connectionInfo = connectionInfo;
        this.targetInfo = targetInfo;
    }
    
    
}
