/* Stand-in for the hypervisor: a fault of its port. */
package vim25;

/**
 * Only a message here; the vim25 fault also carries fault info.
 */
public class FileFaultFaultMsg extends Exception {

	public FileFaultFaultMsg(String message) {
		super(message);
	}
}
