package com.dorrinia.workspace.logs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * RandomAccessFile for the log files and their index files: reads UTF-8 lines of the log and
 * offsets of the index in either byte order.
 */
public class LogRandomAccessFile extends RandomAccessFile {

    private static final int CHUNK_SIZE = 512;

    public LogRandomAccessFile(File file, String mode) throws FileNotFoundException {
        super(file, mode);
    }

    /**
     * Reads the line starting at the current position and decodes it as UTF-8. The line ends at
     * "\n" or "\r\n", which is not returned; the file pointer is left at the start of the next
     * line.
     *
     * @return the line, or null at the end of the file
     */
    public String readLineUTF() throws IOException {
        // Read in chunks rather than byte by byte, then move the pointer back to the end of the line.
        long start = getFilePointer();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        byte[] chunk = new byte[CHUNK_SIZE];
        int read;
        // read returns -1 at the end of the file.
        while ((read = read(chunk)) > 0) {
            for (int i = 0; i < read; i++) {
                if (chunk[i] == '\n') {
                    line.write(chunk, 0, i);
                    // The chunk read went past the line end; e.g. start 100 and a 10-byte line
                    // leave the pointer at 111, just after "\n".
                    seek(start + line.size() + 1);
                    return toString(line);
                }
            }
            line.write(chunk, 0, read);
        }
        // The last line may have no line end; nothing left at all means end of file.
        return line.size() == 0 ? null : toString(line);
    }

    private static String toString(ByteArrayOutputStream line) throws IOException {
        // Decoded only once the whole line is collected, so a multi-byte character split across
        // two chunks stays intact.
        String s = line.toString("UTF-8");
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    /**
     * Reads a long written in the given byte order.
     */
    public long readLong(boolean littleEndian) throws IOException {
        // RandomAccessFile reads big-endian; reversing the bytes gives the little-endian value.
        long value = readLong();
        return littleEndian ? Long.reverseBytes(value) : value;
    }
}
