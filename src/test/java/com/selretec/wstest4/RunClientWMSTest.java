package com.selretec.wstest4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selretec.service.ServiceHarness;
import com.selretec.stubs.remoteserver.RemoteServer;

import java.io.File;

import javax.xml.ws.soap.SOAPFaultException;

import org.junit.Test;

public class RunClientWMSTest {

	private static final File MACHINE = new File("stubs/remote-server-machine.xml");

	@Test
	public void printsTheServersDescriptionAndReportsARefusedLogin() throws Exception {
		RemoteServer server = RemoteServer.start("127.0.0.21", "root", "<password>", MACHINE);
		RemoteServer refusing = RemoteServer.start("127.0.0.22", "root", "another password", MACHINE);
		try {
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
			server.stop();
			refusing.stop();
		}
	}

	private static String run(String host) throws Exception {
		System.setProperty("wstest4.wms.host", host);
		try {
			return ServiceHarness.printed(RunClientWMS.class);
		} finally {
			System.clearProperty("wstest4.wms.host");
		}
	}
}
