/*
 * Copies text line by line from an input stream to a writer or output stream, applying a map of
 * literal substring replacements to each line. Input is decoded with the platform default charset,
 * and println ends every written line with the platform separator.
 */
package com.dorrinia.workspace.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Map;

public class StreamReplacer {

    private BufferedReader input;
    private PrintWriter output;

    public StreamReplacer(InputStream in, Writer out) {
        input = new BufferedReader(new InputStreamReader(in));
        output = new PrintWriter(out);
    }

    public StreamReplacer(InputStream in, OutputStream out) {
        input = new BufferedReader(new InputStreamReader(in));
        output = new PrintWriter(out);
    }

    public void replace(Map<String, String> replacement) throws IOException {
        try {
            String line;
            while ((line = input.readLine()) != null) {
                for (Map.Entry<String, String> entry : replacement.entrySet()) {
                    // Entries apply in map iteration order, each to the previous result: with a
                    // then b, {a to b, b to c} turns "ab" into "cc".
                    line = line.replace(entry.getKey(), entry.getValue());
                }

                output.println(line);
            }
        } finally {
            // the writer may buffer internally, push everything to the target
            output.flush();
            input.close();
        }
    }

}
