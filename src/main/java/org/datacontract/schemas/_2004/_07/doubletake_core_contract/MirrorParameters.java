/*
 * Bundles the settings for a mirror run: comparison criteria, operation options and a flag to
 * override the job's orphans processing. The criteria and options objects are stored by reference
 * and start null, so a caller must set them before adding values through their getValue lists.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MirrorParameters", propOrder = {
    "comparisonCriteria",
    "options",
    "overrideJobOrphansProcessing"
})
public class MirrorParameters {

    protected MirrorComparisonCriteria comparisonCriteria;
    protected MirrorOperationOptions options;
    // A primitive flag, false by default and always marshalled.
    protected boolean overrideJobOrphansProcessing;

    public MirrorComparisonCriteria getComparisonCriteria() {
        return comparisonCriteria;
    }

    public void setComparisonCriteria(MirrorComparisonCriteria value) {
        this.comparisonCriteria = value;
    }

    public MirrorOperationOptions getOptions() {
        return options;
    }

    public void setOptions(MirrorOperationOptions value) {
        this.options = value;
    }

    public void setOverrideJobOrphansProcessing(boolean value) {
        this.overrideJobOrphansProcessing = value;
    }

}
