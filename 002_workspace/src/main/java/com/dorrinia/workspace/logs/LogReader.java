package com.dorrinia.workspace.logs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Provides API for reading of simple log files with an extra index file holding a sequence of offsets of each line
 * within the log. This is useful when a user wants to view lines in the middle of a huge log file. This could be solved
 * by seeking an offset to a random line in the log file but this won't work for files with lines of variable length (as
 * log files are).
 */
public class LogReader {

    /**
     * This is the header value expected in the first long of the index, in either byte order.
     */
    public static final long IDX_VERSION = 2;

    HighlightRules highlightRules;
    File logFile;
    File idxFile;
    protected LogRandomAccessFile logRandomAccess;
    protected LogRandomAccessFile indexRandomAccess;

    /**
     * getLineOffset sets this from checkIdxVersion whenever idxEndianChecked is false.
     */
    boolean idxLittleEndian;
    boolean idxEndianChecked = false;

    /**
     * Resolves negative and oversized requests against the line count. With 100 lines, fromLine -1
     * and countLines 20 become 80 and 20, which are the last 20 lines. countLines -1 becomes 100,
     * and with fromLine -1 the range starts at 0. countLines 500 is cut to 100. A fromLine past
     * the end is left as it is, so callers test totalItems > fromLine themselves.
     */
    private class LinesParams {
        public LinesParams(int fromLine, int countLines, int totalItems) {
            this.fromLine = fromLine;
            this.countLines = countLines;
            normalize(totalItems);
        }

        int fromLine;
        int countLines;
        int totalItems;

        void normalize(int totalItems) {
            if (countLines < 0) {
                countLines = totalItems;
            }
            // A negative fromLine counts back from the end. It is floored at 0 when more lines are
            // requested than exist.
            if (fromLine < 0) {
                fromLine = totalItems - countLines;
                if (fromLine < 0) {
                    fromLine = 0;
                }
            }
            if (countLines > totalItems) {
                countLines = totalItems;
            }
        }
    }



    /**
     * Create LogReader for specified logfile and highlightRules
     */
    public LogReader(File logFile, HighlightRules highlightRules) throws IOException {
        this.highlightRules = highlightRules;
        this.logFile = logFile;
        // The index path is built from the log's absolute path, so both files must sit side by
        // side.
        this.idxFile = new File(logFile.getAbsolutePath() + ".idx");
        this.logRandomAccess = new LogRandomAccessFile(logFile, "r");
        this.indexRandomAccess = new LogRandomAccessFile(idxFile, "r");
    }

    /**
     * @return line count in the log file
     */
    protected int getTotalItems() throws IOException {
        if (!idxFile.canRead()) {
            throw new IOException("Couldn't read log index file " + idxFile);
        }
        return (int) (idxFile.length() / 8);
    }

    /**
     * @return requested lines from the log file
     */
    public LogData getLines(int fromLine, int countLines) throws IOException {
        LogData logData = new LogData();
        logData.totalItems = getTotalItems();
        LinesParams linesParams = new LinesParams(fromLine, countLines, logData.totalItems);
        if (linesParams.countLines > 0 && logData.totalItems > linesParams.fromLine) {
            long offset = getLineOffset(linesParams.fromLine);
            logData.viewport = new ArrayList<LogRow>();
            logRandomAccess.seek(offset);
            for (int i = 0; i < linesParams.countLines; i++) {
                String line = logRandomAccess.readLineUTF();
                // If the log ends before countLines lines are read, the method returns the rows
                // collected so far.
                if (line == null) { // end of file
                    return logData;
                } else {
                    LogRow logRow = new LogRow(line);
                    logData.viewport.add(logRow);
                }
            }
        }
        return logData;
    }

    /**
     * Exports the requested lined to the OutputStream. Lines stay same as they are in the log file - without highlight
     */
    public void exportPlain(int fromLine, int countLines, OutputStream outputStream) throws IOException {
        int totalItems = getTotalItems();
        LinesParams linesParams = new LinesParams(fromLine, countLines, totalItems);
        if (linesParams.countLines > 0 && totalItems > linesParams.fromLine) {
            long offset = getLineOffset(linesParams.fromLine);
            logRandomAccess.seek(offset);
            // The writer is created only for a non-empty range, so an empty request writes
            // nothing.
            OutputStreamWriter writer = new OutputStreamWriter(outputStream, "UTF-8");
            for (int i = 0; i < linesParams.countLines; i++) {
                String line = logRandomAccess.readLineUTF();
                if (line == null) {
                    break;
                } else {
                    // A failed write stops the export without raising an error. Lines already
                    // written stay in the stream, and a flush is still attempted.
                    try {
                        writer.write(line);
                        writer.write("\r\n");
                    } catch (IOException e) {
                        break;
                    }
                }
            }
            try {
                writer.flush();
            } catch (IOException e) {
            }
        }
    }

    /**
     * A lookup for a color missing from the table returns the key itself, so an unmapped color
     * goes into the CSS unchanged.
     */
    private static class ColorTranslationMap extends HashMap<String, String> {

        @Override
        public String get(Object key) {
            String result = super.get(key);
            if (result == null) return (String) key;
            else return result;
        }
    }


    /**
     * Maps the hex colors stored in highlight rules to the background colors written into the
     * exported HTML.
     */
    private static final Map<String, String> colorTranslationTable = new ColorTranslationMap();

    static {
        colorTranslationTable.put("cccccc", "E8E8E8");
        colorTranslationTable.put("ffccff", "FDE8CA");
        colorTranslationTable.put("ccccff", "DDBFEB");
        colorTranslationTable.put("ccffcc", "C9EEC6");
        colorTranslationTable.put("ffcccc", "FFCCCC");
        colorTranslationTable.put("ccffff", "C9D8ED");
        colorTranslationTable.put("ffffcc", "FFFFB2");
        colorTranslationTable.put("ffffff", "FFFFFF");
    }

    /**
     * Exports the requested lines to the OutputStream. Lines are exported to a HTML file with HighlightRules applied
     */
    public void exportHtml(int fromLine, int countLines, OutputStream outputStream) throws IOException {
        int totalItems = getTotalItems();
        // Each enabled rule color gets a CSS class named color0, color1 and so on, in rule order.
        // For example, two enabled rules with different colors yield color0 and color1. When two
        // rules share a color, the color keeps the later class name, but the counter still
        // advances.
        Map<String, String> cssColors = new HashMap<String, String>();
        int counter = 0;
        for (HighlightItem highlightItem : highlightRules.getHighlightRules()) {
            if (highlightItem.isEnabled()) {
                cssColors.put(highlightItem.getColor(), "color" + counter++);
            }
        }
        OutputStreamWriter writer = new OutputStreamWriter(outputStream, "UTF-8");
        writer.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">"); // start document
        writer.write("\n");
        writer.write("<html><head><title>" + logFile.getName() + "</title>"); // start header and set document title
        writer.write("\n");
        writer.write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
        writer.write("\n");
        // define css classes for colors
        writer.write("<style type=\"text/css\">");
        writer.write("\n");
        // Writes one CSS class per distinct color, taking its background from
        // colorTranslationTable. The div rule keeps whitespace exactly as it appears in the log.
        for (String cssColor : cssColors.keySet()) {
            writer.write("." + cssColors.get(cssColor) + " { background-color: #" + colorTranslationTable.get(cssColor)
                    + "; }");
            writer.write("\n");
        }
        writer.write("div { white-space: pre; }");
        writer.write("\n");
        writer.write("</style>");
        writer.write("\n");

        writer.write("</head><body>"); // end header start body
        writer.write("\n");
        // The range is normalized only after the header is written, so even an empty range
        // produces a complete HTML page.
        LinesParams linesParams = new LinesParams(fromLine, countLines, totalItems);
        try {
            if (linesParams.countLines > 0 && totalItems > linesParams.fromLine) {
                long offset = getLineOffset(linesParams.fromLine);
                logRandomAccess.seek(offset);
                for (int i = 0; i < linesParams.countLines; i++) {
                    String line = logRandomAccess.readLineUTF();
                    if (line == null) { // end of file
                        return;
                    } else {
                        // An empty color string writes a plain div. Any other string picks the CSS
                        // class assigned to that color above.
                        String hColor = highlightRules.applyRules(line);
                        try {
                            if (hColor.length() > 0) {
                                writer.write("<div class=\"");
                                writer.write(cssColors.get(hColor));
                                writer.write("\">");
                            } else {
                                writer.write("<div>");
                            }
                            // Escaping stops characters such as < and & in the log text from being
                            // read as markup.
                            writer.write(StringEscapeUtils.escapeHtml(line));
                            writer.write("</div>");
                            writer.write("\n");
                        } catch (IOException e) {
                            break;
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw e;
        } finally {
            // This block runs on a normal finish, at end of file, after a failed write and when a
            // read throws, so the document is always closed. Errors while closing are ignored, so
            // they cannot replace a rethrown read error.
            try {
                writer.write("</body></html>"); // end body and document
                writer.write("\n");
                writer.flush();
            } catch (IOException e) {
            }
        }
    }

    /**
     * @return requested lines from the log file with HighlightRules applied
     */
    public LogData getLinesWithHighlighting(int fromLine, int countLines) throws IOException {
        // Reads the range through getLines, then stores the color returned by applyRules on each
        // row.
        LogData logData = getLines(fromLine, countLines);
        for (LogRow logRow : logData.getViewport()) {
            logRow.setHighlight(highlightRules.applyRules(logRow.getContent()));
        }
        return logData;
    }

    /**
     * Closes handles for logs and index files
     */
    public void close() {
        // Each handle is closed in its own try block, so a failure on the index still lets the log
        // file close. Failures are only logged.
        if (indexRandomAccess != null) {
            try {
                indexRandomAccess.close();
            } catch (Exception ex) {
                LogService.mainLogger().error(String.format("Cannot close log index file %s", idxFile), ex);
            }
        }
        if (logRandomAccess != null) {
            try {
                logRandomAccess.close();
            } catch (Exception ex) {
                LogService.mainLogger().error(String.format("Cannot close log file %s", logFile), ex);
            }
        }
    }

    /**
     * Reads the first long of the index and returns true for little-endian. A header equal to
     * IDX_VERSION means big-endian. A header equal to its byte-reversed value, which is how a 2
     * written little-endian reads back, means little-endian. Any other value raises an
     * IOException.
     */
    private boolean checkIdxVersion() throws IOException {
        boolean littleEndian = false;
        indexRandomAccess.seek(0);
        long idxVersion = indexRandomAccess.readLong();

        if (idxVersion != IDX_VERSION) {
            // the only other accepted header marks a little-endian index
            if (idxVersion != Long.reverseBytes(IDX_VERSION)) {
                throw new IOException("Wrong IDX version. Expected " + IDX_VERSION + ", found " + idxVersion);
            } else littleEndian = true;
        }
        return littleEndian;
    }

    /**
     * Searches for byte offset at which is the requested line
     */
    protected long getLineOffset(int line) throws IOException {
        long result = 0;
        long seek = 0;
        // The version check runs first because it sets the byte order that readLong uses below.
        if (!idxEndianChecked) idxLittleEndian = checkIdxVersion();
        if (line > 0) {
            seek = line * 8;
            indexRandomAccess.seek(seek);
            result = indexRandomAccess.readLong(idxLittleEndian);
        }

        return result;
    }
}
