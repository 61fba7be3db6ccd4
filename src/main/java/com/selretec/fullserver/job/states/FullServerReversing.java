/*
 * Reverse-failover work state that queues deletion of the SSMCutover realizable, showing Warning
 * health and the Restoring high-level state. Before that, setupRealizables reads two
 * license-restriction options from the local core engine. When the key name matches a fixed value,
 * it copies the restriction value into another option and deletes a file of that name from the
 * job's lib directory. The sequencer is then given only the SSMCutover realizable to delete.
 */
package com.selretec.fullserver.job.states;

import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfstring;
import com.selretec.fullserver.job.FullServerJob;
import com.selretec.job.IJob;
import com.selretec.job.serviceproviders.JobPersistentProvider;
import com.selretec.job.states.HighLevelState;
import com.selretec.job.states.JobStateBase;
import com.selretec.uvra.job.realizables.Realizable;
import com.selretec.uvra.job.states.RealizableWorkState;

import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

import org.datacontract.schemas._2004._07.doubletake_common.ArrayOfNameValuePair;
import org.datacontract.schemas._2004._07.doubletake_common.NameValuePair;
import org.datacontract.schemas._2004._07.doubletake_common.PropertyBag;
import org.datacontract.schemas._2004._07.doubletake_jobs.Health;

public class FullServerReversing extends RealizableWorkState
{

    public FullServerReversing(FullServerJob job, JobStateBase successState, JobStateBase failState)
    {
        super(job, successState, failState);
    }

    @Override
    public Health getHealth()
    {
        return Health.WARNING;
    }

    @Override
    public String getHighLevelState()
    {
        return HighLevelState.Restoring.toString();
    }

    @Override
    public String getMessageRunBeginning()
    {
        return "Reverse failover using SSM " + getJob().getId();
    }

    @Override
    public String getMessageRunCompleted()
    {
        return "Reverse Failover done " + getJob().getId();
    }

    @Override
    protected void setupRealizables(IJob genericJob) throws Exception
    {
        FullServerJob job = (FullServerJob) genericJob;
        JobPersistentProvider jobPersistentProvider = new JobPersistentProvider(job);

        // Only these two option names are requested from the engine. The loop below picks them out
        // of the returned bag by name.
        ArrayOfstring optionNames = new ArrayOfstring();
        optionNames.getString().add("LicenseRestrictionKeyName");
        optionNames.getString().add("LicenseRestriction");

        String licenseRestrictioKeyName = null;
        Object licenseRestriction = null;

        PropertyBag licenseRestrictionPropBag = job.getDao().getLocalCoreEngine().getOptions(optionNames);

        // A later pair with the same name overwrites an earlier one, and a name that never appears
        // leaves its variable null, which skips the block below. The key-name value is cast to
        // String, so a value of another type throws ClassCastException.
        for(NameValuePair nameValue : licenseRestrictionPropBag.getNameValuePairs().getNameValuePair())
        {
            if(nameValue.getName().equals("LicenseRestrictionKeyName"))
            {
                licenseRestrictioKeyName = (String) nameValue.getValue();
            }
            else if(nameValue.getName().equals("LicenseRestriction"))
            {
                licenseRestriction = nameValue.getValue();
            }
        }

        // The option copy and the file deletion happen only when both options were returned and
        // the key name equals FailoverData1. Otherwise setup goes straight to the cutover
        // deletion.
        if(licenseRestrictioKeyName != null && licenseRestriction != null && licenseRestrictioKeyName.equals("FailoverData1"))
        {
            PropertyBag prop = new PropertyBag();
            NameValuePair nameValuePair = new NameValuePair();
            nameValuePair.setName("FailOverData2");
            nameValuePair.setValue(licenseRestriction);

            ArrayOfNameValuePair arrayOfNameValuePair = new ArrayOfNameValuePair();
            arrayOfNameValuePair.getNameValuePair().add(nameValuePair);

            prop.setNameValuePairs(arrayOfNameValuePair);

            job.getDao().getLocalCoreEngine().setOptions(prop);

            // The path is the lib directory joined with the key name, so for the matched key it is
            // libDir/FailoverData1. deleteIfExists makes a missing file a no-op rather than an
            // error.
            Path source = FileSystems.getDefault().getPath(job.getDao().getLibDir() + "/" + licenseRestrictioKeyName);

            Files.deleteIfExists(source);

        }

        // reverse the ssm cutover state only
        Realizable ssmCutover = new SSMCutover(job.getJobLog(), job.getDao().getSSMModule(), jobPersistentProvider);
        getSequencer().delete(ssmCutover);
    }

}
