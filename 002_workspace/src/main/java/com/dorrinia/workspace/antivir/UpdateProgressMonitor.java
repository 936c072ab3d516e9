package com.dorrinia.workspace.antivir;

import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.antivir.avmodule.K_AVMODULE_LOG_CALLBACK;
import com.dorrinia.workspace.logs.LogService;

import javax.inject.Inject;

/**
 * Tracks antivirus update state from the module's update log lines, which arrive as one-letter
 * codes followed by an optional argument.
 */
public class UpdateProgressMonitor implements K_AVMODULE_LOG_CALLBACK {
	
	private int progress = 0;
	/**
	 * -1 means no database time has been reported yet.
	 */
	private long dbTime = -1;
	
	/**
	 * Starts as finished, so a monitor that has seen no "S" line does not report an update in
	 * progress.
	 */
	UpdateStatus updateStatus = UpdateStatus.UpdateFinished;
	String message;
	Configuration configuration;

	@Inject
	public UpdateProgressMonitor(Configuration configuration) {
		this.configuration = configuration;
    }
	
	@Override
	public void invoke(int logType, String msg) {
		
		/**
		 * log type description
		 *
		 * K_LOG_UPDATE 0x0010 	update log 
		 * S           - update started 
		 * F           - update failed 
		 * E           - update succeeded
		 * D <number>  - database download 
		 * - number from 0 to 100 progress
		 * U <number>  - misc file updates 
		 * - number from 0 to 100 progress 
		 * T <longint> - new database time 
		 * M <message> - updating progress
		 * 
		 */
		if (logType != TYPE_PROGRESS) {
			return;
		}
		if (msg == null) {
			return;
		}
		
		// Only update-type lines that are not null get this far.
		parseMessage(msg);

	}

	/**
	 * Only the first character is matched. Lines with an unknown letter are ignored and change no
	 * state.
	 */
	private void parseMessage(String msg) {
		if (msg.startsWith("S")) { 					// S - update started 
			progress = 0;
			updateStatus = UpdateStatus.UpdateStarted;
			// Clears the progress text left over from an earlier run, so a later "F" line does not
			// log a stale message.
			message = null;
		} else if(msg.startsWith("D")) { 			// D <number>  - database download 
			// Takes the second whitespace-separated token, e.g. "D 42" sets progress to 42. A line
			// without a numeric argument throws out of invoke.
			progress = Integer.parseInt(msg.split("\\s+")[1]);
			updateStatus = UpdateStatus.UpdateDownloadData;
		} else if(msg.startsWith("U")) {				// U <number>  - misc file updates
			updateStatus = UpdateStatus.UpdateDownloadIni;
			progress = Integer.parseInt(msg.split("\\s+")[1]);
		} else if(msg.startsWith("T")) {				// T <longint> - new database time 
			// Besides being kept here, the time is saved to the configuration, so it survives a
			// restart.
			dbTime = Long.parseLong(msg.split("\\s+")[1]);
			
			// save dbtime into configuration
			configuration.setProperty("Antivir", "DatabaseAge", Long.toString(dbTime));
			
		} else if(msg.startsWith("E")) {				// E           - update succeeded
			updateStatus = UpdateStatus.UpdateFinished;
		} else if(msg.startsWith("F")) {				// F           - update failed 
			updateStatus = UpdateStatus.UpdateError;
			// Logs the last "M" text seen during this update, which may be null.
			LogService.securityLogger().warn("Antivirus update failed: {}", message);
		} else if(msg.startsWith("M")) {				// M <message> - updating progress
			try {
				// Skips the letter and one separator, e.g. "M Connecting" gives "Connecting". A
				// bare "M" has no index 2 and ends up as null.
				message = msg.substring(2);
			} catch (IndexOutOfBoundsException e) {
				message = null;
			}
		}
	}

	public long getDbTime() {
		return dbTime;
	}

	public int getProgress() {
		return progress;
	}

	public UpdateStatus getUpdateStatus() {
		return updateStatus;
	}

	public String getMessage() {
		return message;
	}
	
	
	
}
