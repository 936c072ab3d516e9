/*
 * Runs transactions like its parent and unbinds the database session after each successful run.
 */
package com.dorrinia.workspace.utils;

import org.hibernate.Session;

public class TransactionUnit extends TransactionProcessor {

    @Override
    protected void sessionRelease(Session session) {
        database.unbindSession();
    }

}
