/*
 * Writes events through a log4j logger whose only appender is a RollingFileAppender in a temporary
 * folder, then reads the file back with LogReader. The tests cover row numbering when a stack
 * trace spans several lines, highlighting by a rule, reading the tail with a negative start, and
 * clearing the log.
 */
package com.dorrinia.workspace.logs;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogReaderTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private final Logger logger = Logger.getLogger("test.reader");

  private RollingFileAppender appender;

  private File log;

  @Before
  public void setUp() {
    // A shared helper from RollingFileAppenderTest; log below points at the file this appender is
    // expected to write.
    appender = RollingFileAppenderTest.createAppender(folder.getRoot(), 2, 0);
    // Keeps the events away from the root logger's appenders.
    logger.setAdditivity(false);
    // the level of its own, as run mode (RunModeFixture) raises the root logger's to WARN
    logger.setLevel(Level.INFO);
    logger.addAppender(appender);
    log = new File(folder.getRoot(), "debug.log");
  }

  @After
  public void tearDown() {
    // Logger.getLogger returns the same logger in every test, so the appender is removed to stop
    // it from piling up.
    logger.removeAllAppenders();
  }

  @Test
  public void rowsWrittenToTheLogAreReadBackByLineNumber() throws Exception {
    logger.info("first");
    // The non-ASCII character checks that the text survives the write and read unchanged. The
    // exception adds its trace lines after the message.
    logger.error("second \u010dek", new IllegalStateException("broken"));
    logger.info("last");

    HighlightRules rules = new HighlightRules();
    // A rule that colors any row containing "broken" with ffcccc.
    rules.setHighlightRules(Collections.singletonList(new HighlightItem(true, "errors", "broken", false, "ffcccc")));
    LogReader reader = new LogReader(log, rules);
    try {
      // Start 0 and end -1 read from the first line to the last.
      LogData all = reader.getLinesWithHighlighting(0, -1);
      // the stack trace of the second event takes lines of its own
      assertEquals(all.getTotalItems(), all.getViewport().size());
      assertEquals("second \u010dek", all.getViewport().get(1).getContent());
      assertEquals("java.lang.IllegalStateException: broken", all.getViewport().get(2).getContent());
      // The exception line contains "broken", so it carries the rule's color.
      assertEquals("ffcccc", all.getViewport().get(2).toJson().getString("highlight"));

      // Start -1 with count 1 reads only the last row.
      assertEquals(Collections.singletonList("last"), contents(reader.getLines(-1, 1)));
    } finally {
      reader.close();
    }
  }

  @Test
  public void aClearedLogHasNoRows() throws IOException {
    logger.info("first");
    // Clearing empties the file, so the only row is the event written afterwards.
    appender.clear();
    logger.info("after clear");

    LogReader reader = new LogReader(log, new HighlightRules());
    try {
      assertEquals(Collections.singletonList("after clear"), contents(reader.getLines(0, 10)));
    } finally {
      reader.close();
    }
  }

  /**
   * Collects the row texts of a viewport in order.
   */
  private static List<String> contents(LogData logData) {
    List<String> contents = new ArrayList<String>();
    for (LogRow row : logData.getViewport()) {
      contents.add(row.getContent());
    }
    return contents;
  }
}
