/* Stand-in for the hypervisor: a network of a host. */
package com.selretec.vimwrapper;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class VimNetwork implements IVimNetwork {

	@XmlAttribute
	private String name;

	@Override
	public String getName() {
		return name;
	}
}
