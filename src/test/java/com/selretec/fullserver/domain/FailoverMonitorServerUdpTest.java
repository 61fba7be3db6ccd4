package com.selretec.fullserver.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selretec.service.ServiceHarness;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FailoverMonitorServerUdpTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainEchoesHeartbeatInUpperCase() throws Exception {
		InetAddress server = InetAddress.getByName("127.0.0.2");
		DatagramSocket probe = new DatagramSocket(0, server);
		int port = probe.getLocalPort();
		probe.close();
		File log = tmp.newFile();
		Process process = ServiceHarness.java("-DfailoverMonitor.bindAddress=127.0.0.2", FailoverMonitorServerUdp.class.getName(),
				String.valueOf(port)).redirectOutput(log).start();
		DatagramSocket client = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		int clientPort = client.getLocalPort();
		DatagramPacket reply = new DatagramPacket(new byte[1024], 1024);
		try {
			client.setSoTimeout(500);
			byte[] heartbeat = ("Heartbeat from 127.0.0.2:" + port).getBytes("UTF-8");
			// The child may not be listening yet, so the heartbeat is resent after each 500 ms
			// timeout, up to 40 tries or about 20 s, and the last timeout is rethrown.
			for (int attempt = 1;; attempt++) {
				client.send(new DatagramPacket(heartbeat, heartbeat.length, server, port));
				try {
					client.receive(reply);
					break;
				} catch (SocketTimeoutException e) {
					if (attempt == 40) {
						throw e;
					}
				}
			}
		} finally {
			process.destroy();
			process.waitFor();
			client.close();
		}
		assertEquals(server, reply.getAddress());
		assertEquals("HEARTBEAT FROM 127.0.0.2:" + port, new String(reply.getData(), 0, reply.getLength(), "UTF-8"));
		String output = FileUtils.readFileToString(log, "UTF-8");
		assertTrue(output, output.contains("Msg from /127.0.0.1<" + clientPort + ">: Heartbeat from 127.0.0.2:" + port));
	}
}
