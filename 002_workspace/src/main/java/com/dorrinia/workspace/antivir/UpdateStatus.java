/*
 * Stages of an antivirus database update, set by UpdateProgressMonitor's message parsing.
 */
package com.dorrinia.workspace.antivir;

public enum UpdateStatus {
	UpdateStarted, UpdateFinished, UpdateError, UpdateDownloadIni, UpdateDownloadData, UpdateUpToDate;
}
