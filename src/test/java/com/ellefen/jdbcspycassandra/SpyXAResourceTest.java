/*
 * Wraps a recording XAResource in SpyXAResource, whose logger writes into a StringWriter, and
 * checks three things. Calls reach the wrapped resource and their results come back unchanged. A
 * runtime exception from prepare surfaces as an XAException with code XAER_RMERR and the original
 * as cause, while an XAException from rollback is rethrown as the same instance. The log text
 * holds the method signatures, formatted arguments, results and failures.
 */
package com.ellefen.jdbcspycassandra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.jupiter.api.Test;

class SpyXAResourceTest {
	/**
	 * Fixed id whose bytes the log is expected to print as hex: gtrid {1, 2} becomes 0102 and
	 * bqual 0xab becomes ab.
	 */
	private static final Xid XID = new Xid() {
		public int getFormatId() {
			return 7;
		}

		public byte[] getGlobalTransactionId() {
			return new byte[] {1, 2};
		}

		public byte[] getBranchQualifier() {
			return new byte[] {(byte) 0xab};
		}
	};

	// Records calls; prepare fails with a runtime error, rollback with an XAException.
	static class TestResource implements XAResource {
		/**
		 * Kept in a field so the test can check with assertSame that the spy rethrows this very
		 * object.
		 */
		final XAException rollbackFailure = new XAException(XAException.XAER_NOTA);

		public void commit(Xid xid, boolean onePhase) {
		}

		public void end(Xid xid, int flags) {
		}

		public void forget(Xid xid) {
		}

		public int getTransactionTimeout() {
			return 30;
		}

		public boolean isSameRM(XAResource xares) {
			return xares == this;
		}

		public int prepare(Xid xid) {
			throw new IllegalStateException("disk full");
		}

		public Xid[] recover(int flag) {
			return new Xid[] {XID};
		}

		public void rollback(Xid xid) throws XAException {
			throw rollbackFailure;
		}

		public boolean setTransactionTimeout(int seconds) {
			return true;
		}

		public void start(Xid xid, int flags) {
		}
	}

	@Test
	void logsCallsAndTurnsFailuresIntoXAException() throws XAException {
		StringWriter log = new StringWriter();
		TestResource real = new TestResource();
		SpyXAResource spy = new SpyXAResource(real, new SpyLoggerForDataSource(new PrintWriter(log)));

		spy.start(XID, XAResource.TMJOIN | XAResource.TMRESUME);
		assertEquals(1, spy.recover(XAResource.TMSTARTRSCAN).length);
		assertEquals(30, spy.getTransactionTimeout());
		// TestResource compares by identity, so this holds only if the spy checks the resource
		// wrapped by the second spy rather than the spy object itself.
		assertTrue(spy.isSameRM(new SpyXAResource(real, new SpyLoggerForDataSource(new PrintWriter(log)))));

		XAException prepareFailure = assertThrows(XAException.class, () -> spy.prepare(XID));
		assertEquals(XAException.XAER_RMERR, prepareFailure.errorCode);
		assertTrue(prepareFailure.getCause() instanceof IllegalStateException);
		assertSame(real.rollbackFailure, assertThrows(XAException.class, () -> spy.rollback(XID)));

		String text = log.toString();
		assertTrue(text.contains(spy + ".start(Xid xid, int flags)"), text);
		assertTrue(text.contains("xid = Xid[formatId=7, gtrid=0102, bqual=ab]"), text);
		// Combined flag bits are logged by name, joined with a bar.
		assertTrue(text.contains("flags = TMJOIN|TMRESUME"), text);
		assertTrue(text.contains("==> Xid[formatId=7"), text);
		assertTrue(text.contains("OK (Xid[1])"), text);
		assertTrue(text.contains("OK (30)"), text);
		assertTrue(text.contains("OK (true)"), text);
		assertTrue(text.contains("*** java.lang.IllegalStateException: disk full"), text);
		assertTrue(text.contains("(errorCode " + XAException.XAER_NOTA + ")"), text);
	}
}
