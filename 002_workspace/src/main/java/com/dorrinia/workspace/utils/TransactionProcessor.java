/*
 * Template for running one database transaction through overridable hooks. start() calls
 * preprocess, begins a transaction on a fresh session, runs process, commits, then calls
 * postprocess and sessionRelease. Any exception from begin, process or commit is caught: the
 * active transaction is rolled back, onError is called and start returns false, skipping
 * postprocess and sessionRelease.
 */
package com.dorrinia.workspace.utils;

import com.dorrinia.workspace.ApplicationServiceProvider;
import com.dorrinia.workspace.Database;
import com.dorrinia.workspace.logs.LogService;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Use this class to process database transaction with exact sequence:
 * 
 * (preprocess)
 * 1. beginTransaction
 * (process)
 * 2. commit
 * (postprocess)
 * 3. sessionRelease
 * 
 */
public class TransactionProcessor {

    protected Database database = ApplicationServiceProvider.getDatabase();

    protected Session getSession() {
        return database.getSession();
    }

    protected Transaction startTransaction(Session session) {
        return session.beginTransaction();
    }

    /**
     * Proceed the transaction.
     * 
     * @return Returns false if transaction fails.
     */
    public boolean start() {
        Session session = database.getFreshSession();
        Transaction transaction;

        // preprocess runs before the try, so an exception it throws leaves start without a
        // rollback or a call to onError.
        preprocess();

        try {
            transaction = startTransaction(session);
            process(session); // code of the transaction
            doCommit();
        } catch (Exception ex) {
            // fetch session again
            session = database.getSession();
            // Only an active transaction is rolled back; a failed rollback is logged and does not
            // stop onError from running.
            transaction = session.getTransaction();
            if (transaction != null && transaction.isActive()) {
                try {
                    transaction.rollback();
                } catch (HibernateException e) {
                    LogService.mainLogger().error("Rollback failed.", e);
                }
            }

            onError(ex);

            return false;
        }

        postprocess();
        sessionRelease(session);
        
        return true;
    }

    /**
     * Process the transaction code.
     * @param session
     */
    protected void process(Session session) throws Exception {
    }

    protected void preprocess() {
    }

    protected void postprocess() {
    }

    /**
     * The commit goes to the transaction of whatever getSession returns, not the session passed to
     * process, so it reaches the transaction begun in start only when both are the same session.
     */
    protected void doCommit() {
        Session session = database.getSession();
        Transaction transaction = session.getTransaction();

        if (transaction != null && transaction.isActive()) {
            transaction.commit();
        }
    }

    protected void onError(Exception ex) {
        LogService.mainLogger().error("Error while completing transaction.", ex);
    }

    protected void sessionRelease(Session session) {
    }

    public Object getResult() {
        return null;
    }
}
