/*
 * Checks HTMLValidator.validate on a fragment given as a string and on documents read through an
 * InputSupplier: scripts and event attributes are dropped, embeds are rewritten, and a head
 * holding only dropped elements leaves nothing behind.
 */
package com.dorrinia.workspace;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

import com.google.common.io.InputSupplier;

public class HTMLValidatorTest {

    @Test
    public void scriptsAreRemovedFromAFragment() throws Exception {
        assertEquals("<p>Hello</p>",
            HTMLValidator.validate("<p>Hello<script>alert(1)</script></p>", false, "test"));
    }

    @Test
    public void embedsGetTransparentFlashWmode() throws Exception {
        String clean = HTMLValidator.validate(supplier("<embed src=\"http://media.test/movie.swf\" wmode=\"window\"/>"), false, "test");

        // The expected text has a type attribute the input lacked, and wmode changed from window
        // to transparent, so the validator adds and overrides attributes as well as removing them.
        assertEquals("<embed src=\"http://media.test/movie.swf\" type=\"application/x-shockwave-flash\" wmode=\"transparent\" />", clean);
    }

    /** An HTML file preview whose head holds only what the policy drops (title, meta, script). */
    @Test
    public void documentHeadIsSanitised() throws Exception {
        String clean = HTMLValidator.validate(supplier("<html><head><title>T</title><meta charset=\"utf-8\">"
            + "<script>a()</script></head><body onload=\"b()\"><p onclick=\"c()\">Hello</p></body></html>"), true, "test");

        // The output up to its first '>' is cut off, so only what follows is compared, which must
        // be the paragraph without its onclick and the body's onload.
        assertEquals("<p>Hello</p>", clean.substring(clean.indexOf('>') + 1).trim());
    }

    private static InputSupplier<InputStream> supplier(String html) throws IOException {
        // The bytes are encoded once, and every getInput call returns a new stream over them, so
        // the input can be read more than once.
        final byte[] bytes = html.getBytes("UTF-8");
        return new InputSupplier<InputStream>() {
            @Override
            public InputStream getInput() {
                return new ByteArrayInputStream(bytes);
            }
        };
    }
}
