package com.ellefen.jdbcspycassandra;

import java.io.PrintWriter;
import java.util.HexFormat;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Log sink and formatter of the spy classes: writes each line to a PrintWriter.
 */
public class SpyLoggerForDataSource {
	/**
	 * FLAG_VALUES and FLAG_NAMES are parallel arrays; a new flag goes into both at the same index.
	 */
	private static final int FLAG_VALUES[] = {XAResource.TMENDRSCAN, XAResource.TMFAIL, XAResource.TMJOIN,
		XAResource.TMONEPHASE, XAResource.TMRESUME, XAResource.TMSTARTRSCAN, XAResource.TMSUCCESS,
		XAResource.TMSUSPEND};
	private static final String FLAG_NAMES[] = {"TMENDRSCAN", "TMFAIL", "TMJOIN", "TMONEPHASE", "TMRESUME",
		"TMSTARTRSCAN", "TMSUCCESS", "TMSUSPEND"};

	private final PrintWriter out;

	public SpyLoggerForDataSource(PrintWriter out) {
		this.out = out;
	}

	public void println(String text) {
		out.println(text);
		// Flushed per line, so every logged line is written out at once.
		out.flush();
	}

	public String formatXid(Xid xid) {
		if (xid == null)
			return "null";
		return "Xid[formatId=" + xid.getFormatId() + ", gtrid=" + hex(xid.getGlobalTransactionId()) + ", bqual="
			+ hex(xid.getBranchQualifier()) + "]";
	}

	private static String hex(byte bytes[]) {
		// A null id prints as empty text, the same as an empty id.
		return (bytes == null) ? "" : HexFormat.of().formatHex(bytes);
	}

	/**
	 * The names of the TM flags set, joined by "|"; TMNOFLAGS for none, unknown bits in hex.
	 */
	public String formatFlags(int flags) {
		if (flags == XAResource.TMNOFLAGS)
			return "TMNOFLAGS";
		StringBuilder sb = new StringBuilder();
		// Each known flag found is cleared, so the bits left are unknown ones: TMJOIN plus bit 0x1
		// gives TMJOIN|0x1.
		for (int i = 0; i < FLAG_VALUES.length; i++)
			if ((flags & FLAG_VALUES[i]) != 0) {
				sb.append(sb.length() == 0 ? "" : "|").append(FLAG_NAMES[i]);
				flags &= ~FLAG_VALUES[i];
			}
		if (flags != 0)
			sb.append(sb.length() == 0 ? "" : "|").append("0x").append(Integer.toHexString(flags));
		return sb.toString();
	}

	public String formatPrepareResult(int result) {
		switch (result) {
		case XAResource.XA_OK:
			return "XA_OK";
		case XAResource.XA_RDONLY:
			return "XA_RDONLY";
		default:
			return String.valueOf(result);
		}
	}

	/**
	 * Logs a failure of the wrapped resource and gives it as an XAException: an XAException
	 * as it is, anything else as XAER_RMERR with the failure as its cause.
	 */
	public XAException toXAException(Throwable t) {
		XAException xa;
		if (t instanceof XAException) {
			xa = (XAException) t;
		} else {
			xa = new XAException(XAException.XAER_RMERR);
			xa.initCause(t);
		}
		// The line shows the original failure and the error code handed back.
		println("*** " + t + " (errorCode " + xa.errorCode + ")");
		return xa;
	}
}
