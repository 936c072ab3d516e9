package com.dorrinia.workspace.filestore.params;

/**
 * On premise, the picture from the directory service is kept beside the uploaded one, which takes
 * precedence over it.
 */
public class OnPremiseUserPictureParams extends UserPictureParams {

    public OnPremiseUserPictureParams(long userId, String extension) {
        super(userId, extension);
    }

    public OnPremiseUserPictureParams(long userId, Format format) {
        // The format is kept as given, so DIRECTORY and ORIGINAL are separate files in the user's
        // folder.
        super(userId, format);
    }
}
