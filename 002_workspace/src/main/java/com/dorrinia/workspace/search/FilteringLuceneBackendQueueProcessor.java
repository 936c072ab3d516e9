/*
 * Wraps Hibernate Search's Lucene backend so that add and update operations whose document carries
 * nothing beyond the class marker and id are dropped before they reach the index. Batches and
 * streamed single operations both go through isFilteredWork. Dropped operations are still reported
 * to the indexing monitor as added documents, so progress counts include them.
 */
package com.dorrinia.workspace.search;

import java.util.LinkedList;
import java.util.List;

import org.apache.lucene.document.Fieldable;
import org.hibernate.search.backend.AddLuceneWork;
import org.hibernate.search.backend.IndexingMonitor;
import org.hibernate.search.backend.LuceneWork;
import org.hibernate.search.backend.UpdateLuceneWork;
import org.hibernate.search.backend.impl.lucene.LuceneBackendQueueProcessor;

public class FilteringLuceneBackendQueueProcessor extends LuceneBackendQueueProcessor
{

    private boolean isFilteredWork(LuceneWork work)
    {
        // Only adds and updates are candidates; any other work passes through. A document with no
        // fields at all also counts as filtered, because the loop finds no other field.
        if (work instanceof AddLuceneWork || work instanceof UpdateLuceneWork)
        {
            for (Fieldable field : work.getDocument().getFields())
            {
                if (!"_hibernate_class".equals(field.name()) && !"id".equals(field.name()))
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void applyWork(List<LuceneWork> workList, IndexingMonitor monitor)
    {
        List<LuceneWork> filteredWorkList = new LinkedList<LuceneWork>();
        for (LuceneWork work : workList)
        {
            if (!isFilteredWork(work))
            {
                filteredWorkList.add(work);
            }

        }
        // Example: 10 incoming works with 3 filtered leaves 7 for the backend and reports 3 to the
        // monitor here.
        int removed = workList.size() - filteredWorkList.size();
        if (null != monitor && removed > 0)
        {
            monitor.documentsAdded(removed);
        }
        // If every work was filtered, the backend is not called at all.
        if (filteredWorkList.size() > 0)
        {
            super.applyWork(filteredWorkList, monitor);
        }
    }

    @Override
    public void applyStreamWork(LuceneWork singleOperation, IndexingMonitor monitor)
    {
        if (isFilteredWork(singleOperation))
        {
            if (null != monitor)
            {
                monitor.documentsAdded(1);
            }
        } else
        {
            super.applyStreamWork(singleOperation, monitor);
        }
    }
}
