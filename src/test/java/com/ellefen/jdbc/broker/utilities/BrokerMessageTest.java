/*
 * A loopback socket pair opened before each test lets one BrokerMessage be framed and sent from
 * one end while another receives and reads it at the other. The tests check the protocol and type
 * header, each value type read back in the order written, and the errors for a bad length and for
 * a peer that has closed.
 */
package com.ellefen.jdbc.broker.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BrokerMessageTest {

    private final BrokerLogger log = new BrokerLogger(Logger.getLogger("test.broker"));
    private Socket sender;
    private Socket receiver;

    @BeforeEach
    void connect() throws Exception {
        // The connect completes in the backlog of one, so accept right after returns it; closing
        // the listener leaves both connected sockets open.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            sender = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
            receiver = listener.accept();
        }
    }

    @AfterEach
    void close() {
        SocketUtil.close(sender);
        SocketUtil.close(receiver);
    }

    @Test
    void framesAndReadsBackEveryType() throws Exception {
        BrokerMessage out = new BrokerMessage(log);
        out.startMessage(1, 2);
        out.writeInt(-7);
        out.writeLong(1L << 40);
        out.writeString("h\u00e9llo");
        StringBuilder big = new StringBuilder();
        // A 3000-character string, next to the short accented one, shows long strings survive
        // framing.
        for (int i = 0; i < 3000; i++) {
            big.append('x');
        }
        out.writeString(big.toString());
        out.send(sender);

        BrokerMessage in = new BrokerMessage(log);
        in.receive(receiver);
        assertEquals(1, in.getProtocol());
        assertEquals(2, in.getType());
        assertEquals(-7, in.readInt());
        assertEquals(1L << 40, in.readLong());
        assertEquals("h\u00e9llo", in.readString());
        assertEquals(big.toString(), in.readString());
        // Reading past the last value written throws.
        assertThrows(RuntimeException.class, in::readInt);
    }

    @Test
    void rejectsBadLengthAndClosedConnection() throws Exception {
        OutputStream raw = sender.getOutputStream();
        // These six raw bytes are not a frame the receiver accepts; receive reports an invalid
        // message length.
        raw.write(new byte[] {1, 2, 0, 0, 0, 5});
        raw.flush();
        BrokerMessage in = new BrokerMessage(log);
        assertEquals("Broker message protocol error - invalid message length",
                assertThrows(RuntimeException.class, () -> in.receive(receiver)).getMessage());

        // Once the sender is closed, receive on the same socket reports the closed connection.
        sender.close();
        assertEquals("Connection closed", assertThrows(RuntimeException.class, () -> in.receive(receiver)).getMessage());
    }
}
