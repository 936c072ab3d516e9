/*
 * Wraps a PreviewTask in a FutureTask so that it can be run and cancelled, keeping the task itself
 * only for log messages.
 */
package com.dorrinia.workspace.previews;

import com.dorrinia.workspace.logs.LogService;

import java.util.concurrent.FutureTask;

public class PreviewFutureTask extends FutureTask<Void> {

    private PreviewTask task;

    public PreviewFutureTask(PreviewTask previewTask) {
        super(previewTask);
        this.task = previewTask;
    }

    public void cancel() {
        LogService.previewsDebugLogger().debug("Cancelling previews task: {}", task);
        // Passing true asks for the running thread to be interrupted; the task stops early only if
        // it reacts to that interrupt.
        boolean cancelled = super.cancel(true);
        if (!cancelled) {
            // A refused cancel on a task that has already finished is expected and is not logged
            // as an error.
            if (!this.isDone()) {
                LogService.mainLogger().error("Couldn't cancel previews task: " + task);
            }
        } else {
            LogService.previewsDebugLogger().debug("Previews task canceled: {}", task);
        }
    }
}
