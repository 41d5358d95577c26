/*
 * Tests the broker both as a separate JVM and through its classes in this one. start runs the
 * current JDK's java on target/classes with the Broker main class and the given options, in a
 * per-test temporary directory that receives a copy of the logging properties; log reads
 * broker0.log from there. freePort and awaitPort pick a port and wait until the broker accepts on
 * it. The in-process tests cover BrokerConfig parsing and command building, the ClientListener
 * pool, PendingReply ids from many threads, and LogPrintStream.
 */
package com.ellefen.jdbc.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.ellefen.jdbc.broker.client.BrokerConnector;
import com.ellefen.jdbc.broker.utilities.BrokerLogger;
import com.ellefen.jdbc.broker.utilities.LogPrintStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BrokerTest {

    @TempDir
    Path workDir;

    private Process start(String... options) throws Exception {
        // Files.copy without REPLACE_EXISTING fails if the file is already there, so start can run
        // once per test; the non-static TempDir gives each test a fresh directory.
        Files.copy(Path.of("target/classes/ddbrokerlogging.properties"), workDir.resolve("ddbrokerlogging.properties"));
        String java = System.getProperty("java.home") + "/bin/java";
        // Four fixed entries (launcher, -cp, class path, main class) come first; the options fill
        // the rest of the array in order.
        String[] command = new String[options.length + 4];
        command[0] = java;
        command[1] = "-cp";
        command[2] = new File("target/classes").getAbsolutePath();
        command[3] = Broker.class.getName();
        System.arraycopy(options, 0, command, 4, options.length);
        return new ProcessBuilder(command).directory(workDir.toFile()).start();
    }

    /**
     * The whole log is read at once; this throws if the broker has not created the file yet.
     */
    private String log() throws Exception {
        return Files.readString(workDir.resolve("broker0.log"));
    }

    @Test
    void listensThenExitsWhenIdle() throws Exception {
        int port = freePort();
        // An idle timeout and ping interval of 1 let a broker with no data servers quit within the
        // 30 s wait.
        Process broker = start("--BROKERPORTNUMBER=" + port, "--BROKERIDLETIMEOUT=1", "--BROKERPINGINTERVAL=1");
        // Waiting for the port first shows the broker listened before it exited idle.
        awaitPort(port);
        assertTrue(broker.waitFor(30, TimeUnit.SECONDS), "broker did not exit when idle");
        assertEquals(0, broker.exitValue());
        assertTrue(log().contains("There have been no Data Servers running for"), log());
    }

    @Test
    void startWithoutPortSaysWhy() throws Exception {
        // With no port the broker must exit by itself and log why; its exit code is not checked
        // here.
        Process broker = start("--BROKERIDLETIMEOUT=1");
        assertTrue(broker.waitFor(30, TimeUnit.SECONDS));
        assertTrue(log().contains("ClientListenerPort not specified"), log());
    }

    @Test
    void parsesOptions() {
        BrokerConfig config = new BrokerConfig(Logger.getLogger("test.broker"));
        // Names match in any case, " 600" still parses to 600, and JVMARGS keeps everything after
        // the first '=', spaces and the later '=' included.
        assertTrue(config.parseArgs(new String[] {"--brokerPortNumber=10488", "--SERVERIDLETIMEOUT= 600", "--JVMARGS=-Xmx1g -Da=b"}));
        assertEquals(10488, config.brokerPortNumber);
        assertEquals(600, config.serverIdleTimeout);
        assertEquals("-Xmx1g -Da=b", config.jvmArgs);

        // parseArgs returns false for 65535, and brokerPortNumber keeps 10488 from the earlier
        // call.
        assertFalse(config.parseArgs(new String[] {"--BROKERPORTNUMBER=65535"}));
        assertEquals(10488, config.brokerPortNumber);
        // A negative connection count, a name not in the --NAME=value set and an unknown option
        // each make parseArgs return false.
        assertFalse(config.parseArgs(new String[] {"--MAXCONNECTIONSPERSERVER=-3"}));
        assertFalse(config.parseArgs(new String[] {"--max-conn=5"}));
        assertFalse(config.parseArgs(new String[] {"--NOSUCHOPTION=1"}));
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the system pick a free port, which is closed again before the broker
        // is started on it.
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    private static void awaitPort(int port) throws Exception {
        // Up to 100 tries with 100 ms pauses, about 10 s plus connect time, before the test fails.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("client port never opened");
    }

    /** A request as the driver sends it, waiting at most 60 s for the reply. */
    private static String request(int port) throws Exception {
        // The client side needs its own config with the broker's port and the launch settings it
        // sends: this JVM's home, target/classes and no extra JVM arguments.
        BrokerConfig config = new BrokerConfig(Logger.getLogger("test.broker"));
        config.brokerPortNumber = port;
        config.javaHome = new File(System.getProperty("java.home"));
        config.classPath = new File("target/classes").getAbsolutePath();
        config.jvmArgs = "";
        config.serverLaunchTimeout = 60;
        return new BrokerConnector(1, config).request(null, "[ellefen][Cassandra JDBC Driver]Driver Version: 1.0 (0001)", config);
    }

    @Test
    void launchThatCannotStartFailsAtOnceAndIsForgotten() throws Exception {
        // A Java home without a launcher, and then one that is gone: each request is answered
        // without a server at once, not after the 60 s launch timeout.
        Path javaHome = Files.createDirectory(workDir.resolve("jre"));
        int port = freePort();
        // JVMPATH points at an empty directory, so there is no java launcher under it.
        Process broker = start("--BROKERPORTNUMBER=" + port, "--JVMPATH=" + javaHome, "--SERVERLAUNCHTIMEOUT=60",
                "--BROKERIDLETIMEOUT=30", "--BROKERPINGINTERVAL=1");
        try {
            awaitPort(port);
            long start = System.nanoTime();
            // Three requests in turn: two while the directory is empty, to show a failed launch is
            // not kept as pending, and one after the directory is deleted.
            for (int i = 0; i < 3; i++) {
                if (i == 2) {
                    Files.delete(javaHome);
                }
                // Any exception passes except SocketTimeoutException, which would mean the client
                // waited out its own timeout.
                Exception failed = assertThrows(Exception.class, () -> request(port));
                assertFalse(failed instanceof SocketTimeoutException, failed.toString());
            }
            // All three requests together must take under 30 s, half of one 60 s launch timeout.
            assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(30));
        } finally {
            // The broker's 30 s idle timeout would outlast the test, so it is killed and reaped
            // here.
            broker.destroy();
            broker.waitFor(30, TimeUnit.SECONDS);
        }
    }

    @Test
    void launchThatNeverReportsFailsWithinTheLaunchTimeout() throws Exception {
        // The data server cannot find its classes: the broker gives up after its launch timeout
        // (5 s) and replies without an address, well before the client's own timeout.
        int port = freePort();
        // The data server is started with a class path that does not exist, so it never reports
        // back.
        Process broker = start("--BROKERPORTNUMBER=" + port, "--JVMCLASSPATH=/no/such/classes", "--SERVERLAUNCHTIMEOUT=5",
                "--BROKERIDLETIMEOUT=1", "--BROKERPINGINTERVAL=1");
        awaitPort(port);
        long start = System.nanoTime();
        Exception failed = assertThrows(Exception.class, () -> request(port));
        assertFalse(failed instanceof SocketTimeoutException, failed.toString());
        // The 5 s launch timeout, not the 60 s client wait, must decide how long the failure
        // takes.
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(30));
        // The broker must still quit once idle after the failed launch.
        assertTrue(broker.waitFor(60, TimeUnit.SECONDS), "broker did not exit when idle");
    }

    @Test
    void buildsACommandLineWithoutALauncher() {
        // Without a Java home the launcher path ends at the bin directory.
        BrokerConfig config = new BrokerConfig(Logger.getLogger("test.broker"));
        config.classPath = "classes";
        String[] command = config.buildCommandLine();
        assertEquals(new File("bin").getAbsolutePath(), command[0]);
        // Only the launcher path and the main-class entry are checked.
        assertEquals(Broker.class.getName(), command[3]);
    }

    @Test
    void queuesClientsWhenEveryPoolThreadIsBusy() throws Exception {
        // Only the listener's pool is used here, so no client socket is involved.
        ClientListener listener = new ClientListener(null, Logger.getLogger("test.broker"));
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(501);
        try {
            // Each task blocks until release, so all 501 must be accepted at once by threads or a
            // queue; a rejected task would throw from execute, and done could not reach zero.
            for (int i = 0; i < 501; i++) {
                listener.pool.execute(() -> {
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        // shutdownNow interrupts tasks still waiting, and they return without
                        // counting down.
                        return;
                    }
                    done.countDown();
                });
            }
            release.countDown();
            assertTrue(done.await(30, TimeUnit.SECONDS));
        } finally {
            // Interrupts any task still blocked, so a failed await leaves no threads behind.
            listener.pool.shutdownNow();
        }
    }

    @Test
    void keepsRepliesRegisteredFromManyThreads() throws Exception {
        // Four threads add at once, so the list is synchronized.
        List<Integer> ids = Collections.synchronizedList(new ArrayList<>());
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 20000; i++) {
                    // 4 threads × 20000 gives 80000 replies created concurrently; each id
                    // collected must still be found by PendingReply.remove afterwards.
                    ids.add(new PendingReply(new Object()).getId());
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        for (int id : ids) {
            assertNotNull(PendingReply.remove(id), "lost reply " + id);
        }
    }

    @Test
    void logStreamForgetsWhatItCouldNotLog() {
        Logger logger = Logger.getLogger("test.broker.stream");
        List<String> logged = new ArrayList<>();
        Handler handler = new Handler() {
            @Override public void publish(LogRecord record) { logged.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        // Parent handlers are off, so records reach only the list below.
        logger.setUseParentHandlers(false);
        logger.addHandler(handler);
        try {
            // At INFO what the stream writes is dropped and at CONFIG it is published, so the
            // stream logs below INFO but not below CONFIG.
            logger.setLevel(Level.INFO);
            LogPrintStream out = new LogPrintStream(new BrokerLogger(logger), "stdout");
            out.print("unlogged");
            out.flush();
            logger.setLevel(Level.CONFIG);
            out.print("logged");
            out.flush();
            assertEquals(1, logged.size(), logged.toString());
            // The single record has "logged" but not "unlogged", so text dropped while the level
            // was too high is not kept for the next flush.
            assertTrue(logged.get(0).contains("logged") && !logged.get(0).contains("unlogged"), logged.get(0));
        } finally {
            // Loggers are shared by name across the JVM, so the handler is removed even when an
            // assertion fails.
            logger.removeHandler(handler);
        }
    }
}
