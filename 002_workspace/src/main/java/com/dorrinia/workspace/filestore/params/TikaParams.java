package com.dorrinia.workspace.filestore.params;

/**
 * Text extracted from an item for the search index, UTF-8.
 */
public class TikaParams extends FileItemParams {

    private final long itemId;

    public TikaParams(long itemId) {
        super(ItemType.TIKA);
        this.itemId = itemId;
    }

    @Override
    public String getPath() {
        // One file per item, not a folder, e.g. tika/34/1234; deleteAll(TIKA, id) removes it.
        return location(ItemType.TIKA, itemId);
    }

    @Override
    public String getContentType() {
        return "text/plain; charset=utf-8";
    }
}
