/* Stand-in for the hypervisor: the port of a logged-in session with the in-process hypervisor. */
package vim25;

/**
 * Declares none of the operations of the vim25 port.
 */
public interface VimPortType {
}
