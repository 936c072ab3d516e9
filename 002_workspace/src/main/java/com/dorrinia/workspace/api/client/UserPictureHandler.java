/*
 * Handles the "User.userPictureUpload" API call. It takes the uploaded part named "file" and
 * rejects it if it is absent, larger than UserPictures.MAX_FILE_SIZE or has an empty name. It then
 * passes the current user's id, the name's extension, the size and the file's stream to the
 * injected UserPictures store. Stream failures become an internal error, and the stream is closed
 * on both success and failure.
 */
package com.dorrinia.workspace.api.client;

import com.google.common.io.Closeables;
import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.InvalidParametersException;
import com.dorrinia.workspace.UserPictures;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.fileupload.HashFileItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API call handler for uploading a new profile picture of a current user.
 */
public class UserPictureHandler extends APIHandler {

    /**
     * Filled by the injected setter and must be set before putFileMethod runs, because the upload
     * is written through it.
     */
    private UserPictures userPictures;

    @Inject
    public void setUserPictures(UserPictures userPictures) {
        this.userPictures = userPictures;
    }

    @APICall(method = "User.userPictureUpload")
    public void putFileMethod(JSONObject params, Map<String, HashFileItem> files)
            throws WorkspaceServerException, JSONException {

        HashFileItem fileItem = files.get("file");
        if(fileItem == null) {
            String errMsg = String.format("Missing file in UserPictureUpload parameters: user=%s, params=%s", getCurrentUser().getUserName(), params.toString());
            throw new InvalidParametersException(errMsg);
        }

        // The comparison below is strict, so a file of exactly MAX_FILE_SIZE bytes is accepted and
        // one byte more is rejected.
        long fileSize = fileItem.getSize();
        // The limit is echoed back as maxSize so the client can report it.
        if (fileSize > UserPictures.MAX_FILE_SIZE) {
            throw new WorkspaceServerException(ErrorCode.FILE_TOO_BIG, "Picture file is too big", new JSONObject()
                    .put("fileSize", fileSize).put("maxSize", UserPictures.MAX_FILE_SIZE));
        }

        String fileName = fileItem.getName();
        if (fileName.isEmpty()) {
            throw new InvalidParametersException("Empty file name");
        }

        long userId = getCurrentUser().getId();
        InputStream input = null;
        try {
            input = fileItem.getInputStream();
            // Only the extension is stored. For example, "me.photo.png" gives "png", and a name
            // with no dot gives an empty extension.
            userPictures.saveNewPicture(userId, FilenameUtils.getExtension(fileName), fileItem.getSize(), input);
        } catch(IOException ex) {
            throw new WorkspaceServerException(ErrorCode.INTERNAL_ERROR, "Upload error", ex);
        } finally {
            Closeables.closeQuietly(input);
        }
    }
}
