package com.dorrinia.workspace.filestore.params;

/**
 * In the cloud a user has one original: a directory picture is stored as, and read from, the
 * original.
 */
public class CloudUserPictureParams extends UserPictureParams {

    public CloudUserPictureParams(long userId, String extension) {
        super(userId, extension);
    }

    public CloudUserPictureParams(long userId, Format format) {
        // DIRECTORY maps to ORIGINAL, so reads and writes of either use the .../original path.
        super(userId, format == Format.DIRECTORY ? Format.ORIGINAL : format);
    }
}
