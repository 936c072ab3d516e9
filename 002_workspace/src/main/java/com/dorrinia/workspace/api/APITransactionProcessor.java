/*
 * Runs API work in a Hibernate transaction whose session has the visibleItems and
 * notDeletedObjects filters switched on, handing back whatever subclasses stored in result.
 */
package com.dorrinia.workspace.api;

import com.dorrinia.workspace.utils.TransactionProcessor;

import org.hibernate.Session;
import org.hibernate.Transaction;

public class APITransactionProcessor extends TransactionProcessor
{
    /**
     * Slot that subclass callbacks fill; getResult returns it as is.
     */
    protected Object result;

    @Override
    protected Transaction startTransaction(Session session)
    {
        Transaction t = super.startTransaction(session);
        // restrict queries to visible, not deleted items
        session.enableFilter("visibleItems");
        session.enableFilter("notDeletedObjects");
        return t;
    }
    
    
    @Override
    public Object getResult()
    {
        return result;
    }
}
