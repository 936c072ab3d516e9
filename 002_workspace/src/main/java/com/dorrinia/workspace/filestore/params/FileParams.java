package com.dorrinia.workspace.filestore.params;

/**
 * Content of an uploaded file (a file data row).
 */
public class FileParams extends FileItemParams {

    private final long fileDataId;

    public FileParams(long fileDataId) {
        super(ItemType.FILE);
        this.fileDataId = fileDataId;
    }

    @Override
    public String getPath() {
        // Same path as DeleteParams(FILE, id), so deleteAll for FILE removes exactly this item.
        return location(ItemType.FILE, fileDataId);
    }

    @Override
    public String getContentType() {
        // the name that tells the type is the item's, not the store's
        return "application/octet-stream";
    }
}
