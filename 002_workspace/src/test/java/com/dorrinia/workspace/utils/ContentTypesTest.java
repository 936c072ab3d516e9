/*
 * Checks the content types ContentTypes derives from file names and extensions, including the
 * fallback type, and the image extension it derives from a content type.
 */
package com.dorrinia.workspace.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ContentTypesTest {

    @Test
    public void typesOfTheNamesTheHandlersSend() {
        assertEquals("text/calendar", ContentTypes.getTypeByFilename("42.ics"));
        // The name has a space and an upper-case extension; the type still comes from PDF.
        assertEquals("application/pdf", ContentTypes.getTypeByFilename("Report 2013.PDF"));
        // A name with no extension gets the generic binary type.
        assertEquals("application/octet-stream", ContentTypes.getTypeByFilename("notes"));
        assertEquals("image/png", ContentTypes.getTypeByExtension("png"));
    }

    @Test
    public void imageExtensionForConversion() {
        // JPEG maps to the three-letter jpg extension.
        assertEquals("jpg", ContentTypes.getImageExtensionFromType("image/jpeg"));
        assertEquals("png", ContentTypes.getImageExtensionFromType("image/png"));
        assertEquals("gif", ContentTypes.getImageExtensionFromType("image/gif"));
        // A type that is not an image has no extension and gives null.
        assertNull(ContentTypes.getImageExtensionFromType("application/pdf"));
    }
}
