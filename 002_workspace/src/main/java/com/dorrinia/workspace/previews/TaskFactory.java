/*
 * Creates the three preview task kinds and the TaskId keys that PreviewService uses to find
 * running tasks. getTaskId takes null parameters for jobs that do not depend on render settings.
 */
package com.dorrinia.workspace.previews;

import com.dorrinia.workspace.ItemFile;
import com.dorrinia.workspace.previews.tasks.DocumentToPdfTask;
import com.dorrinia.workspace.previews.tasks.NumberOfPagesTask;
import com.dorrinia.workspace.previews.tasks.PdfPageToPngTask;

public interface TaskFactory {
	NumberOfPagesTask getNumberOfPagesTask(TaskId taskId, ItemFile itemFile);
	DocumentToPdfTask getDocumentToPdfTask(TaskId taskId, ItemFile itemFile);
	PdfPageToPngTask getPdfPageToPngTask(TaskId taskId, ItemFile itemFile, int page);
	TaskId getTaskId(long fileId, PreviewParameters params);

}
