package com.dorrinia.workspace.logs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * OutputStream that writes every line it receives to a logger, for capturing System.out. The bytes
 * are taken as UTF-8, the encoding of the PrintStream that ConfigManager wraps around it.
 */
public class LoggingOutputStream extends OutputStream {

  private final Logger logger;
  private final Level level;
  private final ByteArrayOutputStream line = new ByteArrayOutputStream();

  public LoggingOutputStream(Logger logger, Level level) {
    this.logger = logger;
    this.level = level;
  }

  @Override
  public synchronized void write(int b) throws IOException {
    if (b == '\n') {
      logLine();
    } else {
      // Bytes of a multi-byte character are collected and decoded only with the whole line.
      line.write(b);
    }
  }

  /**
   * A partly written line stays buffered until its line end arrives; only close() logs it
   * without one.
   */
  @Override
  public synchronized void close() throws IOException {
    logLine();
  }

  private void logLine() throws IOException {
    String message = line.toString("UTF-8");
    // Emptied before logging, so the buffer is cleared even when the logger throws.
    line.reset();
    if (message.endsWith("\r")) {
      // Drops the "\r" of a "\r\n" line end.
      message = message.substring(0, message.length() - 1);
    }
    // empty lines (println() alone) are not logged
    if (!message.isEmpty()) {
      logger.log(level, message);
    }
  }
}
