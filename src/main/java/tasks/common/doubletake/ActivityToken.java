/*
 * Carries an activity's identifier, the id of its name and the parameters for formatting that
 * name, as an XML-bound data object; JAXB reads and writes the fields directly and emits them in
 * the propOrder sequence.
 */
package tasks.common.doubletake;

import com.microsoft.schemas._2003._10.serialization.Guid;
import com.microsoft.schemas._2003._10.serialization.arrays.ArrayOfstring;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActivityToken", propOrder = {
    "id",
    "activityNameFormatParameters",
    "activityNameId"
})
public class ActivityToken {

    protected Guid id;
    // JAXB binds this field directly, so it is marshalled and unmarshalled even though the class
    // exposes only a setter for it.
    protected ArrayOfstring activityNameFormatParameters;
    protected String activityNameId;

    public Guid getId() {
        return id;
    }

    public void setId(Guid value) {
        this.id = value;
    }

    public void setActivityNameFormatParameters(ArrayOfstring value) {
        this.activityNameFormatParameters = value;
    }

    public String getActivityNameId() {
        return activityNameId;
    }

    public void setActivityNameId(String value) {
        this.activityNameId = value;
    }

}
