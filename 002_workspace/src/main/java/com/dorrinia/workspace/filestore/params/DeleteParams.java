package com.dorrinia.workspace.filestore.params;

/**
 * Everything of one type kept for one id, e.g. all previews of a file or all cached sizes of a
 * user picture; for FileStore.deleteAll.
 */
public class DeleteParams extends FileItemParams {

    private final long id;

    public DeleteParams(ItemType type, long id) {
        super(type);
        this.id = id;
    }

    @Override
    public String getPath() {
        // For folder types this is the whole folder, e.g. previews/34/1234 for id 1234.
        return location(getType(), id);
    }
}
