/*
 * Checks that a reindexing run whose completion is signalled before every counted entity has been
 * built is not reported as finished.
 */
package com.dorrinia.workspace.search;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ReindexingProgressMonitorTest {

    @Test
    public void runEndingBeforeEveryEntityIsBuiltIsNotFinished() {
        ReindexingProgressMonitor monitor = new ReindexingProgressMonitor();
        monitor.addToTotalCount(3);
        monitor.documentsBuilt(2);
        monitor.documentsAdded(2);

        // Three entities are counted but only two are built and added, so completion arrives with
        // one missing.
        monitor.indexingCompleted();

        assertFalse(monitor.isFinished());
    }
}
