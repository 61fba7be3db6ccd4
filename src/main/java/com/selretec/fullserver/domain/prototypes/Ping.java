/*
 * Command-line probe that sweeps IPv4 addresses sharing one prefix and reports which answer within
 * 2500 ms. main checks for two arguments and passes them to PingRange. PingRange builds each
 * address from the start address's prefix plus a counter over the last octet, asks PingAddress
 * about each one, counts the hits and prints the elapsed time. UdpPing is a different probe: it
 * sends a datagram to UDP port 6325 and counts any reply as success.
 */
package com.selretec.fullserver.domain.prototypes;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class Ping {
	
	public static void main(String[] args) {
		
		if (args.length < 2) {
            System.out.println("usage: Ping <starting ip address> <ending ip address>");
            return;
        }
		
		PingRange(args[0], args[1]);
	}

	
	/**
	 * Returns true only when a datagram comes back. An unknown host, a socket failure or a timeout
	 * gives false. A timeout arrives as SocketTimeoutException, which is an IOException, so it
	 * takes the IO branch. The finally block closes the socket once it has been opened.
	 */
	public static boolean UdpPing(String address) {
		DatagramSocket aSocket = null;
		try {
            String msg = "This is a message";
            byte[] m = msg.getBytes();

            aSocket = new DatagramSocket();

            InetAddress aHost = InetAddress.getByName(address);

            int serverPort = 6325;
            DatagramPacket request = new DatagramPacket(m, msg.length(), aHost, serverPort);
            aSocket.send(request);

            byte[] buffer = new byte[1000];
            DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
            // Waits up to 2500 ms for a datagram. Any reply longer than the 1000-byte buffer is cut
            // off.
            aSocket.setSoTimeout(2500);
            aSocket.receive(reply);
            System.out.println("Reply: " + new String(reply.getData()));
            return true;

        } catch (SocketException e) {
            System.out.println("Socket: " + e.getMessage());
            return false;
        } catch (IOException e) {
            System.out.println("IO: " + e.getMessage());
            return false;
        } finally {
            if (aSocket != null)
                aSocket.close();
        }
	}
	
	
	/**
	 * Turns both resolution and probe failures into a printed message and a false result instead
	 * of letting them propagate. Only a reachable host prints on success.
	 */
	private static boolean PingAddress(String ipAddress) throws UnknownHostException, IOException {
		
		boolean pingBack = false;
		InetAddress inet = null;
		
		try {
			inet = InetAddress.getByName(ipAddress);
		} catch (UnknownHostException e) {
			System.out.printf("%s: %s\n", ipAddress, e.getLocalizedMessage());
			return false;
		} 
		
		try {
			
			pingBack = inet.isReachable(2500);
		
			if (pingBack)
				System.out.println( ipAddress + " is reachable" );
						
			return pingBack;
			
		} catch (IOException e) {
			System.out.printf("%s: %s\n", ipAddress, e.getLocalizedMessage());
			return false;
		} 
	}
	
	private static void PingRange (String startAddress, String endAddress) {
		
		long startTime = System.currentTimeMillis();
		
		System.out.printf ("Pinging %s to %s\n", startAddress, endAddress);
		
		int startIdx = startAddress.lastIndexOf('.');
		String baseAddress = startAddress.substring(0, startIdx);
		int startOctet = Integer.parseInt(startAddress.substring(startIdx + 1, startAddress.length()));
		
		int endIdx = endAddress.lastIndexOf('.');
		int endOctet = Integer.parseInt(endAddress.substring(endIdx + 1, endAddress.length()));
		
		int foundCount = 0;
		
		for (int idx = startOctet; idx <= endOctet; idx++) {
			
			String addressString = baseAddress + "." + Integer.toString(idx);
			
			// Probes run one after another, so n silent hosts can take about n times 2500 ms.
			try {
				if ( PingAddress(addressString) ) {
					foundCount += 1;
				}
			} catch (UnknownHostException e) {
				System.out.printf("%s: %s\n", addressString, e.getLocalizedMessage());
			} catch (IOException e) {
				System.out.printf("%s: %s\n", addressString, e.getLocalizedMessage());
			}
		}
		
		long endTIme = System.currentTimeMillis();
		
		long diff = endTIme - startTime;
		
		// Each part wraps at 60, so 125000 ms prints as 2m:5s.
		long diffSeconds = diff / 1000 % 60;
		long diffMinutes = diff / (60 * 1000) % 60;
		
		System.out.printf("Found %s of %s addresses in %sm:%ss \n", foundCount, (endOctet - startOctet) + 1, diffMinutes, diffSeconds);
	}

}
