/*
 * Unit test of the protocol v2 frame path against a fake peer on a loopback socket. serve starts a
 * daemon thread that, for each reply in turn, reads one whole request frame, queues it in requests
 * and writes the reply back. The test then calls startup, a query, an update and another query,
 * taking the queued request after each call to check its bytes. frame builds both the replies and
 * the expected requests, so both sides use one layout.
 */
package com.ellefen.cassandracloud.adapter.cassandra;

import static org.junit.jupiter.api.Assertions.*;

import com.ellefen.cassandracloud.adapter.cassandra.binary2.IntCodec;
import com.ellefen.cassandracloud.sql.DriverException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

/**
 * The v2 frame writer and reader against a peer on a local socket that answers each request with
 * frames built here (no Cassandra that runs here speaks v2).
 */
class ProtocolV2Test {

	/**
	 * Hands request frames from the peer thread to the test; take blocks until the peer has read
	 * the next request.
	 */
	final LinkedBlockingQueue<byte[]> requests = new LinkedBlockingQueue<byte[]>();

	/** A v2 frame: version, flags, stream, opcode, length, body; body parts are ints, shorts (as Short) or strings (short length). */
	static byte[] frame(int version, int stream, int opcode, Object... body) throws IOException {
		// The body is written first because the header needs its length.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (Object part : body) {
			if (part instanceof Short) {
				out.writeShort((Short) part);
			} else if (part instanceof String) {
				// writeUTF writes an unsigned short length before the text, which for these ASCII
				// strings is the protocol's [string] layout.
				out.writeUTF((String) part);
			} else {
				// Any other part is cast to Integer, so a Long or Byte part would throw
				// ClassCastException.
				out.writeInt((Integer) part);
			}
		}
		byte[] b = bytes.toByteArray();
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		DataOutputStream head = new DataOutputStream(frame);
		// Flags are always 0; a version of 0x82 marks a response frame and 2 a request.
		head.write(new byte[] { (byte) version, 0, (byte) stream, (byte) opcode });
		head.writeInt(b.length);
		head.write(b);
		return frame.toByteArray();
	}

	/** Answers the requests in turn, keeping each request frame. */
	void serve(ServerSocket server, byte[]... replies) {
		Thread thread = new Thread(() -> {
			try (Socket peer = server.accept()) {
				DataInputStream in = new DataInputStream(peer.getInputStream());
				for (byte[] reply : replies) {
					byte[] header = new byte[8];
					in.readFully(header);
					// The body length is the big-endian int in header bytes 4 to 7; a length of 22
					// makes a 30-byte request array.
					byte[] request = new byte[8 + ((header[4] & 0xff) << 24 | (header[5] & 0xff) << 16 | (header[6] & 0xff) << 8 | (header[7] & 0xff))];
					System.arraycopy(header, 0, request, 0, 8);
					in.readFully(request, 8, request.length - 8);
					requests.add(request);
					peer.getOutputStream().write(reply);
				}
				// After the last reply the peer blocks until the client closes the socket, which
				// keeps it open while the test finishes.
				in.read();
			} catch (IOException e) {
				// On an I/O error an empty frame is queued, so a waiting take fails its check
				// instead of blocking forever.
				requests.add(new byte[0]);
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	@Test
	void v2FramesAreWrittenAndRead() throws Exception {
		// Port 0 lets the system choose a free port, read back below for the options.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			String longQuery = "x".repeat(69608); // the frame ends 1 byte before a 4 KB boundary
			// The column types are sent as shorts: option 0x22 is set and 9 is int.
			short set = 0x22, integer = 9;
			// The replies answer the four calls in order. In the ROWS body the set is 14 bytes: a
			// short count 2, then a short length 4 and an int for each element (2 + 2 + 4 + 2 +
			// 4); -1 lengths make the second row null.
			serve(server,
					frame(0x82, 1, 2), // READY
					frame(0x82, 2, 8, 2, 1, 2, "ks", "t", "i", integer, "s", set, integer, 2, // rows, global spec, 2 columns
							4, 42, 14, (short) 2, (short) 4, 1, (short) 4, 2, -1, -1), // (42, {1, 2}), (null, null)
					frame(0x82, 3, 0, 0x2200, "bad"),
					frame(0x83, 4, 8, 1));
			TestConnection options = new TestConnection();
			options.host = "127.0.0.1";
			options.port = server.getLocalPort();
			options.fetchSize = 100;
			CassandraProtocol protocol = CassandraProtocol.create(options.connect(2), options);

			// The reply is READY, so no authenticator is requested and the auth type stays 0.
			assertEquals(2, protocol.startup());
			assertEquals(0, protocol.getAuthType());
			assertArrayEquals(frame(2, 1, 1, (short) 1, "CQL_VERSION", "3.0.0"), requests.take());

			assertEquals(2, protocol.executeQuery("SELECT i, s FROM t", false));
			// Position 30 is the 8-byte header, the 4-byte length and the 18 characters of the
			// query text.
			ByteBuffer query = ByteBuffer.wrap(requests.take());
			assertEquals(0x02000207, query.getInt()); // v2, no flags, stream 2, QUERY
			assertEquals(query.capacity() - 8, query.getInt());
			assertEquals(18, query.getInt()); // [long string]
			query.position(30);
			assertEquals(1, query.getShort()); // ONE
			assertEquals(6, query.get()); // SKIP_METADATA | PAGE_SIZE
			assertEquals(100, query.getInt());
			assertFalse(query.hasRemaining());
			// The set reader reads int elements; after the int column it returns the set's count
			// and then each element in turn.
			ProtocolHandler reader = protocol.createReader(protocol.connection.factory, () -> IntCodec.INSTANCE);
			protocol.consumeRow();
			assertEquals(42, IntCodec.INSTANCE.decode(protocol.channel));
			assertEquals(2, reader.execute(protocol.channel.stream, null, true));
			assertEquals(1, reader.getValue());
			assertEquals(2, reader.getValue());
			protocol.consumeRow();
			assertNull(IntCodec.INSTANCE.decode(protocol.channel));
			assertEquals(0, reader.execute(protocol.channel.stream, null, true));
			protocol.finishResult();

			// The ERROR reply carries code 0x2200, which is 8704, and the text bad.
			DriverException error = assertThrows(DriverException.class, () -> protocol.executeUpdate(longQuery, new byte[][] {{7}, null}));
			assertEquals("Cassandra code 8704 - bad", error.getMessage());
			query = ByteBuffer.wrap(requests.take());
			// The text length sits right after the 8-byte header; the consistency starts after
			// that length and the text.
			query.position(8);
			assertEquals(longQuery.length(), query.getInt());
			query.position(12 + longQuery.length());
			assertEquals(1, query.getShort());
			assertEquals(3, query.get()); // values, no page size without its flag
			assertEquals(2, query.getShort());
			assertEquals(1, query.getInt());
			assertEquals(7, query.get());
			assertEquals(-1, query.getInt()); // null
			assertFalse(query.hasRemaining());

			// The fourth reply has version byte 0x83, so reading it throws with server version 3.
			ProtocolVersionException wrong = assertThrows(ProtocolVersionException.class, () -> protocol.executeQuery("SELECT 1", false));
			assertEquals(3, wrong.getServerVersion());
			assertTrue(wrong.getMessage().contains("version of 2, but the server reply indicated a protocol version of 3"), wrong.getMessage());
			protocol.connection.close();
		}
	}
}
