/*
 * JAXB wrapper holding a list of VerificationStep elements, marshalled directly from its field.
 */
package contract.jobs.doubletake;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfVerificationStep", propOrder = {
    "verificationStep"
})
public class ArrayOfVerificationStep {

    protected List<VerificationStep> verificationStep;

    // Creates the list on the first call and returns the live list, never null; there is no
    // setter, so callers add to it directly.
    public List<VerificationStep> getVerificationStep() {
        if (verificationStep == null) {
            verificationStep = new ArrayList<VerificationStep>();
        }
        return this.verificationStep;
    }

}
