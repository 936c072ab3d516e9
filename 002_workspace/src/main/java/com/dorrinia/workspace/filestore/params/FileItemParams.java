package com.dorrinia.workspace.filestore.params;

/**
 * Names one item of the file store: its type and its path under the store root (or the tenant's
 * part of it). Ids are spread over 100 folders by id modulo 100, e.g. file data 1234 is
 * files/34/1234.
 */
public abstract class FileItemParams {

    public enum ItemType {
        FILE,
        PERSISTENT_PREVIEW,
        PREVIEW,
        TIKA,
        USER_PICTURE_CACHED
    }

    private final ItemType type;
    /**
     * -1 until withLength is called, meaning the length is unknown.
     */
    private long length = -1;

    protected FileItemParams(ItemType type) {
        this.type = type;
    }

    public ItemType getType() {
        return type;
    }

    /**
     * @return the item's path, '/'-separated
     */
    public abstract String getPath();

    /**
     * @return the MIME type of the content, or null when only the stored content can tell it
     */
    public String getContentType() {
        return null;
    }

    /**
     * @return the content length given with withLength, or -1
     */
    public long getLength() {
        return length;
    }

    /**
     * Tells the store how many bytes a put stream holds, so it can be passed on without buffering.
     */
    public FileItemParams withLength(long length) {
        // Changes this params object and returns it, so the length stays set for any later use.
        this.length = length;
        return this;
    }

    /**
     * The place of everything of one type kept for one id: the file itself for FILE and TIKA, the
     * folder of its items for the others.
     */
    static String location(ItemType type, long id) {
        switch (type) {
            case FILE:
                // Id 1234 gives files/34/1234. % keeps the sign, so id -5 would give files/-5/-5.
                return "files/" + (id % 100) + "/" + id;
            case TIKA:
                return "tika/" + (id % 100) + "/" + id;
            case PERSISTENT_PREVIEW:
                return "previews-persistent/" + (id % 100) + "/" + id;
            case PREVIEW:
                return "previews/" + (id % 100) + "/" + id;
            case USER_PICTURE_CACHED:
                // Cached pictures are not spread over folders: every user's cache folder sits
                // directly under cache.
                return UserPictureParams.ROOT + "/cache/" + id;
            default:
                // Reached only by an ItemType constant that has no case here.
                throw new IllegalArgumentException(type.toString());
        }
    }
}
