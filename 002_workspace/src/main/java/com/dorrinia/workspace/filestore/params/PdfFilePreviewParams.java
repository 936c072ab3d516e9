package com.dorrinia.workspace.filestore.params;

/**
 * PNG previews of the pages firstPage to lastPage (zero-based) of a PDF or of a document's PDF.
 * Each page is kept on its own: a range names the path of its first page, and its content, the
 * pages' PNGs one after another, is stored page by page (FileStoreTmpItem).
 */
public class PdfFilePreviewParams extends FileItemParams {

    private final long fileDataId;
    private final int firstPage;
    private final int lastPage;
    private final int width;
    private final int height;
    private final int dpi;

    public PdfFilePreviewParams(long fileDataId, int firstPage, int lastPage, int width, int height, int dpi) {
        super(ItemType.PERSISTENT_PREVIEW);
        this.fileDataId = fileDataId;
        this.firstPage = firstPage;
        this.lastPage = lastPage;
        this.width = width;
        this.height = height;
        this.dpi = dpi;
    }

    @Override
    public String getPath() {
        // Only the first page is in the name, e.g.
        // previews-persistent/34/1234/page-2-800x600-96.png. A range and its first page therefore
        // share a path.
        return String.format("%s/page-%d-%dx%d-%d.png", location(ItemType.PERSISTENT_PREVIEW, fileDataId), firstPage, width, height, dpi);
    }

    @Override
    public String getContentType() {
        return "image/png";
    }

    public int getPageCount() {
        // Inclusive count: pages 2 to 4 give 3. A lastPage below firstPage gives 0 or less.
        return lastPage - firstPage + 1;
    }

    /**
     * @param index zero-based index within the range
     */
    public PdfFilePreviewParams getPage(int index) {
        // Index 1 of the range 2 to 4 is page 3 alone, with the same size and dpi.
        return new PdfFilePreviewParams(fileDataId, firstPage + index, firstPage + index, width, height, dpi);
    }
}
