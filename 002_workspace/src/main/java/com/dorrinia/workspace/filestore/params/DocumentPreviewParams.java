package com.dorrinia.workspace.filestore.params;

/**
 * PDF converted from an office document; kept, since the conversion is slow.
 */
public class DocumentPreviewParams extends FileItemParams {

    private final long fileDataId;

    public DocumentPreviewParams(long fileDataId) {
        super(ItemType.PERSISTENT_PREVIEW);
        this.fileDataId = fileDataId;
    }

    @Override
    public String getPath() {
        // Kept in the same persistent folder as the page previews, e.g.
        // previews-persistent/34/1234/document.pdf, so deleteAll removes both.
        return location(ItemType.PERSISTENT_PREVIEW, fileDataId) + "/document.pdf";
    }

    @Override
    public String getContentType() {
        return "application/pdf";
    }
}
