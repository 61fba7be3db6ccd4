/* Stand-in for the hypervisor: a virtual disk on a SCSI slot of a virtual machine. */
package vim25;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class VirtualDisk {

	@XmlAttribute
	private int controllerKey;
	@XmlAttribute
	private int unitNumber;
	/**
	 * The vim25 disk has no file name of its own; the name sits in its backing info.
	 */
	@XmlAttribute
	private String fileName;

	public int getControllerKey() {
		return controllerKey;
	}

	public void setControllerKey(int controllerKey) {
		this.controllerKey = controllerKey;
	}

	public int getUnitNumber() {
		return unitNumber;
	}

	public void setUnitNumber(int unitNumber) {
		this.unitNumber = unitNumber;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
