/*
 * Stand-in for the hypervisor: the in-process hypervisor itself. Its hosts, datastores, networks and
 * virtual machines come from the inventory file named by the system property vim.inventory; the state
 * of its virtual machines is kept in a file beside it, "<inventory>.state", which a later start reads.
 */
package com.selretec.vimwrapper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.selretec.common.proxy.ServerCredentials;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import vim25.VimPortType;

@XmlRootElement(name = "inventory")
@XmlAccessorType(XmlAccessType.FIELD)
public class VimInventory implements VimPortType {

	private static final String INVENTORY_PROPERTY = "vim.inventory";
	private static final String DEFAULT_INVENTORY = "/opt/dbtk/var/lib/vim-inventory.xml";
	private static final Map<String, VimInventory> inventories = Maps.newHashMap();
	private static JAXBContext context;

	@XmlAttribute
	private String address = "127.0.0.1";
	@XmlAttribute
	private String user;
	@XmlAttribute
	private String password;
	@XmlElement(name = "host")
	private List<VimHost> hosts = Lists.newArrayList();
	@XmlTransient
	private File stateFile;

	/** The inventory answers on its address, to its user and password only. */
	public static VimInventory login(ServerCredentials credentials) {
		VimInventory inventory = load(System.getProperty(INVENTORY_PROPERTY, DEFAULT_INVENTORY));
		if (!inventory.address.equals(credentials.getAddress())) {
			throw new VimException("No hypervisor answers at " + credentials.getAddress());
		}
		if (!inventory.user.equals(credentials.getUserName()) || !inventory.password.equals(credentials.getPassword())) {
			throw new VimException("Cannot complete login due to an incorrect user name or password");
		}
		return inventory;
	}

	private static synchronized VimInventory load(String path) {
		VimInventory inventory = inventories.get(path);
		if (inventory == null) {
			File file = new File(path);
			File stateFile = new File(path + ".state");
			try {
				File source = stateFile.lastModified() >= file.lastModified() ? stateFile : file;
				inventory = (VimInventory) context().createUnmarshaller().unmarshal(source);
			} catch (JAXBException e) {
				throw new VimException("Cannot read the inventory " + path + ": " + e);
			}
			inventory.stateFile = stateFile;
			inventories.put(path, inventory);
		}
		return inventory;
	}

	synchronized void save() throws JAXBException {
		Marshaller marshaller = context().createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		marshaller.marshal(this, stateFile);
	}

	private static synchronized JAXBContext context() throws JAXBException {
		if (context == null) {
			context = JAXBContext.newInstance(VimInventory.class);
		}
		return context;
	}

	List<VimHost> getHosts() {
		return hosts;
	}
}
