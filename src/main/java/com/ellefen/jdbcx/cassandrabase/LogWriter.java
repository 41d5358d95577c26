package com.ellefen.jdbcx.cassandrabase;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * The log writer of a data source and the objects it hands out; flushes each line.
 */
public class LogWriter extends PrintWriter {

  public LogWriter(Writer out) {
    // true turns on autoflush for println, printf and format.
    super(out, true);
  }
}
