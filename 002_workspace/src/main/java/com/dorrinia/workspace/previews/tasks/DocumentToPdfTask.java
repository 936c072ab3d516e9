/*
 * Runs one preview job that makes sure a PDF preview exists in the file store for the item's file
 * data. It calls the injected generator only when no stored preview is found, and it always
 * deregisters itself from the preview service afterwards.
 */
package com.dorrinia.workspace.previews.tasks;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.dorrinia.workspace.ItemFile;
import com.dorrinia.workspace.filestore.FileStoreItem;
import com.dorrinia.workspace.filestore.params.DocumentPreviewParams;
import com.dorrinia.workspace.previews.PreviewGeneratorOO;
import com.dorrinia.workspace.previews.PreviewTask;
import com.dorrinia.workspace.previews.TaskId;

/**
 * Task for generating PDF preview of document.
 */
public class DocumentToPdfTask extends PreviewTask {

    private final PreviewGeneratorOO pdfGenerator;

    @Inject
    public DocumentToPdfTask(@Assisted TaskId taskId, @Assisted ItemFile itemFile, PreviewGeneratorOO pdfGenerator) {
        super(taskId, itemFile);
        this.pdfGenerator = pdfGenerator;
    }


    @Override
    public void processTask() throws Exception {
        try {
            // The lookup is keyed only by the file data id, so an existing preview for that data
            // skips generation entirely.
            FileStoreItem dstFile = this.fileStore.get(new DocumentPreviewParams(itemFile.getFileDataId()));
            if (!dstFile.exists()) {
                pdfGenerator.generatePreview(itemFile);
            }
        } finally {
            // This sits in finally, so the task is removed even when the lookup or the generator
            // throws.
            this.previewService.removeTask(this);
        }
    }
}
