package com.dorrinia.workspace.purge;

import com.dorrinia.workspace.ItemFile;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.utils.TransactionUnit;

import java.text.SimpleDateFormat;
import java.util.List;

import org.hibernate.Session;
import org.slf4j.Logger;

/**
 * Transaction unit to delete the old file versions.
 * The files have to be visible.
 *
 */
class VersionPurgeUnit extends TransactionUnit {

    private List<OldVersion> files;

    /**
     * Create the unit to delete the files
     * @param files list of files to be deleted.
     */
    VersionPurgeUnit(List<OldVersion> files) {
        this.files = files;
    }

    @Override
    protected void process(Session session) throws Exception {
        Logger logger = LogService.mainLogger();
        // A new formatter per unit, because SimpleDateFormat must not be shared between threads.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MMM/yyyy HH:mm:ss");

        for (OldVersion file : files) {
            // Rows that no longer exist, for example deleted by a parallel operation, are skipped
            // instead of failing the batch.
            ItemFile itemFile = (ItemFile)session.get(ItemFile.class, file.getId());
            if (itemFile == null) {
                continue;
            }
            session.delete(itemFile);

            // The created time may be null; the log then shows unknown.
            String createdTimeStr = "unknown";
            if (file.getCreatedTime() != null) {
                createdTimeStr = dateFormatter.format(file.getCreatedTime());
            }
            logger.info(String.format("Permanently deleted file version id=%d, item_id=%d, createdTime=%s, name=%s",
                    file.getId(),
                    file.getItemId(),
                    createdTimeStr,
                    file.getName()
            ));
        }
    }
}
