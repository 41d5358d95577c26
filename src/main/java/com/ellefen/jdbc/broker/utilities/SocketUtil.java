package com.ellefen.jdbc.broker.utilities;

import java.io.IOException;
import java.net.Socket;

/**
 * Socket helpers shared by the broker, its clients and its data servers.
 */
public final class SocketUtil {

    private SocketUtil() {
    }

    /**
     * Closes the socket, if any, ignoring errors.
     */
    public static void close(Socket socket) {
        // Null is accepted so callers can close in finally without checking.
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // nothing to do: the socket is gone either way
            }
        }
    }
}
