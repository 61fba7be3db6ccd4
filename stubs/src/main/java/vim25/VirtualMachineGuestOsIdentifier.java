/* Stand-in for the hypervisor: guest operating system names. */
package vim25;

public enum VirtualMachineGuestOsIdentifier {

	UBUNTU_GUEST("ubuntuGuest"),
	/**
	 * Only two of the many vim25 guest identifiers.
	 */
	UBUNTU_64_GUEST("ubuntu64Guest");

	private final String value;

	VirtualMachineGuestOsIdentifier(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}
}
