/*
 * Edits a list of extended low-level states in place, keyed by message id, and hands the same list
 * object back through getLowLevelStates. New entries start with UNKNOWN health and no format
 * parameters. Later calls find the first entry whose message id equals a given name and change its
 * health or remove it; they do nothing when no entry matches.
 */
package com.selretec.job.serviceproviders;

import org.datacontract.schemas._2004._07.doubletake_jobs.ArrayOfExtendedLowLevelState;
import org.datacontract.schemas._2004._07.doubletake_jobs.ExtendedLowLevelState;
import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

public class RealizableLevelExtendedLowLevelStateProvider 
{
    private ArrayOfExtendedLowLevelState lowLevelStates;

    public RealizableLevelExtendedLowLevelStateProvider(ArrayOfExtendedLowLevelState lowLevelStates)
    {
        this.lowLevelStates = lowLevelStates;
    }

    public void addLowLevelStateForRealizable(String extendedLowLevelState)
    {
        ExtendedLowLevelState extendedLowLevel = new ExtendedLowLevelState();
        extendedLowLevel.setHealth(Health.UNKNOWN);
        extendedLowLevel.setMessageId(extendedLowLevelState);
        extendedLowLevel.setMessageIdFormatParameters(null);
        // Duplicates are not checked, so adding a name twice leaves two entries, and the update
        // and remove methods touch only the first of them.
        lowLevelStates.getExtendedLowLevelState().add(extendedLowLevel);            
    }

    public void updateExtendedLowLevelStateHealth(String name, Health health)
    {
        for (ExtendedLowLevelState iELL : lowLevelStates.getExtendedLowLevelState())
        {
            if (iELL.getMessageId().equals(name))
            {
                iELL.setHealth(health);
                break;
            }
        }
    }

    public void removeExtendedLowLevelState(String name)
    {
        for (ExtendedLowLevelState iELL : lowLevelStates.getExtendedLowLevelState())
        {
            if (iELL.getMessageId().equals(name))
            {
                // Removing inside the for-each is followed at once by break, so the iterator is
                // never advanced after the list changes.
                lowLevelStates.getExtendedLowLevelState().remove(iELL);
                break;
            }

        }
    }

    public ArrayOfExtendedLowLevelState getLowLevelStates() 
    {
        return lowLevelStates;         
    }  
}
