/*
 * Names a resized image preview in the file data's preview folder, with its MIME type taken from
 * the extension.
 */
package com.dorrinia.workspace.filestore.params;

import com.dorrinia.workspace.utils.ContentTypes;

/**
 * Resized image; null width and height stand for the original's size.
 */
public class ImagePreviewParams extends FileItemParams {

    private final long fileDataId;
    private final String extension;
    private final Integer width;
    private final Integer height;

    public ImagePreviewParams(long fileDataId, String extension, Integer width, Integer height) {
        super(ItemType.PREVIEW);
        this.fileDataId = fileDataId;
        this.extension = extension;
        this.width = width;
        this.height = height;
    }

    @Override
    public String getPath() {
        // A size suffix needs both dimensions. E.g. 1234, "jpg", 200 and 150 give
        // previews/34/1234/image-200x150.jpg, while a null dimension gives image.jpg.
        String size = (width == null || height == null) ? "" : "-" + width + "x" + height;
        return location(ItemType.PREVIEW, fileDataId) + "/image" + size + "." + extension;
    }

    @Override
    public String getContentType() {
        return ContentTypes.getTypeByExtension(extension);
    }
}
