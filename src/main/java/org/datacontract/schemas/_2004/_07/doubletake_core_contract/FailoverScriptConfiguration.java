/*
 * Holds the scripts, with their argument strings, to run before and after failover and failback,
 * plus one post-failback script for the source. Each script path is paired with its own argument
 * field, and both are plain strings that JAXB fills from XML. The class exposes getters only, so
 * values come from unmarshalling or from subclasses through the protected fields.
 */
package org.datacontract.schemas._2004._07.doubletake_core_contract;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FailoverScriptConfiguration", propOrder = {
    "postFailbackScript",
    "postFailbackScriptArgs",
    "postFailoverScript",
    "postFailoverScriptArgs",
    "preFailbackScript",
    "preFailbackScriptArgs",
    "preFailoverScript",
    "preFailoverScriptArgs",
    "sourcePostFailbackScript",
    "sourcePostFailbackScriptArgs"
})
public class FailoverScriptConfiguration {

    // Each script field is followed by its Args field, both here and in propOrder. Keep the pairs
    // together when adding entries so the element order stays paired.
    protected String postFailbackScript;
    protected String postFailbackScriptArgs;
    protected String postFailoverScript;
    protected String postFailoverScriptArgs;
    protected String preFailbackScript;
    protected String preFailbackScriptArgs;
    protected String preFailoverScript;
    protected String preFailoverScriptArgs;
    protected String sourcePostFailbackScript;
    protected String sourcePostFailbackScriptArgs;

    public String getPostFailbackScript() {
        return postFailbackScript;
    }

    public String getPostFailbackScriptArgs() {
        return postFailbackScriptArgs;
    }

    public String getPostFailoverScript() {
        return postFailoverScript;
    }

    public String getPostFailoverScriptArgs() {
        return postFailoverScriptArgs;
    }

    public String getPreFailbackScript() {
        return preFailbackScript;
    }

    public String getPreFailbackScriptArgs() {
        return preFailbackScriptArgs;
    }

    public String getPreFailoverScript() {
        return preFailoverScript;
    }

    public String getPreFailoverScriptArgs() {
        return preFailoverScriptArgs;
    }

    public String getSourcePostFailbackScript() {
        return sourcePostFailbackScript;
    }

    public String getSourcePostFailbackScriptArgs() {
        return sourcePostFailbackScriptArgs;
    }

}
