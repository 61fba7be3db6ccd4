/* Stand-in for the hypervisor: a file found on a datastore. */
package vim25;

/**
 * Holds only the path; the vim25 class also gives the file's size and modification time.
 */
public class FileInfo {

	private String path;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
