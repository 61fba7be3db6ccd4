/*
 * Wraps ScriptPoint elements for JAXB. The getter creates the list lazily and hands back the same
 * mutable instance on every later call.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfScriptPoint", propOrder = {
    "scriptPoint"
})
public class ArrayOfScriptPoint {

    protected List<ScriptPoint> scriptPoint;

    public List<ScriptPoint> getScriptPoint() {
        if (scriptPoint == null) {
            scriptPoint = new ArrayList<ScriptPoint>();
        }
        return this.scriptPoint;
    }

}
