/*
 * Captures text printed to a PrintStream and hands it to a LoggerAPI as one CONFIG entry per
 * flush. Each write, print, println and append override escapes or converts its input and appends
 * it to a private buffer, while the wrapped stream discards bytes. flush logs the buffer as a
 * single pair named pairName and empties it. close only flushes, so text builds up across println
 * calls until one of those two runs. printf and format always throw.
 */
package com.ellefen.jdbc.broker.utilities;

import com.ellefen.portal.api.LoggerAPI;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.logging.Level;

/**
 * PrintStream that collects escaped output in a buffer and logs it at CONFIG
 * level when flushed.
 */
public class LogPrintStream extends PrintStream {
  private final LoggerAPI logger; 
  private final String pairName;
  private final StringBuilder buffer = new StringBuilder();
  
  public LogPrintStream(LoggerAPI logger, String pairName) {
    // The wrapped stream ignores every byte, so output only shows up through the overrides below
    // that fill buffer.
    super(new OutputStream() { @Override public void write(int b) throws IOException {} });
    this.logger = logger;
    this.pairName = pairName;
  }

  /** 
   * Log out the current logging buffer
   * @see java.io.PrintStream#flush()
   */
  @Override
  public void flush() {
    // When CONFIG is not loggable, the buffer is cleared without being logged.
    if(this.logger.isConfigLoggable() && this.buffer.length()>0) {
      this.logger.startLogMessage()
                 .addLogPair(this.pairName, this.buffer.toString())
                 .log(Level.CONFIG, "BrokerLogStream.flush");
    }
    this.buffer.setLength(0);
  }

  /** 
   * Log out the current logging buffer before closing the stream
   * @see java.io.PrintStream#close()
   */
  @Override
  public void close() { 
    flush();
  }

  @Override
  public boolean checkError() {
    return super.checkError();
  }

  @Override
  protected void setError() {
    super.setError();
  }

  @Override
  protected void clearError() {
    super.clearError();
  }

  @Override
  public void write(int b) {
    // The cast keeps the low 8 bits, so write(0x1B) appends \x1b and write('[') appends \[.
    BrokerLogger.appendEscapedByte(buffer, (byte)b);
  }
  /** @see java.io.PrintStream#write(byte[], int, int) */
  @Override
  public void write(byte[] buf, int off, int len) {
    // Each byte from buf[off] to buf[off+len-1] is escaped in turn; a range past the array's end
    // throws ArrayIndexOutOfBoundsException.
    for(int i=0; i<len; i++) {
      BrokerLogger.appendEscapedByte(buffer, buf[i+off]);
    }
  }

  /**
   * @see java.io.OutputStream#write(byte[])
   */
  @Override
  public void write(byte[] b) throws IOException
  {
      write(b, 0, b.length);
  }
  
  @Override
  public void print(boolean b) {
    buffer.append(b ? "true" : "false");
  }

  @Override
  public void print(char c) {
    if(c<128) {
      BrokerLogger.appendEscapedByte(buffer, (byte)c);
    } else {
      buffer.append(String.format("\\u%04x", (int)c));
    }
  }

  @Override
  public void print(int i) {
    // Numbers are appended without escaping, as their text is printable ASCII.
    buffer.append(i);
  }

  @Override
  public void print(long l) {
    buffer.append(l);
  }

  @Override
  public void print(float f) {
    buffer.append(f);
  }

  @Override
  public void print(double d) {
    buffer.append(d);
  }

  @Override
  public void print(char[] s) {
    print(new String(s));
  }

  @Override
  public void print(String s) {
    byte[] utf8 = s.getBytes(StandardCharsets.UTF_8);
    write(utf8, 0, utf8.length);
  }

  @Override
  public void print(Object obj) {
    // String.valueOf turns null into the text null.
    print(String.valueOf(obj));
  }

  /**
   * @see java.io.PrintStream#println()
   */
  @Override
  public void println()  {
    // The separator goes through print(String) and is escaped, so a line break is logged as the
    // text \n (or \r\n) and the entry stays on one line; nothing is flushed here.
    print(System.lineSeparator());
  }

  /** @see java.io.PrintStream#println(boolean) */
  @Override
  public void println(boolean x) {
    print(x);
    println();
  }

  /** @see java.io.PrintStream#println(char) */
  @Override
  public void println(char x) {
    print(x);
    println();
  }

  /** @see java.io.PrintStream#println(int) */
  @Override
  public void println(int x) {
    print(x);
    println();
  }

  /** @see java.io.PrintStream#println(long) */
  @Override
  public void println(long x) {
    print(x);
    println();
  }

  /** @see java.io.PrintStream#println(float) */
  @Override
  public void println(float x) {
    print(x);
    println();
  }

  /** @see java.io.PrintStream#println(double) */
  @Override
  public void println(double x) {
    print(x);
    println();
  }

  /** @see java.io.PrintStream#println(char[]) */
  @Override
  public void println(char x[]) {
    print(x);
    println();
  }

  /** @see java.io.PrintStream#println(String) */
  @Override
  public void println(String x) {
    print(x);
    println();
  }

  /** @see java.io.PrintStream#println(Object) */
  @Override
  public void println(Object x) {
    print(x);
    println();
  }

  /** @see java.io.PrintStream#printf(String,Object...) */
  @Override
  public PrintStream printf(String format, Object ... args) {
    // Formatting is not supported; callers must format the text themselves and pass it to print.
    throw new UnsupportedOperationException(this.getClass().getSimpleName()+".printf(String,Object...)");
  }

  /** @see java.io.PrintStream#printf(java.util.Locale,String,Object...) */
  @Override
  public PrintStream printf(Locale l, String format, Object ... args) {
    throw new UnsupportedOperationException(this.getClass().getSimpleName()+".printf(java.util.Locale,String,Object...)");
  }

  /** @see java.io.PrintStream#format(String,Object...) */
  @Override
  public PrintStream format(String format, Object ... args) {
    throw new UnsupportedOperationException(this.getClass().getSimpleName()+".format(String,Object...)");
  }

  /** @see java.io.PrintStream#format(java.util.Locale,String,Object...) */
  @Override
  public PrintStream format(Locale l, String format, Object ... args) {
    throw new UnsupportedOperationException(this.getClass().getSimpleName()+".format(java.util.Locale,String,Object...)");
  }

  @Override
  public PrintStream append(CharSequence csq) {
    if (csq == null) print("null"); else print(csq.toString());
    return this;
  }

  @Override
  public PrintStream append(CharSequence csq, int start, int end) {
    // Only the chars from start up to end are printed, e.g. ("abcdef", 1, 3) prints bc.
    if (csq == null) print("null"); else print(csq.subSequence(start, end).toString());
    return this;
  }

  @Override
  public PrintStream append(char c) {
    print(c);
    return this;
  }
}
