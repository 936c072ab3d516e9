/*
 * Runs the identify command through im4java on images streamed from the file store, to read their
 * EXIF orientation and their displayed size. It also builds im4java operations that resize an
 * image, turn it upright and strip its profiles. Both identify paths follow the same steps.
 * createInputProvider pipes the file content to the command's standard input.
 * getOperationParameter names that input as an "extension:-" type hint or a bare "-". The printed
 * text is then collected and parsed. The prebuilt orientOp and sizeOp are static and shared, while
 * each call creates its own command and output consumer, and failures are logged with the
 * command's error text rather than thrown.
 */
package com.dorrinia.workspace;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.ByteStreams;
import com.google.common.io.InputSupplier;
import com.google.common.io.OutputSupplier;
import com.dorrinia.workspace.filestore.FileStoreItem;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.utils.ImageSize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.io.FilenameUtils;
import org.im4java.core.CommandException;
import org.im4java.core.IMOperation;
import org.im4java.core.IdentifyCmd;
import org.im4java.process.ArrayListOutputConsumer;
import org.im4java.process.InputProvider;
import org.im4java.process.OutputConsumer;

public class ImageUtils
{
    /**
     * For these extensions the type prefix is left off, and the command reads standard input as a
     * plain "-".
     */
    private static final Set<String> GM_HINT_EXCLUDED_EXTENSIONS = ImmutableSet.of("ai", "eps");
    /**
     * Built once in the static block and reused by every call; each run binds the image
     * placeholder to its own input parameter.
     */
    private static final IMOperation orientOp;
    private static final IMOperation sizeOp;

    static
    {
        orientOp = new IMOperation();
        // Prints only the orientation tag value, for example "6".
        orientOp.format("%[EXIF:Orientation]");
        orientOp.addImage();

        sizeOp = new IMOperation();
        sizeOp.format("%w %h %[EXIF:Orientation]");
        // The "[0]" suffix limits identify to the first frame or page, so a multi-page file still
        // prints one line of "width height orientation".
        sizeOp.addImage(new String[] { "?img?[0]" });
    }

    /**
     * Returns the integer printed for the orientation tag. It falls back to 1, meaning no
     * transform, when the output is empty, is not a number, or the command fails.
     */
    public static int getExifOrientation(String sourceExtension, FileStoreItem imageFile)
    {
        int result = 1;
        IdentifyCmd identifyCmd = new IdentifyCmd(true);
        ArrayListOutputConsumer output = new ArrayListOutputConsumer();
        identifyCmd.setOutputConsumer(output);
        identifyCmd.setInputProvider(createInputProvider(imageFile.getContent()));
        try {
            identifyCmd.run(orientOp, new Object[] { getOperationParameter(sourceExtension) });
            List<String> cmdOutput = output.getOutput();
            try {
                if (!cmdOutput.isEmpty()) {
                    // An image without the tag prints an empty or non-numeric value, which the
                    // catch below leaves as 1.
                    result = Integer.parseInt(cmdOutput.get(0));
                }
            } catch (NumberFormatException nex) {}
        } catch (Exception ex) {
            LogService.mainLogger().warn(String.format("Failed to extract EXIF orientation tag from image file %s",
                                                       imageFile.getPath()), ex);
            // The command's own error lines are logged one by one, because the exception message
            // alone may not show why identify failed.
            if (ex instanceof CommandException) {
                for (String line : ((CommandException) ex).getErrorText()) {
                    LogService.mainLogger().warn(line);
                }
            }
        }
        return result;
    }

    /**
     * Builds the chain input, orientation transform, resize, profile strip, output; the caller
     * fills the two image placeholders when running it. Width and height are used only when both
     * are non-null; otherwise the image is only turned upright and stripped. The transform comes
     * before resize, so the box is applied to the upright image.
     */
    public static IMOperation getResizeOperation(Integer width, Integer height, int exifOrientation)
    {
        IMOperation resizeOp = new IMOperation();
        if (width != null && height != null) {
            // A size given before the input image acts as a decoding hint, so large inputs can be
            // read at reduced size.
            resizeOp.size(width, height);
        }
        resizeOp.addImage();
        IMOperation orientationTransform = getOrientationTransform(exifOrientation);
        resizeOp.addOperation(orientationTransform);
        if (width != null && height != null) {
            resizeOp.resize(width, height);
        }
        IMOperation removeExifInfo = removeAllExifInformation();
        // Stripping all profiles also removes the orientation tag, so viewers do not rotate the
        // already-corrected pixels a second time.
        resizeOp.addOperation(removeExifInfo);
        resizeOp.addImage();
        return resizeOp;
    }

    /**
     * For example "jpg" gives "jpg:-", while "eps" gives "-".
     */
    public static String getOperationParameter(String extension)
    {
        if (GM_HINT_EXCLUDED_EXTENSIONS.contains(extension)) {
            return "-";
        }
        else {
            return extension + ":-";
        }
    }

    private static IMOperation removeAllExifInformation()
    {
        IMOperation op = new IMOperation();
        op.p_profile("*");
        return op;
    }

    /**
     * Maps an EXIF orientation to the operation that turns the stored pixels upright. A value of
     * 1, or any value outside 2 to 8, gives an empty operation that changes nothing.
     */
    private static IMOperation getOrientationTransform(int exifOrientation)
    {
        IMOperation op = new IMOperation();
        switch(exifOrientation) {
            case 1:
            default:
                break;
            case 2:   // mirror horizontally
                op.flop();
                break;
            case 3: // rotate 180 deg
                op.rotate(180.);
                break;
            case 4: // mirror vertically
                op.flip();
                break;
            case 5: // rotate right and mirror
                op.rotate(90.).flop();
                break;
            case 6: // rotate 90 deg
                op.rotate(90.);
                break;
            case 7: // rotate left and mirror
                op.rotate(270.).flop();
                break;
            case 8: // rotate 270 deg
                op.rotate(270.);
                break;
        }
        return op;
    }

    /**
     * Returns the displayed size, swapping width and height when orientation 5 to 8 shows the
     * image is stored a quarter turn off. For example, output "4000 3000 6" gives width 3000 and
     * height 4000. An empty item gives 0×0 without running the command, and any failure is logged
     * and returns null.
     */
    public static ImageSize getImageSize(FileStoreItem imageFile, String fileName)
    {
        if (imageFile.isEmpty()) {
            return new ImageSize(0, 0);
        }
        ImageSize rv;
        try {
            IdentifyCmd cmd = new IdentifyCmd(true);
            ArrayListOutputConsumer output = new ArrayListOutputConsumer();
            cmd.setOutputConsumer(output);
            cmd.setInputProvider(createInputProvider(imageFile.getContent()));
            cmd.run(sizeOp, new Object[] { getOperationParameter(FilenameUtils.getExtension(fileName)) });

            List<String> cmdOutput = output.getOutput();
            // Empty output or a missing token throws here and is caught below, so the method
            // returns null.
            StringTokenizer t = new StringTokenizer(cmdOutput.get(0));
            int width = Integer.parseInt(t.nextToken());
            int height = Integer.parseInt(t.nextToken());

            boolean isRotated = false;
            if (t.hasMoreTokens()) {
                int exifOrientation = 1;
                try {
                    // A non-numeric orientation leaves 1, so the size is not swapped.
                    exifOrientation = Integer.parseInt(t.nextToken());
                } catch (NumberFormatException ex) {}

                if (exifOrientation >= 5 && exifOrientation <= 8) {
                    isRotated = true;
                }
            }
            rv = new ImageSize();
            rv.width = isRotated ? height : width;
            rv.height = isRotated ? width : height;
        } catch (Exception ex) {
            LogService.mainLogger().error(
                    String.format("Failed to extract size of image file %s (%s)", imageFile.getPath(), fileName), ex);
            if (ex instanceof CommandException) {
                for (String line : ((CommandException) ex).getErrorText()) {
                    LogService.mainLogger().error(line);
                }
            }
            rv = null;
        }
        return rv;
    }

    /**
     * Copies the supplier's whole content into the command's standard input. Guava's
     * ByteStreams.copy opens the stream from the supplier and closes it afterwards.
     */
    public static InputProvider createInputProvider(final InputSupplier<? extends InputStream> imageFile)
    {
        Preconditions.checkNotNull(imageFile, "Image file supplier can't be null.");
        return new InputProvider()
        {
            @Override
            public void provideInput(OutputStream out) throws IOException
            {
                ByteStreams.copy(imageFile, out);
            }
        };
    }

    /**
     * Copies the command's output into a stream opened from the supplier, which ByteStreams.copy
     * closes once the copy finishes.
     */
    public static OutputConsumer createOutputConsumer(final OutputSupplier<OutputStream> output)
    {
        Preconditions.checkNotNull(output, "Output supplier can't be null.");
        return new OutputConsumer()
        {
            @Override
            public void consumeOutput(InputStream in) throws IOException
            {
                ByteStreams.copy(in, output);
            }
        };
    }
}
