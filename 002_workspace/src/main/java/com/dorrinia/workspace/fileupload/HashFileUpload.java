/*
 * Parses a multipart request part by part. Each part is copied into an item from the factory, and
 * its hash is computed in the same pass. Items are returned in request order. If parsing fails at
 * any point, every item made so far is disposed of before the exception leaves.
 */
package com.dorrinia.workspace.fileupload;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletRequestContext;

/**
 * Parses a multipart request into HashFileItems (the factory must make them), computing each
 * part's SHA-1 while it is copied.
 */
public class HashFileUpload extends FileUpload {

    public HashFileUpload(FileItemFactory factory) {
        super(factory);
    }

    /**
     * @throws UploadCanceledException when the request ends within a part, as it does when the
     * client gives up the upload
     */
    public List<HashFileItem> parseRequest(ServletRequestContext ctx) throws FileUploadException {
        // Each item is added before its content is copied, so the cleanup in finally also disposes
        // of an item whose copy failed.
        List<HashFileItem> items = new ArrayList<HashFileItem>();
        boolean successful = false;
        try {
            FileItemIterator iter = getItemIterator(ctx);
            while (iter.hasNext()) {
                FileItemStream stream = iter.next();
                // The cast throws ClassCastException when the factory makes other FileItems;
                // successful is still false then, so the items made so far are disposed of.
                HashFileItem item = (HashFileItem) getFileItemFactory().createItem(stream.getFieldName(),
                        stream.getContentType(), stream.isFormField(), stream.getName());
                items.add(item);
                try {
                    // The part's bytes are read once, written to the item's output stream and
                    // hashed in that same pass.
                    item.setHash(HashFileItem.copyAndComputeHash(stream.openStream(), item.getOutputStream(), -1));
                } catch (FileUploadBase.FileUploadIOException ex) {
                    // Size-limit and similar errors arrive wrapped in FileUploadIOException;
                    // unwrapping hands the caller their original FileUploadException type.
                    throw (FileUploadException) ex.getCause();
                } catch (IOException ex) {
                    // Any other I/O failure within a part is reported as a canceled upload.
                    throw new UploadCanceledException(String.format("Processing of %s request failed. %s", MULTIPART_FORM_DATA, ex.getMessage()));
                }
                // Headers are attached only after the content has been copied.
                item.setHeaders(stream.getHeaders());
            }
            successful = true;
            return items;
        } catch (IOException ex) {
            // Reached by IOExceptions from getItemIterator, hasNext or next, since failures of the
            // copy are handled above.
            throw new FileUploadException(ex.getMessage(), ex);
        } finally {
            if (!successful) {
                for (HashFileItem item : items) {
                    HashFileItem.dispose(item);
                }
            }
        }
    }
}
