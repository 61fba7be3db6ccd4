/* Stand-in for the hypervisor: a fault of its port. */
package vim25;

/**
 * Takes no message or fault info, unlike the vim25 fault.
 */
public class TaskInProgressFaultMsg extends Exception {
}
