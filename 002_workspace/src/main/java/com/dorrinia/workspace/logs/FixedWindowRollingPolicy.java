package com.dorrinia.workspace.logs;

import java.io.File;

import org.apache.log4j.rolling.RollingPolicyBase;
import org.apache.log4j.rolling.RolloverDescription;
import org.apache.log4j.rolling.RolloverDescriptionImpl;
import org.apache.log4j.rolling.helper.FileRenameAction;

/**
 * Rolls a log over into a fixed window of numbered backups named by the file name pattern, e.g.
 * "debug.%i.log": debug.1.log is the newest backup and debug.<maxIndex>.log the oldest one kept.
 */
public class FixedWindowRollingPolicy extends RollingPolicyBase {

  /**
   * Number of backups kept; 0 keeps none, so a rollover only starts the log anew.
   */
  private int maxIndex;

  public int getMaxIndex() {
    return maxIndex;
  }

  public void setMaxIndex(int maxIndex) {
    this.maxIndex = maxIndex;
  }

  @Override
  public RolloverDescription initialize(String file, boolean append) {
    // Nothing is moved at start; the configured file and append mode are kept.
    return new RolloverDescriptionImpl(file, append, null, null);
  }

  /**
   * Deletes the oldest backup and moves every other one up by one index; the returned description
   * then renames the active file to backup 1 once the appender has closed it. Returns null, so
   * the appender keeps writing to the active file, when a backup cannot be deleted or moved.
   */
  @Override
  public RolloverDescription rollover(String activeFile) {
    if (maxIndex <= 0) {
      // Append false starts the active file empty, with no backup made.
      return new RolloverDescriptionImpl(activeFile, false, null, null);
    }

    File oldest = getBackup(maxIndex);
    // Deleting the oldest first frees the highest index, so no rename below meets an existing
    // target.
    if (oldest.exists() && !oldest.delete()) {
      return null;
    }
    // Counts down so each rename goes to an index already freed, e.g. maxIndex 3: delete 3, move 2
    // to 3, 1 to 2, then the active file to 1.
    for (int i = maxIndex - 1; i > 0; i--) {
      File backup = getBackup(i);
      if (backup.exists() && !backup.renameTo(getBackup(i + 1))) {
        return null;
      }
    }
    return new RolloverDescriptionImpl(activeFile, false,
      new FileRenameAction(new File(activeFile), getBackup(1), false), null);
  }

  private File getBackup(int index) {
    StringBuffer fileName = new StringBuffer();
    // Fills %i of the pattern, e.g. "debug.%i.log" with 2 gives debug.2.log.
    formatFileName(Integer.valueOf(index), fileName);
    return new File(fileName.toString());
  }
}
