/*
 * Stand-in for the remote server: the file that describes the machine it plays (server info,
 * options, activation codes, and what its metaservice tells).
 */
package com.selretec.stubs.remoteserver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

import org.datacontract.schemas._2004._07.doubletake_core.ActivationCode;
import org.datacontract.schemas._2004._07.doubletake_core.ServerInfo;

/**
 * JAXB maps each field to a child element, and repeated elements fill the lists; read builds a new
 * context on every call.
 */
@XmlRootElement(name = "machine")
@XmlAccessorType(XmlAccessType.FIELD)
public class MachineDescription {

	String version;
	String machineId;
	List<String> serviceTag = new ArrayList<String>();
	List<Option> option = new ArrayList<Option>();
	List<ActivationCode> activationCode = new ArrayList<ActivationCode>();
	ServerInfo serverInfo;

	@XmlAccessorType(XmlAccessType.FIELD)
	static class Option {
		@XmlAttribute
		String name;
		@XmlValue
		String value;
	}

	static MachineDescription read(File file) throws JAXBException {
		return (MachineDescription) JAXBContext.newInstance(MachineDescription.class).createUnmarshaller().unmarshal(file);
	}
}
