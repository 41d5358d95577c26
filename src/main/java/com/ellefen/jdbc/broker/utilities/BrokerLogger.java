package com.ellefen.jdbc.broker.utilities;

import com.ellefen.cassandrautil.LogUtil;
import com.ellefen.portal.api.LoggerAPI;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * LoggerAPI implementation for the Broker that builds a message in a buffer
 * and writes it to a java.util.logging Logger.
 */
public class BrokerLogger implements LoggerAPI {

	  /**
	   * One buffer is reused for every message: each startLogMessage clears it, so messages built
	   * on one instance must not interleave.
	   */
	  private StringBuilder buffer = new StringBuilder(256);
	  public final Logger logger;
	  

	  public BrokerLogger(Logger logger) {
	    this.logger = logger;

	  }

	  /**
	     * Reset internal buffer for another log message.
	     *
	     * @return this
	     */
	  @Override
	  public LoggerAPI startLogMessage() {
	    buffer.setLength(0);
	    return this;
	  }

	  /**
	     * Reset internal buffer for another log message and add the given header
	     *
	     * @return this
	     */
	  @Override
	  public LoggerAPI startLogMessage(String header) {
	    buffer.setLength(0);
	    buffer.append(header);
	    return this;
	  }

	  /**
	     * Reset internal buffer for another log message and add the success
	     * and the milliseconds since the given time.
	     *
	     * @return this
	     */
	  @Override
	  public LoggerAPI startLogMessage(boolean success, long sinceTimeInMilliseconds) {
	    // Example: a start of 1000 and a current time of 1250 give "[success=true][ms=250]".
	    buffer.setLength(0);
	    long elapsedMilliseconds = System.currentTimeMillis() - sinceTimeInMilliseconds;
	    addLogPair("success", success);
	    addLongPair("ms", elapsedMilliseconds);
	    return this;
	  }

	  @Override
	  public LoggerAPI addLogPair(String name, String value) {
	    // Each pair is appended as [name=value] with no escaping, so a value holding ']' is
	    // ambiguous when read back.
	    buffer.append('[').append(name).append('=').append(value).append(']');
	    return this;
	  }
	  public LoggerAPI addIntPair(String name, int value) {
		    buffer.append('[').append(name).append('=').append(value).append(']');
		    return this;
	  }
	  public LoggerAPI addLongPair(String name, long value) {
		buffer.append('[').append(name).append('=').append(value).append(']');
		return this;		
	  }
	  @Override
	  public LoggerAPI addLogPair(String name, boolean value) {
	    buffer.append('[').append(name).append('=').append(value).append(']');
	    return this;
	  }

	  @Override
	  public LoggerAPI addLogPair(String name, Object value) {
	    buffer.append('[')
	          .append(name).append('=').append(value==null? "null" : value.toString())
	          .append(']');
	    return this;
	  }

	  @Override
	  public LoggerAPI addLogPair(String name, String[] list) {
	    // Elements are joined with commas, e.g. {"a","b"} gives "[name=a,b]"; a null array gives
	    // "[name=null]".
	    buffer.append('[').append(name).append('=');
	    if (list==null) {
	    	buffer.append("null");
	    }
	    else {
		    for(int i=0; i<list.length; i++) {
		      if(i!=0) {
		    	  buffer.append(',');
		      }
		      buffer.append(list[i]);
		    }
	    }
	    buffer.append(']');
	    return this;
	  }
	  public LoggerAPI addListPair(String name, List<String> list)
	  {
		    buffer.append('[').append(name).append('=');
		    if (list==null) {
		    	buffer.append("null");
		    }
		    else {
			    for(int i=0; i<list.size(); i++) {
			      if(i!=0) {
			    	  buffer.append(',');
			      }
			      buffer.append(list.get(i));
			    }
		    }
		    buffer.append(']');
		    return this;
	  }
	  
	  @Override
	  public LoggerAPI addSection(String sectionName) {
	    // Sections nest as name{...}. Each addSection must be matched by an endSection.
	    buffer.append(sectionName).append('{');
	    return this;
	  }

	  @Override
	  public LoggerAPI endSection() {
	    buffer.append('}');
	    return this;
	  }

	  @Override
	  public LoggerAPI addText(CharSequence cs) {
	    buffer.append(cs);
	    return this;
	  }
      @Override
      public LoggerAPI addText(char ch) {
        buffer.append(ch);
        return this;
      }

	  @Override
	  public LoggerAPI addText(long l) {
	    buffer.append(l);
	    return this;
	  }
	  @Override
	  public LoggerAPI addText(CharSequence... cs) {
	    for(CharSequence ccc : cs) addText(ccc);
	    return this;
	  }

	  @Override
	  public String toString() {
	    return buffer.toString();
	  }

	  /**
	     * Returns true if the given log level is loggable.
	     *
	     * @see java.util.logging.Logger#isLoggable(java.util.logging.Level)
	     */
	  @Override
	  public boolean isLoggable(Level logLevel) {
	    return logger.isLoggable(logLevel);
	  }

	  /**
	     * No check for any context.
	     */
	  @Override
	  public boolean isSevereLoggable() {
	    return logger.isLoggable(Level.SEVERE);
	  }

	  /**
	     * No check for any context.
	     */
	  @Override
	  public boolean isWarningLoggable() {
	    return logger.isLoggable(Level.WARNING);
	  }

	  /**
	     * No check for any context.
	     */
	  @Override
	  public boolean isInfoLoggable() {
	    return logger.isLoggable(Level.INFO);
	  }

	  /**
	     * No check for any context.
	     */
	  @Override
	  public boolean isConfigLoggable() {
	    return logger.isLoggable(Level.CONFIG);
	  }

	  /**
	     * No check for any context.
	     */
	  @Override
	  public boolean isFineLoggable() {
	    return logger.isLoggable(Level.FINE);
	  }

	  /**
	     * No check for any context.
	     */
	  @Override
	  public boolean isFinerLoggable() {
	    return logger.isLoggable(Level.FINER);
	  }

	  /**
	     * No check for any context.
	     */
	  @Override
	  public boolean isFinestLoggable() {
	    return logger.isLoggable(Level.FINEST);
	  }

	  /**
	     * Log to the log writer according to the given log level.
	     *
	     * @param level
	     * @param className
	     */
	  @Override
	  public void log(Level level, String className) {
	    // The buffer is not cleared after logging, so the next message must begin with
	    // startLogMessage.
	    LogUtil.log(level, logger, className, buffer.toString());
	  }

	  /**
	     * Log to the log writer according to the Throwable and Loglevel.
	     *
	     * @param className
	     * @param throwable
	     * @param logLevel
	     */
	  @Override
	  public void log(Level logLevel, String className, Throwable throwable) {
	    LogUtil.log(logLevel, logger, className, buffer.toString(), throwable);
	  }

	  /**
	     * Log to the log writer according to the Log Level, className, message seq.
	     *
	     * @param logLevel
	     * @param className
	     * @param messageSeq
	     */
	  @Override
	  @Deprecated
	  public void log(Level logLevel, String className, CharSequence messageSeq) {
	    LogUtil.log(logLevel, logger, className, messageSeq.toString());
	  }

	  /**
	     * Log to the log writer according to the className
	     *
	     * @param className
	     */
	  public void logConfig(String className) {
	    log(Level.CONFIG, className);
	  }

	  /**
	     * Log to the log writer according to the Throwable and className
	     *
	     * @param className
	     * @param throwable
	     */
	  public void logConfigException(Throwable throwable, String className) {
	    log(Level.CONFIG, className, throwable);
	  }

	  /**
	     * Log to the log writer according to the className
	     *
	     * @param className
	     */
	  public void logFine(String className) {
	    log(Level.FINE, className);
	  }

	  /**
	     * Log to the log writer according to the Throwable and className
	     *
	     * @param className
	     * @param throwable
	     */
	  public void logFineException(Throwable throwable, String className) {
	    log(Level.FINE, className, throwable);
	  }

	  /**
	     * Log to the log writer according to the className
	     *
	     * @param className
	     */
	  public void logFiner(String className) {
	    log(Level.FINER, className);
	  }

	  /**
	     * Log to the log writer according to the Throwable and className
	     *
	     * @param className
	     * @param throwable
	     */
	  public void logFinerException(Throwable throwable, String className) {
	    log(Level.FINER, className, throwable);
	  }

	  /**
	     * Log to the log writer according to the className
	     *
	     * @param className
	     */
	  public void logFinest(String className) {
	    log(Level.FINEST, className);
	  }

	  /**
	     * Log to the log writer according to the Throwable and className
	     *
	     * @param className
	     * @param throwable
	     */
	  public void logFinestException(Throwable throwable, String className) {
	    log(Level.FINEST, className, throwable);
	  }

	  /**
	     * Format the time in millis into a standard date and time format.
	     * <p>
	     *
	     * @param millis
	     * @return String date time string
	     */
	  public static String formatDateTime(long millis) {
	    Date date = new Date(millis);
	    // The result uses medium date style and long time style in the default locale, and a new
	    // formatter on each call.
	    return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG).format(date);
	  }

	  /**
	     * Adds the given throwable and its causes, with their stack frames, as
	     * sub sections to the log buffer.
	     */
	  @Override
	  public LoggerAPI addException(Throwable e, boolean includeStacktrace) {
	    // The set stops cause cycles from looping forever. stackIndex carries over across causes,
	    // so frame numbers stay unique within one message.
	    int stackIndex = 0;
	    Set<Throwable> set = new HashSet<Throwable>();
	    while(e != null && !set.contains(e)) {
		    stackIndex = appendThrowable(e, stackIndex, includeStacktrace);
	      set.add(e);
	      e = e.getCause(); 
	    }
	    return this;
	  }

	  /**
	     * Adds one throwable as a section; returns the next stack frame index.
	     */
	  protected int appendThrowable(Throwable e, int stackIndex, boolean includeStacktrace) {
	    // A throwable with no message opens a section named "null".
	    this.addSection(e.getMessage());
	    if(includeStacktrace)
	    {
	      for(StackTraceElement stackElement: e.getStackTrace()) {
	        this.buffer.append('[').append(stackIndex++).append('=')
	            .append(stackElement.toString()).append(']');
	      }
	    }
	    this.endSection();
	    return stackIndex;
	  }

	  /**
	   * This escapes the buffer's delimiters and control bytes. The mask turns a negative byte
	   * into its unsigned hex, e.g. (byte)0x80 gives "\x80".
	   */
	  public static void appendEscapedByte(StringBuilder b, byte c) {
	        switch (c) {
	        case '\\': b.append("\\\\"); break;
	        case '[': b.append("\\["); break;
	        case ']': b.append("\\]"); break;
	        case '\0': b.append("\\0"); break;
	        case 9: b.append("\\t"); break;
	        case 10: b.append("\\n"); break;
	        case 13: b.append("\\r"); break;
	        default:
	            if (c >= 0x20 && c < 0x7f) {
	                b.append((char)c);
	            } else {
	                // Control characters other than 9,10,13 or other non-
	                // printing characters are printed in hex.
	                b.append(String.format("\\x%02x",c & 0xff));
	            }
	        }
	    }


	}
