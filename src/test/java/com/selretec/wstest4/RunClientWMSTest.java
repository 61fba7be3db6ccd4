/*
 * Starts two RemoteServer instances on separate loopback addresses from the same machine
 * description, each given a different password. RunClientWMS is run through
 * ServiceHarness.printed, and the wstest4.wms.host property picks the server. The first run must
 * fail the TLS handshake while no store trusts the servers' certificates. trust then imports both
 * certificates into a PKCS12 store that the javax.net.ssl properties point to. After that, the
 * first server's description prints in full and the second refuses the login with a SOAP fault.
 * finally clears the properties and stops both servers.
 */
package com.selretec.wstest4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selretec.service.ServiceHarness;
import com.selretec.stubs.remoteserver.RemoteServer;

import java.io.File;

import javax.net.ssl.SSLHandshakeException;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPFaultException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RunClientWMSTest {

	/**
	 * Both servers answer from this machine description, read relative to the working directory.
	 */
	private static final File MACHINE = new File("stubs/remote-server-machine.xml");

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void printsTheServersDescriptionAndReportsARefusedLogin() throws Exception {
		RemoteServer server = RemoteServer.start("127.0.0.21", "root", "<password>", MACHINE);
		RemoteServer refusing = RemoteServer.start("127.0.0.22", "root", "another password", MACHINE);
		try {
			try {
				run("127.0.0.21");
				fail("the login went to a server whose certificate is not trusted");
			} catch (WebServiceException e) {
				// The handshake failure arrives wrapped in WebServiceException, so its cause is
				// what gets checked.
				assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof SSLHandshakeException);
			}
			File trustStore = new File(temp.getRoot(), "trust.p12");
			trust(trustStore, "127.0.0.21", "127.0.0.22");
			System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
			// The expected text is the exact printed description, down to each volume's name,
			// path, free bytes and metadata.
			assertEquals("Metaservice\n"
					+ "version 8.1.0.1134\n"
					+ "machineId 5f0c6a3e-2b8d-4f43-9a57-1c0e2d7b9a61\n"
					+ "serviceTag ManagementService\n"
					+ "serviceTag ReplicationEngine\n"
					+ "DoubleTakeService\n"
					+ "bootVol /boot\n"
					+ "domain example.test\n"
					+ "sysRoot /\n"
					+ "netName eth0\n"
					+ "netDesc Ethernet adapter\n"
					+ "ipAddr 127.0.0.2\n"
					+ "volName /\n"
					+ "volPath /dev/sda2\n"
					+ "volFree 8589934592\n"
					+ "volMeta <volumeMetadata><inodeSize>256</inodeSize></volumeMetadata>\n"
					+ "volName /boot\n"
					+ "volPath /dev/sda1\n"
					+ "volFree 419430400\n"
					+ "volMeta <volumeMetadata><inodeSize>128</inodeSize></volumeMetadata>\n", run("127.0.0.21"));
			try {
				run("127.0.0.22");
				fail("a wrong password was taken");
			} catch (SOAPFaultException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("The security token could not be authenticated or authorized"));
			}
		} finally {
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
			server.stop();
			refusing.stop();
		}
	}

	/** What the README has a user do: fetch each server's certificate and trust it. */
	private void trust(File trustStore, String... hosts) throws Exception {
		// keytool is taken from the JDK running the test, so no separate install is needed.
		String keytool = System.getProperty("java.home") + "/bin/keytool";
		for (String host : hosts) {
			File certificate = temp.newFile(host + ".pem");
			// keytool fetches the certificate each server presents on port 6325, and -rfc writes
			// it as PEM into the file.
			assertEquals(0, new ProcessBuilder(keytool, "-printcert", "-rfc", "-sslserver", host + ":6325")
					.redirectOutput(certificate).start().waitFor());
			// -noprompt and one alias per host let both certificates go into the same store
			// without interaction.
			assertEquals(0, new ProcessBuilder(keytool, "-importcert", "-noprompt", "-alias", host, "-file",
					certificate.getPath(), "-keystore", trustStore.getPath(), "-storepass", "changeit").start().waitFor());
		}
	}

	/**
	 * Sets the host property for one run only and always clears it, even when the run throws.
	 */
	private static String run(String host) throws Exception {
		System.setProperty("wstest4.wms.host", host);
		try {
			return ServiceHarness.printed(RunClientWMS.class);
		} finally {
			System.clearProperty("wstest4.wms.host");
		}
	}
}
