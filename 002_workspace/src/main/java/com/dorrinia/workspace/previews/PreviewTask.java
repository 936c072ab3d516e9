/*
 * Base class for the preview jobs, built as a tenant-aware callable. It runs the subclass's
 * processTask, logs the start, success or failure at debug level, and rethrows failures to whoever
 * waits on it. The item's name and a simple JSON form are captured at construction for use in
 * toString.
 */
package com.dorrinia.workspace.previews;

import com.dorrinia.workspace.ItemFile;
import com.dorrinia.workspace.filestore.FileStoreOperations;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.multitenancy.TenantCallable;

import javax.inject.Inject;

import org.json.JSONObject;

public abstract class PreviewTask extends TenantCallable<Void> {
	protected final TaskId taskId;
	protected final ItemFile itemFile;
	protected final String name;
	protected final JSONObject itemJson;

	//injected by DI.
	protected PreviewService previewService;
	protected FileStoreOperations fileStore;

	public PreviewTask(TaskId taskId, ItemFile itemFile) {
		this.taskId = taskId;
		this.itemFile = itemFile;
		this.name = itemFile.getName();
		this.itemJson = itemFile.getItem().toSimpleJSON();
	}

	@Inject
	public void setPreviewsGeneratorService(PreviewService previewService) {
		this.previewService = previewService;
	}

	@Inject
	public void setFileStore(FileStoreOperations fileStore) {
		this.fileStore = fileStore;
	}

	public TaskId getTaskId() {
		return taskId;
	}

	@Override
	public Void tenantAwareCall() throws Exception {
		try {
			LogService.previewsDebugLogger().debug("Preview task {} is being executed.", this);
			processTask();
			LogService.previewsDebugLogger().debug("Preview task {} succeeded.", this);
		} catch (Exception ex) {
			// The exception is rethrown after logging so that a wrapping future reports the
			// failure.
			LogService.previewsDebugLogger().debug("Preview task {} failed: {}", this, ex);
			throw ex;
		}

		return null;
	}

	protected abstract void processTask() throws Exception;

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{" + name + " (ItemFile ID=" + itemFile.getId() + "), itemJson=" + itemJson + '}';
	}
}
