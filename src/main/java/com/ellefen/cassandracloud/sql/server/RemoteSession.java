package com.ellefen.cassandracloud.sql.server;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.GregorianCalendar;

import com.ellefen.cassandracloud.sql.EngineSession;
import com.ellefen.cassandracloud.sql.persist.DatabaseProperties;
import com.ellefen.cassandracloud.sql.result.Result;
import com.ellefen.cassandracloud.sql.rowio.RowReader;
import com.ellefen.cassandracloud.sql.rowio.RowWriter;
import com.ellefen.jdbc.broker.utilities.SocketUtil;

/**
 * An engine session that runs on a data server: each request (the connect request first) goes
 * there as a frame and the reply frame comes back. Its results are marked remote, so a result set
 * is closed by a close request.
 */
public class RemoteSession extends EngineSession
{
    private final Socket socket;

    private final DataInputStream in;

    private final OutputStream out;

    private final GregorianCalendar calendar = new GregorianCalendar();

    private byte[] buffer = new byte[4096];

    public RemoteSession(String host, int port) throws IOException
    {
        super(null, new DatabaseProperties());

        socket = new Socket(host, port);
        in     = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out    = socket.getOutputStream();
    }

    @Override
    public synchronized Result process(Result request)
    {
        try
        {
            RowWriter writer = new RowWriter(buffer, calendar);

            request.write(writer, false);

            // Keeps a grown array so the next request reuses it.
            buffer = writer.getBuffer();

            out.write(buffer, 0, writer.getPosition());
            out.flush();

            byte[] frame = Server.readFrame(in);

            // Byte 0 is the reply's type. The reader covers everything after it.
            Result reply = Result.read(this, null, frame[0], null, new RowReader(frame, 1, frame.length - 1, calendar), true);

            // Marks the reply remote, so closing its result set sends a close request.
            reply.resultProperties |= 2;

            return reply;
        }
        catch (Throwable t)
        {
            // Any failure, I/O included, returns as an error result instead of propagating.
            return Result.fromException(t);
        }
    }

    @Override
    public void close()
    {
        SocketUtil.close(socket);
    }
}
