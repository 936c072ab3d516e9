package com.dorrinia.workspace.fileupload;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.io.FileCleaningTracker;

/**
 * Makes HashFileItems, which carry the content hash of the upload.
 */
public class DiskHashFileItemFactory extends DiskFileItemFactory {

    @Override
    public FileItem createItem(String fieldName, String contentType, boolean isFormField, String fileName) {
        HashFileItem item = new HashFileItem(fieldName, contentType, isFormField, fileName, getSizeThreshold(), getRepository());
        item.setDefaultCharset(getDefaultCharset());
        FileCleaningTracker tracker = getFileCleaningTracker();
        if (tracker != null) {
            tracker.track(item.getTempFile(), item);
        }
        return item;
    }
}
