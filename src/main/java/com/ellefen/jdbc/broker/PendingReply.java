package com.ellefen.jdbc.broker;

import java.security.SecureRandom;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import com.ellefen.jdbc.broker.utilities.BrokerLogger;

/**
 * Provides a mechanism to register values under generated identifiers and
 * to wait until a registered reply is signalled ready.
 */
public class PendingReply {
  /**
   * The number of identifiers allocated so far, plus one
   */
  private static volatile int nextId = 1;
  /**
   * Random source for identifiers, so that they cannot be predicted
   */
  private static final SecureRandom idSource = new SecureRandom();
  /**
   * A registry of pending replies maintained as a map, making each reply
   * retrievable by its generated identifier.
   */
  private static ConcurrentHashMap<Integer, PendingReply> registry = new ConcurrentHashMap<>();
  /**
   * An identifier for this instance
   */
  Integer id = allocateId();

  /**
   * The registered value
   */
  Object value;
  /**
   * Indicates that this reply has been signalled ready.
   */
  boolean ready;

  /**
   * Instantiates an instance for the specified value and registers it.
   *
   * @param arg The value to register
   */
  public PendingReply(Object arg) {
    this.value = arg;
    // The reply is registered as soon as it is built, so find() works before any wait begins.
    registry.put(this.id, this);
  }

  /**
   * Allocate a ID unique to this process JVM instance.
   */
  private final synchronized int allocateId() {
    synchronized (PendingReply.class) {
      int candidate;
      do {
        // IDs are random in 1 to Integer.MAX_VALUE - 1 and never zero, and are retried until not
        // already in the registry.
        candidate = idSource.nextInt(Integer.MAX_VALUE - 1) + 1;
      } while (registry.containsKey(candidate));
      // nextId only counts allocations; it is never used as an ID.
      nextId++;
      return candidate;
    }
  }

  /**
   * Returns the registered identifier for this reply.
   */
  public Integer getId() { return id; }

  public static PendingReply find(int id) { return registry.get(id); }

  public static PendingReply remove(int id) {
    return registry.remove(Integer.valueOf(id));
  }

  public void setValue(Object _value) { this.value = _value; }

  public Object getValue() { return value; }

  /**
   * Waits until this reply is signalled ready, at most the given time.
   *
   * @param logAPI  Logger used to report interrupted waits
   * @param timeoutSeconds  The longest wait
   * @return  Whether the reply was signalled ready
   */
  public boolean awaitReply(BrokerLogger logAPI, int timeoutSeconds) {
    long deadline = System.currentTimeMillis() + timeoutSeconds * 1000L;
    // The registered value is the monitor, so signalReady must lock that same object, and value
    // must not be null or be replaced while waiting.
    synchronized (value) {
      int waitcount = 0;
      while (!ready && System.currentTimeMillis() < deadline) {
        try {
          // Object.wait takes milliseconds, so each wait is about 30 ms; the ready flag and the
          // deadline are checked again after every wakeup.
          value.wait(BrokerConfig.defaultWaitSeconds);
        } catch (InterruptedException ie) {
          // Catching InterruptedException has already cleared the interrupt flag, so this test is
          // usually false and the message is seldom logged.
          if (Thread.interrupted()) {
            waitcount += 1;
            int ns = waitcount * BrokerConfig.defaultWaitSeconds;
            if (logAPI.isInfoLoggable()) {
              logAPI.startLogMessage("Still waiting (" + ns + " secs) for Data Server initial reply");
              logAPI.log(Level.INFO, "BrokerWaitNotify.doWait");
            }
          }
        }
      }
      return ready;
    }
  }

  /**
   * Marks this reply as ready and notifies any waiter.
   */
  public void signalReady() {
    synchronized (value) {
      // ready is set under the lock before notifying, so a waiter that has not yet started waiting
      // still sees it.
      ready = true;
      value.notifyAll();
    }
  }

  /**
   * Releases any waiter and removes this reply from the registry.
   */
  public void shutdown() {
    signalReady();
    registry.remove(id);
  }
}
