/*
 * Reads a fixed XML file, unmarshals it through a JAXB context, and prints the resulting object's
 * fields by reflection. JAXB, stream and file errors are printed as stack traces and not rethrown,
 * so main returns normally either way.
 */
package com.selretec.wstest4;

import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class RunClientUVRAUnmarshaller {

	@SuppressWarnings("unchecked")
	public static void main(String[] args) {
		try {
			// A context built from a package name needs that package to hold JAXB-bound classes,
			// with an ObjectFactory or a jaxb.index listing.
			JAXBContext jc = JAXBContext.newInstance("com.doubletake.jobs.contract.jobmanageroperations");
			Unmarshaller u = jc.createUnmarshaller();
			// parse without DTDs or external entities
			XMLInputFactory xif = XMLInputFactory.newFactory();
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			// The path is relative to the working directory, so the program must be run from the
			// project root.
			XMLStreamReader reader = xif.createXMLStreamReader(new FileInputStream("src/main/java/com/selretec/wstest4/RunClientUVRAUnmarshaller.xml"));
			// If the root element maps to no @XmlRootElement class, JAXB returns a JAXBElement
			// wrapper, and that wrapper is what gets printed.
			Object o = u.unmarshal(reader);
			System.out.println(ToStringBuilder.reflectionToString(o, ToStringStyle.MULTI_LINE_STYLE));			
		}
		catch (JAXBException je) {
			je.printStackTrace();
		}
		catch (XMLStreamException xse) {
			xse.printStackTrace();
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
}
