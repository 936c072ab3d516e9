/*
 * File helpers for reading the start of a UTF-8 stream into a string, limiting a file's
 * permissions to its owner, and picking a file name that clashes with none in a given set.
 */
package com.dorrinia.workspace.utils;

import com.google.common.base.Charsets;
import com.google.common.io.Closeables;
import com.google.common.io.InputSupplier;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

public class FileUtils {

    /**
     * A null supplier returns null; otherwise the stream is decoded as UTF-8 whatever its real
     * encoding.
     */
    public static String readToString(InputSupplier<? extends InputStream> streamSupplier, long minBufferSize) throws IOException {
        if (streamSupplier == null) {
            return null;
        }

        InputStream in = null;
        InputStreamReader reader = null;
        try {
            in = streamSupplier.getInput();
            reader = new InputStreamReader(in, Charsets.UTF_8);
            StringBuilder bldr = new StringBuilder();

            int read = 0;
            //initialize buffer to default buffer size
            char[] cbuf = new char[8192];
            // Reading stops after the first chunk that brings the total to at least minBufferSize,
            // so the result can pass it by up to one chunk; e.g. minBufferSize 10000 on a long
            // stream usually yields 16384 chars, and 0 stops after the first chunk.
            while (-1 != (read = reader.read(cbuf))) {
                bldr.append(cbuf, 0, read);
                if (bldr.length() >= minBufferSize) {
                    break;
                }
            }

            return bldr.toString();
        } finally {
            // The reader is closed before the stream it wraps; both closes swallow IOExceptions,
            // so a close failure hides neither the result nor an earlier exception.
            Closeables.closeQuietly(reader);
            Closeables.closeQuietly(in);
        }
    }

    /**
     * Sets owner access permissions of files and folder
     * @param file
     */
    public static void setOwnerAccessPermissions(File file) {
        // Taking every permission from everyone first and then granting to the owner leaves read
        // and write for the owner and nothing for group and others.
        file.setReadable(false, false);
        file.setWritable(false, false);
        file.setExecutable(false, false);
        file.setReadable(true, true);
        file.setWritable(true, true);
        // Only directories get the execute bit back, since a directory needs it to be entered.
        if (file.isDirectory()) {
            file.setExecutable(true, true);
        }
    }

    /**
     * Finds first file name not contained in <code>names</code>
     * suffixed with (2), (3),...
     * @param filename
     * @return suffixed filename
     */
    public static String findFreeName(Set<String> names, String filename) {
        if (!names.contains(filename)) {
            return filename;
        }

        // Counting starts at 2, so a taken "report.txt" gives "report (2).txt", then "report
        // (3).txt" and so on.
        int i = 2;

        String baseName;
        String newName;
        do {
            // commons-io splits at the last dot, e.g. "archive.tar.gz" becomes "archive.tar
            // (2).gz", and a name with no extension gets only the suffix.
            baseName = FilenameUtils.getBaseName(filename);
            String extension = FilenameUtils.getExtension(filename);
            newName = baseName + " (" + i + ")";
            if (!extension.isEmpty()) {
                newName += "." + extension;
            }
            i++;
        } while (names.contains(newName));

        return newName;
    }
}
