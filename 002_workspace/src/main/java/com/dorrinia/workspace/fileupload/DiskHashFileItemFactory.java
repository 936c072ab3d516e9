package com.dorrinia.workspace.fileupload;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.io.FileCleaningTracker;

/**
 * Makes HashFileItems, which carry the content hash of the upload. Uploaded files always go to a
 * temp file, however small, because their handlers read them from getStoreLocation().
 */
public class DiskHashFileItemFactory extends DiskFileItemFactory {

    @Override
    public FileItem createItem(String fieldName, String contentType, boolean isFormField, String fileName) {
        // A threshold of 0 sends every file part to disk; form fields keep the factory's threshold
        // and may stay in memory.
        HashFileItem item = new HashFileItem(fieldName, contentType, isFormField, fileName, isFormField ? getSizeThreshold() : 0, getRepository());
        item.setDefaultCharset(getDefaultCharset());
        FileCleaningTracker tracker = getFileCleaningTracker();
        if (tracker != null) {
            // The tracker deletes the temp file once the item is garbage collected.
            tracker.track(item.getTempFile(), item);
        }
        return item;
    }
}
