/*
 * JAXB type carrying cutover progress as two optional numbers; fields are marshalled directly, so
 * it needs no getters.
 */
package contract.jobs.doubletake;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CutoverDetails", propOrder = {
    "percentComplete",
    "state"
})
public class CutoverDetails {

    // Integer rather than int, so an unset value stays null instead of reading as 0.
    protected Integer percentComplete;
    protected Integer state;

    public void setPercentComplete(Integer value) {
        this.percentComplete = value;
    }

    public void setState(Integer value) {
        this.state = value;
    }

}
