/* Stand-in for the hypervisor: reference to one of its objects, by type and value. */
package vim25;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class ManagedObjectReference {

	@XmlAttribute
	private String type;
	/**
	 * Written as an attribute here; vim25 writes the value as element text.
	 */
	@XmlAttribute
	private String value;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
