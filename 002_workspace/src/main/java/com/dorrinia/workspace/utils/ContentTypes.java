package com.dorrinia.workspace.utils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MimeType;
import org.apache.tika.mime.MimeTypeException;
import org.apache.tika.mime.MimeTypes;

/**
 * MIME types by file name, from Tika's registry; names it doesn't know give
 * application/octet-stream.
 */
public class ContentTypes {

    private static final MimeTypes MIME_TYPES = MimeTypes.getDefaultMimeTypes();

    public static String getTypeByFilename(String filename) {
        return MIME_TYPES.getMimeType(filename).getName();
    }

    public static String getTypeByExtension(String ext) {
        // ext has no dot; a dummy base name lets the extension alone decide, so "pdf" becomes
        // file.pdf.
        return getTypeByFilename("file." + ext);
    }

    /**
     * Tells the type from the first bytes of the content, for stores that keep content without
     * a name. The stream must support mark/reset; it is left where it was.
     */
    public static String getTypeByContent(InputStream in) throws IOException {
        // The metadata is empty, so only the leading bytes decide the type.
        return MIME_TYPES.detect(in, new Metadata()).toString();
    }

    /**
     * @return the usual extension of an image type without the dot (e.g. jpg for image/jpeg), or
     * null for a type that is no image
     */
    public static String getImageExtensionFromType(String contentType) {
        if (contentType == null || !contentType.startsWith("image/")) {
            return null;
        }
        try {
            MimeType type = MIME_TYPES.forName(contentType);
            String extension = type.getExtension();
            // getExtension includes the leading dot (".jpg"), which is cut off. An empty extension
            // means the registry lists none for the type.
            return extension.isEmpty() ? null : extension.substring(1);
        } catch (MimeTypeException ex) {
            // A type name the registry cannot parse gives null, the same as a non-image type.
            return null;
        }
    }
}
