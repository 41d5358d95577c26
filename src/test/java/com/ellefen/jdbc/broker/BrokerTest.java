package com.ellefen.jdbc.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BrokerTest {

    @TempDir
    Path workDir;

    private Process start(String... options) throws Exception {
        Files.copy(Path.of("target/classes/ddbrokerlogging.properties"), workDir.resolve("ddbrokerlogging.properties"));
        String java = System.getProperty("java.home") + "/bin/java";
        String[] command = new String[options.length + 4];
        command[0] = java;
        command[1] = "-cp";
        command[2] = new File("target/classes").getAbsolutePath();
        command[3] = Broker.class.getName();
        System.arraycopy(options, 0, command, 4, options.length);
        return new ProcessBuilder(command).directory(workDir.toFile()).start();
    }

    private String log() throws Exception {
        return Files.readString(workDir.resolve("broker0.log"));
    }

    @Test
    void listensThenExitsWhenIdle() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Process broker = start("--BROKERPORTNUMBER=" + port, "--BROKERIDLETIMEOUT=1", "--BROKERPINGINTERVAL=1");
        boolean connected = false;
        for (int i = 0; i < 100 && !connected; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                connected = true;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        assertTrue(connected, "client port never opened");
        assertTrue(broker.waitFor(30, TimeUnit.SECONDS), "broker did not exit when idle");
        assertEquals(0, broker.exitValue());
        assertTrue(log().contains("There have been no Data Servers running for"), log());
    }

    @Test
    void startWithoutPortSaysWhy() throws Exception {
        Process broker = start("--BROKERIDLETIMEOUT=1");
        assertTrue(broker.waitFor(30, TimeUnit.SECONDS));
        assertTrue(log().contains("ClientListenerPort not specified"), log());
    }

    @Test
    void parsesOptions() {
        BrokerConfig config = new BrokerConfig(Logger.getLogger("test.broker"));
        assertTrue(config.parseArgs(new String[] {"--brokerPortNumber=10488", "--SERVERIDLETIMEOUT= 600", "--JVMARGS=-Xmx1g -Da=b"}));
        assertEquals(10488, config.brokerPortNumber);
        assertEquals(600, config.serverIdleTimeout);
        assertEquals("-Xmx1g -Da=b", config.jvmArgs);

        assertFalse(config.parseArgs(new String[] {"--BROKERPORTNUMBER=65535"}));
        assertEquals(10488, config.brokerPortNumber);
        assertFalse(config.parseArgs(new String[] {"--MAXCONNECTIONSPERSERVER=-3"}));
        assertFalse(config.parseArgs(new String[] {"--max-conn=5"}));
        assertFalse(config.parseArgs(new String[] {"--NOSUCHOPTION=1"}));
    }
}
