/*
 * Checks that the log appender rolls a full log into numbered backups and keeps no more than the
 * set number of them. Each test builds its own appender with createAppender and attaches it to one
 * named logger. The logger writes lines of a known byte length. The test then reads the live file
 * and each backup back as UTF-8. setUp and tearDown keep that shared logger's level, additivity
 * and appenders the same for every test.
 */
package com.dorrinia.workspace.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.log4j.EnhancedPatternLayout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RollingFileAppenderTest {

  /**
   * JUnit gives each test a new empty directory and deletes it afterwards, so no log or backup
   * from one test is seen by another.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Logger.getLogger returns the same instance for the same name, so appenders added here would
   * outlive a test unless tearDown removes them.
   */
  private final Logger logger = Logger.getLogger("test.rolling");

  @Before
  public void setUp() {
    // the level of its own, as run mode (RunModeFixture) raises the root logger's to WARN
    logger.setLevel(Level.INFO);
    // Without this, events would also reach the root logger's appenders; with it, the test
    // appender is the only one that writes them.
    logger.setAdditivity(false);
  }

  /**
   * Set up the way ConfigManager sets up the appender of a log.
   */
  static RollingFileAppender createAppender(File dir, int maxIndex, long maxFileSize) {
    RollingFileAppender appender = new RollingFileAppender();
    appender.setName("rfa");
    appender.setLayout(new EnhancedPatternLayout("%m%n"));
    // The live file is named debug.log, and its backups are named by the pattern set on the policy
    // below.
    appender.setFile(new File(dir, "debug.log").getAbsolutePath());
    appender.setEncoding("UTF-8");

    FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
    // %i stands for the backup index, so the backups are named debug.1.log, debug.2.log and so on,
    // up to maxIndex.
    rollingPolicy.setFileNamePattern(new File(dir, "debug.%i.log").getAbsolutePath());
    rollingPolicy.setMaxIndex(maxIndex);
    rollingPolicy.activateOptions();
    appender.setRollingPolicy(rollingPolicy);

    // maxFileSize is the byte limit that triggers a rollover; the tests pass 20.
    appender.setTriggeringPolicy(new TimeAndSizeBasedTriggeringPolicy(maxFileSize, null));
    // Called only after the layout, file, encoding and both policies are set, because it activates
    // the appender with those settings.
    appender.activateOptions();
    return appender;
  }

  @After
  public void tearDown() {
    logger.removeAllAppenders();
  }

  @Test
  public void fullLogsRollOverIntoAFixedWindowOfBackups() throws IOException {
    File dir = folder.getRoot();
    logger.addAppender(createAppender(dir, 2, 20));

    // each line is 7 bytes, so every fourth line starts a new file
    for (int i = 0; i < 10; i++) {
      logger.info("line " + i);
    }

    assertEquals("line 9\n", read(new File(dir, "debug.log")));
    assertEquals("line 6\nline 7\nline 8\n", read(new File(dir, "debug.1.log")));
    assertEquals("line 3\nline 4\nline 5\n", read(new File(dir, "debug.2.log")));
    assertFalse(new File(dir, "debug.3.log").exists());
  }

  @Test
  public void withoutBackupsARolloverStartsTheLogAnew() throws IOException {
    File dir = folder.getRoot();
    logger.addAppender(createAppender(dir, 0, 20));

    for (int i = 0; i < 5; i++) {
      logger.info("line " + i);
    }

    assertEquals("line 3\nline 4\n", read(new File(dir, "debug.log")));
    assertFalse(new File(dir, "debug.1.log").exists());
  }

  private static String read(File file) throws IOException {
    // Decoded as UTF-8 to match the encoding set on the appender.
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }
}
