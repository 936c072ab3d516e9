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
        final byte[] html = "<embed src=\"movie.swf\" wmode=\"window\"/>".getBytes("UTF-8");

        String clean = HTMLValidator.validate(new InputSupplier<InputStream>() {
            @Override
            public InputStream getInput() throws IOException {
                return new ByteArrayInputStream(html);
            }
        }, false, "test");

        assertEquals("<embed src=\"movie.swf\" type=\"application/x-shockwave-flash\" wmode=\"transparent\" />", clean);
    }
}
