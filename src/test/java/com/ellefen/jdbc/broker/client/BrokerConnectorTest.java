package com.ellefen.jdbc.broker.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ellefen.cassandracloud.sql.Server;
import com.ellefen.jdbc.broker.BrokerConfig;

/**
 * The broker round trip with real processes: the client starts the broker, which launches a data
 * server (sql.Server) for the first request and hands the same one to the second, and to a client
 * that names another class path; the idle data server is shut down, then the broker exits.
 */
class BrokerConnectorTest
{
    static final String BUILD = "[ellefen][Cassandra JDBC Driver]Driver Version: 1.0 (0001)";

    @TempDir
    Path dir;

    /**
     * Ping, idle and server idle timeouts of 1 make the data server and then the broker retire
     * soon after the last request.
     */
    private static BrokerConfig config(int port, String classPath, int launchTimeout) throws Exception
    {
        BrokerConfig config = new BrokerConfig(Logger.getLogger("test.broker"));

        config.brokerPortNumber = port;
        config.javaHome = new File(System.getProperty("java.home"));
        config.classPath = classPath;
        config.jvmArgs = "";
        config.brokerPingInterval = 1;
        config.brokerIdleTimeout = 1;
        config.serverIdleTimeout = 1;
        config.serverLaunchTimeout = launchTimeout;
        return config;
    }

    @Test
    void launchesSharesAndRetiresADataServer() throws Exception
    {
        int port;
        try (ServerSocket free = new ServerSocket(0))
        {
            port = free.getLocalPort();
        }
        String classes = BrokerConfig.getClassPathRoot(Server.class);
        // The class path root must be a directory of classes, not a jar.
        assertTrue(new File(classes, "com").isDirectory(), classes);
        BrokerConfig config = config(port, classes, 5);
        // The data server's localhost is ::1, so it reports to the broker over IPv6.
        Path hosts = Files.writeString(dir.resolve("hosts"), "::1 localhost\n");
        // The hosts file maps localhost to ::1 only, so the reported host must be the IPv6
        // loopback.
        config.jvmArgs = "-Djdk.net.hosts.file=" + hosts;

        String first = new BrokerConnector(1, config).request(null, BUILD, config);
        assertEquals("0:0:0:0:0:0:0:1", BrokerConnector.parseHost(first));
        // A second request gets the same data server instead of launching a new one.
        assertEquals(first, new BrokerConnector(1, config).request(null, BUILD, config));
        // The broker launches data servers with its own class path, not the one a client names.
        BrokerConfig other = config(port, "/no/such/classes", 5);
        assertEquals(first, new BrokerConnector(1, other).request(null, BUILD, other));
        try (Socket dataServer = new Socket(BrokerConnector.parseHost(first), BrokerConnector.parsePort(first)))
        {
            assertTrue(dataServer.isConnected());
        }

        // The broker is found by its main class among this JVM's children, and the data server is
        // the broker's child. Two processes in all means a single data server was launched.
        List<ProcessHandle> processes = ProcessHandle.current().children()
            .filter(p -> p.info().commandLine().orElse("").contains("com.ellefen.jdbc.broker.Broker"))
            .collect(Collectors.toList());
        assertFalse(processes.isEmpty());
        processes.addAll(processes.get(0).children().collect(Collectors.toList()));
        assertEquals(2, processes.size(), "broker and data server");

        for (ProcessHandle process : processes)
        {
            // Each process must exit by itself within 60 s once idle.
            process.onExit().get(60, TimeUnit.SECONDS);
        }
    }
}
