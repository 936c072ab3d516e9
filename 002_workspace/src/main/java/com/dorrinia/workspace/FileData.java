/*
 * Represents stored file content, identified by its size and hash so that identical uploads share
 * one record. getByHash looks up the pair in the current Hibernate session and creates and saves a
 * record when none exists. It reports through FileDataEntry whether an existing record was reused.
 */
package com.dorrinia.workspace;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.hibernate.exception.ConstraintViolationException;

public class FileData {
    private long id;
    private String hash; 
    private long size;

    public String getHash() {
        return hash;
    }
    public void setHash(String hash) {
        this.hash = hash;
    }
    public long getId() {
        return id;
    }
    public void setId(long id) {
        this.id = id;
    }
    public long getSize() {
        return size;
    }
    public void setSize(long size) {
        this.size = size;
    }

    public static class FileDataEntry {
        public FileData fileData;
        public boolean isDuplicate;
    }

    public static FileDataEntry getByHash(long size, String hash) {
        FileDataEntry rv = new FileDataEntry();
		Session session = ApplicationServiceProvider.getDatabase().getSession();        
        Criteria criteria = session.createCriteria(FileData.class);
        criteria.add(Restrictions.eq("size", size)).add(Restrictions.eq("hash", hash));
        // uniqueResult expects at most one row for each size and hash pair.
        rv.fileData = (FileData)criteria.uniqueResult();
        rv.isDuplicate = rv.fileData != null;
        if (rv.fileData == null) {
            rv.fileData = new FileData();
            rv.fileData.setSize(size);
            rv.fileData.setHash(hash);
            // On a constraint violation the current transaction is rolled back, so any earlier
            // work the caller did in it is lost. The lookup is then repeated in a fresh session,
            // and its new transaction is left open.
            try {
                session.save(rv.fileData);
            } catch (ConstraintViolationException ex) {
                // the same record was inserted concurrently; reload it in a fresh session
                session.getTransaction().rollback();
                session = ApplicationServiceProvider.getDatabase().getFreshSession();
                session.beginTransaction();
                
                criteria = session.createCriteria(FileData.class);
                criteria.add(Restrictions.eq("size", size)).add(Restrictions.eq("hash", hash));
                rv.fileData = (FileData)criteria.uniqueResult();
            }
        }
        return rv;
    }    
}
