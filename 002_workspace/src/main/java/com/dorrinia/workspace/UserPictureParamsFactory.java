/*
 * Builds the file-store parameters for a user's picture, picking the cloud or on-premise parameter
 * type from ApplicationServiceProvider.isCloud().
 */
package com.dorrinia.workspace;

import com.dorrinia.workspace.filestore.params.CloudUserPictureParams;
import com.dorrinia.workspace.filestore.params.OnPremiseUserPictureParams;
import com.dorrinia.workspace.filestore.params.UserPictureParams;

import javax.inject.Singleton;

@Singleton
public class UserPictureParamsFactory {

    
    
    /**
     * Identifies the picture by file extension, as saveNewPicture does for uploaded pictures.
     */
    public UserPictureParams create(long userId, String extension) {
        if (ApplicationServiceProvider.isCloud()) { 
            return new CloudUserPictureParams(userId, extension);
        }
        return new OnPremiseUserPictureParams(userId, extension);
    }
    
    /**
     * Identifies the picture by format, such as ORIGINAL, DIRECTORY or a sized variant.
     */
    public UserPictureParams create(long userId, UserPictureParams.Format format) {
        if (ApplicationServiceProvider.isCloud()) { 
            return new CloudUserPictureParams(userId, format);
        }
        return new OnPremiseUserPictureParams(userId, format);        
    }
}
