package com.dorrinia.workspace.filestore.params;

import com.dorrinia.workspace.utils.ContentTypes;

/**
 * A user's picture: the uploaded original, the one taken from the directory service, or a size
 * made from them (PNG, kept in the cache folder, which backups leave out).
 */
public abstract class UserPictureParams extends FileItemParams {

    /**
     * Originals go under user-pictures/<userId>/ and sizes under user-pictures/cache/<userId>/.
     */
    static final String ROOT = "user-pictures";

    public enum Format {
        ORIGINAL(null),
        DIRECTORY(null),
        SMALL("small"),
        LARGE("large"),
        PROFILE("profile"),
        PROFILE_LARGE("profilelarge");

        private final String size;

        Format(String size) {
            this.size = size;
        }

        /**
         * Unknown sizes give PROFILE, as UserPictures makes the profile size for them.
         */
        public static Format getFormat(String size) {
            for (Format format : values()) {
                if (format.size != null && format.size.equals(size)) {
                    return format;
                }
            }
            // Null also gives PROFILE. ORIGINAL and DIRECTORY are never returned, as their size is
            // null.
            return PROFILE;
        }
    }

    private final long userId;
    private final Format format;
    private final String contentType;

    /**
     * An original of the given extension.
     */
    protected UserPictureParams(long userId, String extension) {
        // An original has type FILE, so deleteAll(USER_PICTURE_CACHED, userId) removes the sizes
        // and keeps it.
        super(ItemType.FILE);
        this.userId = userId;
        this.format = Format.ORIGINAL;
        this.contentType = ContentTypes.getTypeByExtension(extension);
    }

    protected UserPictureParams(long userId, Format format) {
        super(format.size == null ? ItemType.FILE : ItemType.USER_PICTURE_CACHED);
        this.userId = userId;
        this.format = format;
        // the type of an original is the stored one
        this.contentType = format.size == null ? null : "image/png";
    }

    @Override
    public String getPath() {
        if (format.size == null) {
            // E.g. for user 7: user-pictures/7/original or user-pictures/7/directory, with no
            // extension.
            return ROOT + "/" + userId + "/" + format.name().toLowerCase();
        }
        // E.g. for user 7: user-pictures/cache/7/small.png.
        return location(ItemType.USER_PICTURE_CACHED, userId) + "/" + format.size + ".png";
    }

    @Override
    public String getContentType() {
        return contentType;
    }
}
