/*
 * JAXB wrapper for a list of PathTransformation elements.
 */
package org.datacontract.schemas._2004._07.doubletake_core;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfPathTransformation", propOrder = {
    "pathTransformation"
})
public class ArrayOfPathTransformation {

    protected List<PathTransformation> pathTransformation;

    // Returns the stored list, creating it on the first call; callers change it in place, as no
    // setter exists.
    public List<PathTransformation> getPathTransformation() {
        if (pathTransformation == null) {
            pathTransformation = new ArrayList<PathTransformation>();
        }
        return this.pathTransformation;
    }

}
