package com.dorrinia.workspace.utils;

import com.dorrinia.workspace.logs.LogService;

import javax.transaction.Synchronization;

import org.hibernate.Transaction;

/**
 * Processing tasks after successful transaction completion.
 * It is executed after the commit, so you can rely on
 * up-to-date values in data store.
 */

public class AfterCompletionSync extends TransactionProcessor implements Synchronization {

    public void beforeCompletion() {
    }

    /**
     * Only a committed transaction triggers the work; rollback or unknown status leaves it
     * unstarted, so start() always sees data that has been stored.
     */
    public void afterCompletion(int status) {

        if (status == javax.transaction.Status.STATUS_COMMITTED) {
            start();
        }
    }

    public void registerOnCurrentTransaction() {

        // Registers on the transaction bound to the current session; it must be called while that
        // transaction is still open.
        registerOn( getSession().getTransaction() );
    }

    /**
     * This implementation just registers the synchronization on the given transaction without any
     * checking based on specific transaction strategy
     * @param t the transaction to register on
     */
    public void registerOn(Transaction t) {
        t.registerSynchronization(this);
    }

    @Override
    protected void onError(Exception ex) {
        // Errors from work run after commit are logged here and cannot undo or affect the
        // committed transaction.
        LogService.mainLogger().error("Error while completing Synchronization after transaction.", ex);
    }
}
