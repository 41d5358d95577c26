package com.ellefen.cassandracloud.sql.server;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.ellefen.cassandracloud.sql.JniCommunicator;
import com.ellefen.jdbc.broker.server.BrokerHeartbeat;

/**
 * The data server: listens on a port and serves each client on a thread of its own with an engine
 * session of its own. A client sends the frames a native host gives JniCommunicator (a connect
 * frame, then requests) and reads each reply frame back. Options: --port n (0: any free port; the
 * port got is printed), and from a broker --brokeraddr host:port, --brokerheartbeat seconds,
 * --brokerserverid id, which start the heartbeat, and --nullerror / --nulloutput true, which
 * silence the standard streams.
 */
public class Server
{
    private static final AtomicInteger clients = new AtomicInteger();

    /**
     * The number of clients connected, reported to the broker as the usage of this server.
     */
    public static int getUsage()
    {
        return clients.get();
    }

    public static void main(String[] args) throws Exception
    {
        HashMap<String, String> options = new HashMap<String, String>();

        // Options come in name-value pairs. A trailing name with no value is ignored.
        for (int i = 0; i + 1 < args.length; i += 2)
        {
            options.put(args[i], args[i + 1]);
        }

        if ("true".equals(options.get("--nulloutput")))
        {
            System.setOut(new PrintStream(OutputStream.nullOutputStream()));
        }

        if ("true".equals(options.get("--nullerror")))
        {
            System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        }

        ServerSocket listener = new ServerSocket(Integer.parseInt(options.getOrDefault("--port", "0")));

        System.out.println(listener.getLocalPort());

        if (options.containsKey("--brokeraddr"))
        {
            // The heartbeat and server id are parsed only when --brokeraddr is given. If either is
            // then missing, parsing fails and startup stops.
            new Thread(new BrokerHeartbeat(options.get("--brokeraddr"), listener.getLocalPort(),
                Integer.parseInt(options.get("--brokerheartbeat")),
                Integer.parseInt(options.get("--brokerserverid")), Server.class.getMethod("getUsage")),
                "BrokerHeartbeat").start();
        }

        for (;;)
        {
            Socket socket = listener.accept();

            // One thread per client. The accept loop never ends.
            new Thread(() -> serve(socket), "Client " + socket.getRemoteSocketAddress()).start();
        }
    }

    private static int length(byte[] frame)
    {
        // Bytes 1 to 4 hold the length of the whole frame, the type byte included.
        return JniCommunicator.extractInt(frame, 1);
    }

    /**
     * One frame: the type byte, the big-endian length of the whole frame and the rest; a length
     * shorter than this header gives the header alone.
     */
    static byte[] readFrame(DataInputStream in) throws IOException
    {
        byte[] frame = new byte[5];

        in.readFully(frame);
        // A length of 12 reads 7 more bytes. A length below 5 keeps the 5-byte header, so the next
        // read takes nothing.
        frame = Arrays.copyOf(frame, Math.max(length(frame), frame.length));
        in.readFully(frame, 5, frame.length - 5);

        return frame;
    }

    /**
     * Reads frames (type byte, then the big-endian length of the whole frame) until the client
     * closes the connection or sends a frame shorter than its header, which gets the abort reply;
     * then ends the client's engine session.
     */
    static void serve(Socket socket)
    {
        // Counted before the session exists and uncounted in finally, however serving ends.
        clients.incrementAndGet();

        JniCommunicator communicator = new JniCommunicator(null, null);

        try (Socket client = socket)
        {
            DataInputStream in = new DataInputStream(new BufferedInputStream(client.getInputStream()));
            OutputStream out = client.getOutputStream();

            for (;;)
            {
                byte[] frame;

                try
                {
                    frame = readFrame(in);
                }
                catch (EOFException e)
                {
                    // End of stream, even partway through a frame, ends serving like a normal
                    // close.
                    break;
                }

                byte[] reply = communicator.execute(frame);

                // Only the length the reply declares is sent, since the array may be longer.
                out.write(reply, 0, length(reply));
                out.flush();

                // A declared length under the header size marks the abort frame. It has been
                // answered above, and the connection now closes.
                if (length(frame) < frame.length)
                {
                    break;
                }
            }
        }
        catch (IOException e)
        {
            // The client is gone.
        }
        finally
        {
            communicator.close();
            clients.decrementAndGet();
        }
    }
}
