/*
 * Counts the pages of an item's PDF and stores the count on its ItemFile row. processTask runs
 * three steps in order: it fetches the PDF through the preview service, counts its pages with
 * PDFBox, and writes the count in a separate database transaction. A counting failure is rethrown
 * to the caller. A database failure is rolled back and logged instead. In every case the fetched
 * file is closed and the task is removed from the preview service.
 */
package com.dorrinia.workspace.previews.tasks;

import com.google.common.io.Closeables;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.dorrinia.workspace.Database;
import com.dorrinia.workspace.ItemFile;
import com.dorrinia.workspace.filestore.FileStoreItem;
import com.dorrinia.workspace.filestore.params.FileParams;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.previews.PreviewTask;
import com.dorrinia.workspace.previews.TaskId;

import java.io.InputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Task for counting number of pages in pdf and saving result in appropriate {@link ItemFile} entity.
 */
public class NumberOfPagesTask extends PreviewTask {

    private final Database database;

    @Inject
    public NumberOfPagesTask(@Assisted TaskId taskId, @Assisted ItemFile itemFile, Database database) {
        super(taskId, itemFile);
        this.database = database;
    }

    @Override
    protected void processTask() throws Exception {
        // This starts as null so the finally block can close it quietly even when getPdfFile
        // throws before assigning it.
        FileStoreItem sourcePdf = null;
        try {
            FileParams fileParams = new FileParams(itemFile.getFileDataId());
            sourcePdf = previewService.getPdfFile(itemFile, fileParams);
            int numberOfPages = countPages(sourcePdf, fileParams);
            updateItem(numberOfPages, fileParams);
        } finally {
            Closeables.closeQuietly(sourcePdf);
            this.previewService.removeTask(this);
        }
    }

    /**
     * Loads the whole PDF from the store's input stream and returns its page count. A load failure
     * is logged at debug level and rethrown. The stream and document are always closed. A failure
     * to close the document is only logged with the store path, so it never replaces the returned
     * count or the original exception.
     */
    private int countPages(FileStoreItem sourcePdf, FileParams fileParams) throws Exception {
        InputStream sourcePdfStream = null;
        PDDocument document = null;
        try {
            sourcePdfStream = sourcePdf.getContent().getInput();
            document = PDDocument.load(sourcePdfStream);
            return document.getNumberOfPages();
        } catch (Exception ex) {
            LogService.previewsDebugLogger().debug("Error counting pages of {}", sourcePdf, ex);
            throw ex;
        } finally {
            Closeables.closeQuietly(sourcePdfStream);
            if (document != null) {
                try {
                    document.close();
                } catch (Exception e) {
                    LogService.mainLogger().error(String.format("Cannot close PDDocument (%s).", fileStore.getPath(fileParams)), e);
                }

            }
        }
    }

    /**
     * Re-reads the ItemFile by id in a fresh session under a pessimistic write lock, so the update
     * works on the current row and not the task's copy. Concurrent lockers of that row wait until
     * commit. A missing row throws inside the try, so it is rolled back and logged like any other
     * failure.
     */
    private void updateItem(int numberOfPages, FileParams fileParams) {
        Session session = database.getFreshSession();
        Transaction tx = session.beginTransaction();
        try {
            long id = itemFile.getId();
            ItemFile fileToUpdate = (ItemFile) session.get(ItemFile.class, id, database.PESIMISTIC_WRITE);
            if (fileToUpdate == null) {
                throw new RuntimeException(String.format("ItemFile with id=%s doesn't exist.", id));
            }
            // The entity is managed by the session, so this change is written when the transaction
            // commits.
            fileToUpdate.setPageCount(numberOfPages);

            tx.commit();
        } catch (Exception ex) {
            tx.rollback();
            LogService.mainLogger().error(String.format("Error during page counting asynchronously for file of item "
                    + "id=%d, name=%s, file=%s", itemFile.getItem().getId(), itemFile.getItem().getName(), fileStore
                    .getPath(fileParams)), ex);
        }
    }
}
