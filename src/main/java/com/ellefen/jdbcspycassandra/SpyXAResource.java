/*
 * Wraps an XAResource so that every XA call is written to a SpyLoggerForDataSource before and
 * after it is passed on to the wrapped resource. Each operation follows the same sequence: print a
 * header line naming this instance and the method, print the arguments through the logger's
 * formatters, call the delegate, then print OK with any result. Anything the delegate throws is
 * handed to logger.toXAException and the exception it returns is thrown, so a failed call never
 * prints an OK line. Instances are numbered from a shared static counter, and that number appears
 * in every header line.
 */
package com.ellefen.jdbcspycassandra;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class SpyXAResource implements XAResource {
	// counter used to number instances
	private static int instanceCount = 0;
	// ----------------------- BEGIN CLASS VARIABLES -----------------------
	private static String footprint = "$Revision$";

	// ----------------------- BEGIN INSTANCE VARIABLES
	// -----------------------

	private XAResource delegate;
	/**
	 * Writes each log line, formats Xids, flags and prepare results, and builds the exception
	 * thrown when the delegate fails.
	 */
	private SpyLoggerForDataSource logger;
	/**
	 * Set once in the constructor and shown by toString as XAResource[n], for example
	 * XAResource[3] for the third instance created.
	 */
	private int serialNumber;

	public SpyXAResource(XAResource xares, SpyLoggerForDataSource logger) {
		this.delegate = xares;
		this.logger = logger;
		// Pre-increment makes the first instance number 1; the class lock keeps the numbers unique.
		synchronized (SpyXAResource.class) {
			this.serialNumber = ++instanceCount;
		}
	}// ctor()

	// ------------------------ javax.transaction.xa.XAResource
	// ------------------------

	public void commit(Xid xid, boolean onePhase) throws XAException {
		logger.println("\n" + this + ".commit(Xid xid, boolean onePhase)");
		logger.println("xid = " + logger.formatXid(xid));
		logger.println("onePhase = " + onePhase);
		// Catching Throwable means runtime exceptions and errors from the delegate also leave
		// through logger.toXAException rather than unchanged.
		try {
			delegate.commit(xid, onePhase);
		} catch (Throwable t) {
			throw logger.toXAException(t);
		}
		logger.println("OK");
	}

	public void end(Xid xid, int flags) throws XAException {
		logger.println("\n" + this + ".end(Xid xid, int flags)");
		logger.println("xid = " + logger.formatXid(xid));
		logger.println("flags = " + logger.formatFlags(flags));
		try {
			delegate.end(xid, flags);
		} catch (Throwable t) {
			throw logger.toXAException(t);
		}
		logger.println("OK");
	}

	public void forget(Xid xid) throws XAException {
		logger.println("\n" + this + ".forget(Xid xid)");
		logger.println("xid = " + logger.formatXid(xid));
		try {
			delegate.forget(xid);
		} catch (Throwable t) {
			throw logger.toXAException(t);
		}
		logger.println("OK");
	}

	public int getTransactionTimeout() throws XAException {
		logger.println("\n" + this + ".getTransactionTimeout()");
		int timeout;
		try {
			timeout = delegate.getTransactionTimeout();
		} catch (Throwable t) {
			throw logger.toXAException(t);
		}
		logger.println("OK (" + timeout + ")");
		return timeout;
	}

	public int prepare(Xid xid) throws XAException {
		logger.println("\n" + this + ".prepare(Xid xid)");
		logger.println("xid = " + logger.formatXid(xid));
		int prepare; // prepare code
		try {
			prepare = delegate.prepare(xid);
		} catch (Throwable t) {
			throw logger.toXAException(t);
		}
		logger.println("OK (" + logger.formatPrepareResult(prepare) + ")");
		return prepare;
	}

	public Xid[] recover(int flag) throws XAException {
		logger.println("\n" + this + ".recover(int flag)");
		logger.println("flag = " + logger.formatFlags(flag));
		Xid[] xidTable;

		try {
			xidTable = delegate.recover(flag);
		} catch (Throwable t) {
			throw logger.toXAException(t);
		}

		// A null array is passed back as null with its own log line, because the loop below reads
		// xidTable.length.
		if (xidTable == null) {
			logger.println("OK (null)");
			return null;
		}

		// Each recovered Xid gets its own line, followed by the count; for example, two Xids print
		// two ==> lines and then OK (Xid[2]).
		for (int i = 0; i < xidTable.length; i++) {
			logger.println("==> " + logger.formatXid(xidTable[i]));
		}
		logger.println("OK (Xid[" + xidTable.length + "])");
		return xidTable;
	}

	public void rollback(Xid xid) throws XAException {
		logger.println("\n" + this + ".rollback(Xid xid)");
		logger.println("xid = " + logger.formatXid(xid));
		try {
			delegate.rollback(xid);
		} catch (Throwable t) {
			throw logger.toXAException(t);
		}
		logger.println("OK");
	}

	public boolean setTransactionTimeout(int seconds) throws XAException {
		logger.println("\n" + this
				+ ".setTransactionTimeout(int seconds)");
		logger.println("seconds = " + seconds);
		boolean timeoutSet;
		try {
			timeoutSet = delegate.setTransactionTimeout(seconds);
		} catch (Throwable t) {
			throw logger.toXAException(t);
		}
		logger.println("OK (" + timeoutSet + ")");
		return timeoutSet;
	}

	public void start(Xid xid, int flags) throws XAException {
		logger.println("\n" + this + ".start(Xid xid, int flags)");
		logger.println("xid = " + logger.formatXid(xid));
		logger.println("flags = " + logger.formatFlags(flags));
		try {
			delegate.start(xid, flags);
		} catch (Throwable t) {
			throw logger.toXAException(t);
		}
		logger.println("OK");
	}

	public boolean isSameRM(XAResource xares) throws XAException {
		logger.println("\n" + this + ".isSameRM(XAResource xares)");
		logger.println("xares = " + xares);
		boolean same;
		try {
			// Another spy is unwrapped first, so the delegate compares itself with the underlying
			// resource rather than with a wrapper it does not know.
			if (xares instanceof SpyXAResource) {
				xares = ((SpyXAResource) xares).delegate;
			}
			same = delegate.isSameRM(xares);
		} catch (Throwable t) {
			throw logger.toXAException(t);
		}
		logger.println("OK (" + same + ")");
		return same;
	}

	// ------------------------ public
	// ----------------------------------------

	public final String toString() {
		// Used as the prefix of every header line the methods log.
		return "XAResource[" + serialNumber + "]";
	}// toString()

}// class
