/*
 * Renders a page range of an item's PDF into one PNG using the convert command through im4java.
 * The result is stored under a file-store key made from the data id, first and last page, width,
 * height and DPI. processTask renders only when nothing is stored under that key yet. Failures are
 * logged to both the warning and main loggers, including the command's error text for a
 * CommandException, and then rethrown. The source file is closed and the task removed in finally.
 */
package com.dorrinia.workspace.previews.tasks;

import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;
import com.google.common.io.OutputSupplier;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.dorrinia.workspace.ImageUtils;
import com.dorrinia.workspace.ItemFile;
import com.dorrinia.workspace.filestore.FileStoreItem;
import com.dorrinia.workspace.filestore.FileStoreTmpItem;
import com.dorrinia.workspace.filestore.params.FileParams;
import com.dorrinia.workspace.filestore.params.PdfFilePreviewParams;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.previews.PreviewParameters;
import com.dorrinia.workspace.previews.PreviewTask;
import com.dorrinia.workspace.previews.TaskId;

import java.io.IOException;
import java.io.InputStream;

import org.im4java.core.CommandException;
import org.im4java.core.ConvertCmd;
import org.im4java.core.IMOperation;
import org.im4java.process.OutputConsumer;

/**
 * Task for generating PNG preview of selected page from PDF file.
 */
public class PdfPageToPngTask extends PreviewTask {

    /**
     * This is used only in the failure log message; the rendered range comes from the task id's
     * parameters.
     */
    private final int page;

    @Inject
    public PdfPageToPngTask(@Assisted TaskId taskId, @Assisted ItemFile itemFile, @Assisted int page) {
        super(taskId, itemFile);
        this.page = page;
    }

    @Override
    public void processTask() throws Exception {
        FileParams fileParams = new FileParams(itemFile.getFileDataId());
        FileStoreItem sourceFile = null;
        try {
            PreviewParameters params = taskId.getParams();
            // This is the same key that renderPreviews writes to, so an earlier successful render
            // makes this task a no-op.
            FileStoreItem requestedPage = fileStore.getInfo(getFileItemParams(params));

            if (!requestedPage.exists()) {
                sourceFile = previewService.getPdfFile(itemFile, fileParams);

                renderPreviews(params, sourceFile);
            }
        } catch (Exception ex) {
            String logMessage = String.format("Failed to generate pdf preview of item id=%d, page=%d, name=%s, file=%s",
                    itemFile.getItem().getId(), page, itemFile.getItem().getName(), fileStore.getPath(fileParams));
            LogService.warningLogger().warn(logMessage);
            LogService.mainLogger().warn(logMessage, ex);
            if (ex instanceof CommandException) {
                CommandException cex = (CommandException) ex;
                for (String line : cex.getErrorText()) {
                    LogService.mainLogger().warn(line);
                }
            }

            throw ex;
        } finally {
            Closeables.closeQuietly(sourceFile);
            this.previewService.removeTask(this);
        }
    }

    /**
     * The density is set before the input image so it governs how the PDF is read. The input "-"
     * with a page selector reads the PDF from stdin, so pages 3 to 5 become "-[3-5]". The +adjoin
     * flag and the "png:-" output write PNG data to stdout.
     */
    private void renderPreviews(PreviewParameters params, FileStoreItem sourceFile) throws Exception {
        IMOperation op = new IMOperation();
        op.density(params.getDpi());
        op.antialias();
        op.p_adjoin();
        op.addImage("-[" + params.getFirstPage() + "-" + params.getLastPage() + "]");
        // If either width or height is 0, no resize is applied and the output keeps the size
        // produced by the DPI.
        if ((params.getWidth() != 0) && (params.getHeight() != 0)) {
            op.resize(params.getWidth(), params.getHeight());
        }
        op.addImage("png:-");

        // In im4java the true flag selects GraphicsMagick instead of ImageMagick.
        ConvertCmd cmd = new ConvertCmd(true);
        cmd.setInputProvider(ImageUtils.createInputProvider(sourceFile.getContent()));

        FileStoreTmpItem tmpItem = fileStore.put(getFileItemParams(params));
        try {
            cmd.setOutputConsumer(new OutputConsumer() {

                @Override
                public void consumeOutput(final InputStream pInputStream) throws IOException {
                    // Stdout of the command is streamed straight into the temporary store item.
                    ByteStreams.copy(pInputStream, tmpItem);
                }
            });
            cmd.run(op);
            // The save flag is set only after run returns, so a failed conversion closes the
            // temporary item without it.
            tmpItem.setSaveOnClose();
        } finally {
            Closeables.closeQuietly(tmpItem);
        }
    }

    /**
     * The key includes every rendering parameter, so a different size or DPI for the same pages is
     * stored and checked separately.
     */
    private PdfFilePreviewParams getFileItemParams(PreviewParameters params) {
        return new PdfFilePreviewParams(itemFile.getFileDataId(), params.getFirstPage(), params.getLastPage(),
                params.getWidth(), params.getHeight(), params.getDpi());
    }

}
