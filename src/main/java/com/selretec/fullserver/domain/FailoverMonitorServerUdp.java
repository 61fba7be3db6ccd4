/*
 * Runs a UDP echo responder on its own minimum-priority thread. It binds to a port, 6325 by
 * default or one given, and to an optional address from the system property
 * failoverMonitor.bindAddress. It then loops, receiving a datagram and sending its upper-cased
 * text back to the sender's address and port. FailoverMonitor's servicePing treats any such reply
 * as a successful heartbeat. Under injection, the no-arg constructor and the PostConstruct start
 * launch it; main starts one standalone, with an optional port argument.
 */
package com.selretec.fullserver.domain;

import com.selretec.utils.logging.LoggingManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.logging.Log;

/**
 * The class FailoverMonitorServerUdp provides the failover monitoring via UDP protocol <br>
 */
public class FailoverMonitorServerUdp implements Runnable {
    private static Log log = LoggingManager.getStaticLogger( FailoverMonitorServerUdp.class );

    int datagramInputPort = 6325;	// default port 6325, changed upon instantiation using datagramPort
    /**
     * Created in the constructor but started only by start(); starting it a second time throws
     * IllegalThreadStateException.
     */
    Thread thisThread = null;

    @Inject
    public FailoverMonitorServerUdp() {
        this.datagramInputPort = 6325;
        thisThread = new Thread( this );
        thisThread.setPriority( Thread.MIN_PRIORITY );
    }

    public FailoverMonitorServerUdp( final int datagramPort ) {
        datagramInputPort = datagramPort;
        thisThread = new Thread( this );
        thisThread.setPriority( Thread.MIN_PRIORITY );
    }

    public boolean isAlive() {
        return thisThread.isAlive();
    }

    @Override
    public void run() {
        DatagramSocket socket = null;
        try {
            String bindAddress = System.getProperty( "failoverMonitor.bindAddress" );
            // A null address binds to the wildcard address; a bind failure is caught below,
            // rethrown, and ends the thread.
            socket = new DatagramSocket( datagramInputPort, bindAddress == null ? null : InetAddress.getByName( bindAddress ) );
            int loopCount = 0;
            // Leaves only by an exception; the finally block then closes the socket.
            while ( true ) {
                // ========  Datagram Input  (receive message from remote server)  ===================================

                DatagramPacket datagramPacket = receiveUdp( socket );

                // Only the received length is decoded, using the platform default charset.
                String message = new String( datagramPacket.getData(), 0, datagramPacket.getLength() );
                InetAddress inetAddress = datagramPacket.getAddress();
                // The reply goes back to the sender's own source port, where a connected client
                // socket such as servicePing's receives it.
                Integer datagramOutputPort = datagramPacket.getPort();

                System.out.printf( "Msg from %s<%d>: %s\n", inetAddress, datagramOutputPort, message );
                log.info( "ThreadedServerUdp: " + inetAddress + " says: " + message );

                String capitalizedMessage = message.toUpperCase();

                // ====================================================================
                // Datagram Output: echo the capitalized message back to the sender at datagramOutputPort

                sendUdp( socket, inetAddress, datagramOutputPort, capitalizedMessage );
                Thread.yield();
                loopCount++;
                System.out.println( "loopCount=" + loopCount );
            }
        } catch ( Exception e ) {
            System.out.println( "Exception: " + e.getMessage() );
            // Only the message is kept; the thread ends, isAlive turns false, and main returns.
            throw new RuntimeException( "Exeption: ThreadedServerUdp(): " + e.getMessage() );
        } finally {
            // Close client socket
            if ( socket != null ) {
                socket.close();
            }
        }
    }

    @PostConstruct
    public void start() {
        thisThread.start();
    }

    // Runs the server in a local environment for testing
    public static void main( final String[] args ) throws Exception {

        Integer portInput = 6325;
        // An empty or missing first argument keeps port 6325; a non-numeric one throws
        // NumberFormatException.
        if ( args.length > 0 && args[0].length() > 0 ) {
            portInput = Integer.parseInt( args[0] );
        } else {
            portInput = 6325;
        }

        FailoverMonitorServerUdp threadedServerUdp = new FailoverMonitorServerUdp( portInput );
        threadedServerUdp.start();
        // Busy-waits, yielding, until the server thread ends.
        while ( threadedServerUdp.isAlive() ) {
            Thread.yield();
        }
    }

    //============================================================================================================
    // Private methods
    //============================================================================================================

    private static DatagramPacket receiveUdp( final DatagramSocket socket ) {
        try {
            // Datagrams longer than 1024 bytes are truncated.
            byte[] data = new byte[1024];
            DatagramPacket packet = new DatagramPacket( data, data.length );
            socket.receive( packet );
            return packet;
        } catch ( IOException e ) {
            System.out.printf( "IOException: %s\n", e.getMessage() );
            // The caller then dereferences this null packet, so the resulting exception ends the
            // server loop through its catch block.
            return null;
        }
    }

    private static void sendUdp( final DatagramSocket socket, final InetAddress inetAddress, final Integer port, final String message ) {
        try {
            byte[] data = new byte[1024];

            String capitalizedMessage = message.toUpperCase();
            // The buffer is replaced by the encoded message, so the reply length follows the
            // message, not 1024.
            data = capitalizedMessage.getBytes();
            DatagramPacket packet = new DatagramPacket( data, data.length, inetAddress, port );
            socket.send( packet );
        } catch ( IOException e ) {
            // Send errors are only printed, and the server keeps looping.
            System.out.printf( "IOException: %s\n", e.getMessage() );
        }
    }
}
