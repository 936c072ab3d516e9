/*
 * Stores users' pictures and serves them in named sizes, making each size on its first request.
 * getUserPicture looks for the sized item; if it is missing, it converts the uploaded original
 * (or, off-cloud, the directory picture) into a PNG, stores it under the sized params and reads it
 * again. saveNewPicture stores a new source picture and clears the user's cached items. The
 * thumbnail methods read the "small" size as bytes or as Base64. All item params come from
 * UserPictureParamsFactory, so cloud and on-premise storage differ only there.
 */
package com.dorrinia.workspace;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;
import com.google.common.io.OutputSupplier;
import com.dorrinia.workspace.filestore.FileStoreItem;
import com.dorrinia.workspace.filestore.FileStoreOperations;
import com.dorrinia.workspace.filestore.FileStoreTmpItem;
import com.dorrinia.workspace.filestore.params.DeleteParams;
import com.dorrinia.workspace.filestore.params.FileItemParams;
import com.dorrinia.workspace.filestore.params.UserPictureParams;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.utils.ContentTypes;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.commons.codec.binary.Base64;
import org.im4java.core.CommandException;
import org.im4java.core.ConvertCmd;
import org.im4java.core.IMOperation;
import org.im4java.core.Operation;

@Singleton
public class UserPictures {

    public static final String USER_PICTURE_CACHE_DIR = "cache";

    public static final long MAX_FILE_SIZE = 10 * 1024 * 1024L; // 10MB

    /**
     * The 150-pixel-wide operation is used for "profile" and for any size name not in the map.
     */
    private static final Operation IMAGE_DEFAULT_OPERATION = getImageOperation(150, false);

    /**
     * Functions.forMap with a default returns IMAGE_DEFAULT_OPERATION for unknown keys instead of
     * throwing. For example, "small" gives a 48x48 square crop and "profilelarge" gives a
     * 300-pixel width.
     */
    private static final Function<String, Operation> IMAGE_OPERATIONS =
            Functions.forMap(
                    new ImmutableMap.Builder<String, Operation>()
                            .put("small", getImageOperation(48, true))
                            .put("large", getImageOperation(96, true))
                            .put("profilelarge", getImageOperation(300, false))
                            .put("profile", IMAGE_DEFAULT_OPERATION)
                            .build(),
                    IMAGE_DEFAULT_OPERATION);

    private final FileStoreOperations fileStore;
    private final UserPictureParamsFactory userPictureParamsFactory;

    @Inject
    public UserPictures(FileStoreOperations fileStore, UserPictureParamsFactory userPictureParamsFactory) {
        this.fileStore = fileStore;
        this.userPictureParamsFactory = userPictureParamsFactory;
    }

    /**
     * Returns an empty string rather than null when the user has no small picture and none could
     * be generated.
     */
    public String getUserThumbnail(long userId) throws WorkspaceServerException {
        byte[] userPicture = getUserThumbnailAsBytes(userId);
        if (userPicture != null) {
            return Base64.encodeBase64String(userPicture);
        }
        return "";
    }

    /**
     * Returns null if the small picture is still missing after getUserPicture's fallback. Read
     * failures become INTERNAL_ERROR, and the item is closed even on failure.
     */
    public byte[] getUserThumbnailAsBytes(long userId) throws WorkspaceServerException {
        FileStoreItem picture = null;
        try {
            picture = getUserPicture(userId, "small");
            if (!picture.exists()) {
                return null;
            }

            return ByteStreams.toByteArray(picture.getContent());
        } catch (IOException ioe) {
            throw new WorkspaceServerException(ErrorCode.INTERNAL_ERROR, "Error reading user photo.", ioe);
        } finally {
            Closeables.closeQuietly(picture);
        }
    }

    /**
     * The returned item may not exist. Conversion errors are only logged, so the caller must check
     * exists().
     */
    public FileStoreItem getUserPicture(long userId, String size) throws WorkspaceServerException, IOException {

        UserPictureParams params = userPictureParamsFactory.create(userId, UserPictureParams.Format.getFormat(size));
        FileStoreItem picture = fileStore.get(params);

        if (!picture.exists()) {
            //fall back to the original picture
            FileStoreItem original = fileStore.get(userPictureParamsFactory.create(userId, UserPictureParams.Format.ORIGINAL));
            // The directory picture is only consulted on-premise, and only when no uploaded
            // original exists.
            if (!original.exists() && !ApplicationServiceProvider.isCloud()) {
                //check if is available in directory picture
                original = fileStore.get(userPictureParamsFactory.create(userId, UserPictureParams.Format.DIRECTORY));
            }

            if (original.exists()) {
                FileStoreTmpItem tmpItem = null;
                try {
                    // The output is written into a temporary item under the sized params, so the
                    // next request finds it directly.
                    tmpItem = fileStore.put(params);
                    // In im4java, true selects GraphicsMagick instead of ImageMagick.
                    ConvertCmd cmd = new ConvertCmd(true);
                    cmd.setInputProvider(ImageUtils.createInputProvider(original.getContent()));
                    cmd.setOutputConsumer(ImageUtils.createOutputConsumer(tmpItem));
                    // Input format comes from the source's content type, and "png:-" sends PNG
                    // output to the output consumer.
                    cmd.run(
                            IMAGE_OPERATIONS.apply(size),
                            ImageUtils.getOperationParameter(ContentTypes.getImageExtensionFromType(original.getContentType())),
                            "png:-"
                    );
                    // Marks the temporary item to be kept when it is closed. If conversion throws
                    // before this line, closing it in finally does not keep it.
                    tmpItem.setSaveOnClose();
                } catch (Exception ex) {
                    LogService.mainLogger().warn(String.format("Failed to generate profile image for user id=%d", userId), ex);
                    if (ex instanceof CommandException) {
                        for (String line : ((CommandException) ex).getErrorText()) {
                            LogService.mainLogger().warn(line);
                        }
                    }
                } finally {
                    Closeables.closeQuietly(tmpItem);
                }
                // Re-fetched so the caller gets the newly stored item rather than the one found
                // missing at the start.
                picture = fileStore.get(params);
            }
        }
        return picture;
    }

    /**
     * A null extension stores the data as the DIRECTORY-format picture. Otherwise the extension
     * picks the params.
     */
    public void saveNewPicture(long userId, String extension, long length, InputStream data) throws IOException {
        if (extension == null) {
            fileStore.put(userPictureParamsFactory.create(userId, UserPictureParams.Format.DIRECTORY).withLength(length), data);
        } else {
            fileStore.put(userPictureParamsFactory.create(userId, extension).withLength(length), data);
        }
        // Deletes the user's USER_PICTURE_CACHED items after storing the new source, so that the
        // sizes are regenerated from it.
        fileStore.deleteAll(new DeleteParams(FileItemParams.ItemType.USER_PICTURE_CACHED, userId));
    }

    private static IMOperation getImageOperation(int size, boolean cropToSquare) {
        IMOperation op = new IMOperation();
        // The "?img?" placeholder is filled from the input provider, and [0] takes only the first
        // frame of multi-frame images.
        op.addImage("?img?[0]");
        if (cropToSquare) {
            op.gravity("North");
            // The "^" flag fills the box so that the shorter side reaches size. The crop with
            // North gravity then keeps the top size x size area.
            op.resize(size, size, "+0+0^"); // resize to be filled
            op.crop(size, size, 0, 0);
        } else {
            // Passing a null height fixes the width and keeps the aspect ratio.
            op.resize(size, null);
        }
        op.addImage();
        return op;
    }
}
