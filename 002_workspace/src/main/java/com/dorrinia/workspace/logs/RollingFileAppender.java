package com.dorrinia.workspace.logs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;

import org.apache.log4j.FileAppender;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.rolling.RollingPolicy;
import org.apache.log4j.rolling.RolloverDescription;
import org.apache.log4j.rolling.TriggeringPolicy;
import org.apache.log4j.spi.LoggingEvent;

/**
 * File appender that rolls its file over through a RollingPolicy whenever its TriggeringPolicy
 * asks for it, and keeps the index that LogReader reads next to the file: "<file>.idx" holds
 * IDX_VERSION followed by the byte offset of every line but the first, as big-endian longs.
 */
public class RollingFileAppender extends FileAppender {

  /**
   * Index header; must equal LogReader.IDX_VERSION.
   */
  private static final long IDX_VERSION = LogReader.IDX_VERSION;

  private RollingPolicy rollingPolicy;

  private TriggeringPolicy triggeringPolicy;

  private RandomAccessFile index;

  /**
   * Length of the active file, which is the offset of the next byte written to it.
   */
  private long fileLength;

  /**
   * Whether the next byte written to the active file starts a new line.
   */
  private boolean atLineStart;

  public RollingPolicy getRollingPolicy() {
    return rollingPolicy;
  }

  public void setRollingPolicy(RollingPolicy rollingPolicy) {
    this.rollingPolicy = rollingPolicy;
  }

  public TriggeringPolicy getTriggeringPolicy() {
    return triggeringPolicy;
  }

  public void setTriggeringPolicy(TriggeringPolicy triggeringPolicy) {
    this.triggeringPolicy = triggeringPolicy;
  }

  /**
   * Opens the file; both policies must be set, and activated by the caller, before.
   */
  @Override
  public void activateOptions() {
    // The policy may name another active file and append mode than configured.
    RolloverDescription description = rollingPolicy.initialize(getFile(), getAppend());
    setFile(description.getActiveFileName());
    setAppend(description.getAppend());
    // FileAppender.activateOptions opens the file through setFile below, which builds the index.
    super.activateOptions();
  }

  /**
   * Opens the log file and builds its index anew from what the file already holds, so the index
   * always matches the file, also for a log written before it had one.
   */
  @Override
  public synchronized void setFile(String fileName, boolean append, boolean bufferedIO, int bufferSize)
    throws IOException {
    // Called first: it closes the previous writer and index through reset() and truncates the file
    // when append is false, so the index below reads the file as it now is.
    super.setFile(fileName, append, bufferedIO, bufferSize);

    index = new RandomAccessFile(fileName + ".idx", "rw");
    // Rebuilt from scratch on every open, never appended to.
    index.setLength(0);
    index.writeLong(IDX_VERSION);
    fileLength = 0;
    atLineStart = true;

    // Opening a large appended log reads all of it once.
    InputStream in = new FileInputStream(fileName);
    try {
      byte[] buffer = new byte[65536];
      int read;
      while ((read = in.read(buffer)) > 0) {
        indexBytes(buffer, 0, read);
      }
    } finally {
      in.close();
    }
  }

  /**
   * Empties the log file and its index; LogsHandler calls this for Logs.clear.
   */
  public synchronized void clear() {
    String file = getFile();
    try {
      setFile(file, false, bufferedIO, bufferSize);
    } catch (IOException ex) {
      LogLog.error("Cannot clear log file " + file, ex);
    }
  }

  /**
   * The trigger is checked before the event is written, so that an event of a new time period
   * goes into the new file.
   */
  @Override
  protected void subAppend(LoggingEvent event) {
    if (triggeringPolicy.isTriggeringEvent(this, event, getFile(), fileLength)) {
      rollover();
    }
    // the writer is gone when the file could not be opened again after the rollover
    if (qw != null) {
      super.subAppend(event);
    }
  }

  private void rollover() {
    String file = getFile();
    try {
      RolloverDescription rollover = rollingPolicy.rollover(file);
      if (rollover != null) {
        // Writer and index are closed before the synchronous action renames the file.
        reset();
        // No synchronous action counts as moved.
        boolean moved = rollover.getSynchronous() == null || rollover.getSynchronous().execute();
        // when the old file could not be moved away, logging goes on in it
        setFile(rollover.getActiveFileName(), rollover.getAppend() || !moved, bufferedIO, bufferSize);
      }
    } catch (Exception ex) {
      // A failed rollover only warns; the event is still written if a writer is left.
      LogLog.warn("Rollover of log file " + file + " failed.", ex);
    }
  }

  @Override
  protected void reset() {
    super.reset();
    // Null before the first file is opened and after a previous reset.
    if (index != null) {
      try {
        index.close();
      } catch (IOException ex) {
        LogLog.warn("Cannot close log index of appender [" + getName() + "].", ex);
      }
      index = null;
    }
  }

  @Override
  protected OutputStreamWriter createWriter(OutputStream os) {
    // Every byte the writer writes passes through here, keeping fileLength in step with the file.
    return super.createWriter(new IndexingOutputStream(os));
  }

  /**
   * Appends to the index the offset of every line that starts within these bytes, which are the
   * next ones of the active file.
   */
  private void indexBytes(byte[] b, int off, int len) throws IOException {
    if (index == null) {
      return;
    }
    // Offsets are gathered and written to the index in one write per call.
    ByteArrayOutputStream offsets = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(offsets);
    for (int i = off; i < off + len; i++) {
      // line 0 starts at offset 0 and has no entry: the header takes its slot
      if (atLineStart && fileLength > 0) {
        out.writeLong(fileLength);
      }
      // An entry is written only when the next byte arrives, e.g. "ab\ncd\n" yields just offset 3;
      // a trailing "\n" adds nothing until more is written.
      atLineStart = b[i] == '\n';
      fileLength++;
    }
    if (offsets.size() > 0) {
      index.write(offsets.toByteArray());
    }
  }

  /**
   * Passes everything written to the log file on to the index.
   */
  private class IndexingOutputStream extends FilterOutputStream {

    IndexingOutputStream(OutputStream out) {
      super(out);
    }

    @Override
    public void write(int b) throws IOException {
      // Single bytes take the array path so that they are indexed too.
      write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      // The file is written first, so bytes that failed to reach it are not indexed.
      out.write(b, off, len);
      indexBytes(b, off, len);
    }
  }
}
