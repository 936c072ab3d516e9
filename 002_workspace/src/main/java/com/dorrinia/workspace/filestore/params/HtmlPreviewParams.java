/*
 * Names the sanitized HTML preview of a file data id; e.g. 1234 gives previews/34/1234/index.html,
 * served as UTF-8 HTML.
 */
package com.dorrinia.workspace.filestore.params;

/**
 * Sanitized HTML shown as the preview of an HTML file.
 */
public class HtmlPreviewParams extends FileItemParams {

    private final long fileDataId;

    public HtmlPreviewParams(long fileDataId) {
        super(ItemType.PREVIEW);
        this.fileDataId = fileDataId;
    }

    @Override
    public String getPath() {
        return location(ItemType.PREVIEW, fileDataId) + "/index.html";
    }

    @Override
    public String getContentType() {
        return "text/html; charset=utf-8";
    }
}
