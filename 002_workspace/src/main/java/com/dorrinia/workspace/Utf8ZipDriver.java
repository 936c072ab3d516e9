/*
 * A TrueZIP ZIP driver that encodes entry names in UTF-8, using the shared I/O buffer pool
 * locator.
 */
package com.dorrinia.workspace;

import de.schlichtherle.truezip.fs.archive.zip.ZipDriver;
import de.schlichtherle.truezip.socket.sl.IOPoolLocator;

import java.nio.charset.Charset;

public class Utf8ZipDriver extends ZipDriver {

    private static final Charset UTF_8_ZIP_CHARSET = Charset.forName("UTF-8");

    public Utf8ZipDriver() {
        super(IOPoolLocator.SINGLETON, UTF_8_ZIP_CHARSET);
    }
}
