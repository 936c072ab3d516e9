/*
 * Decides for each entity event whether Hibernate Search indexes an Item. Hidden items, items
 * flagged not to index and items whose type is not indexed are kept out, deletes always use the
 * default handling, and collection changes are handled like updates.
 */
package com.dorrinia.workspace.search;

import com.dorrinia.workspace.Item;

import org.hibernate.search.indexes.interceptor.EntityIndexingInterceptor;
import org.hibernate.search.indexes.interceptor.IndexingOverride;

/**
 * Decides how changes of items are reflected in the search index
 * @see EntityIndexingInterceptor
 */
public class ItemIndexingInterceptor implements EntityIndexingInterceptor<Item>
{

    @Override
    public IndexingOverride onAdd(Item entity)
    {
        if (!entity.isVisible() || entity.isDoNotIndex() || !entity.isIndexedType())
        {
            return IndexingOverride.SKIP;
        }
        return IndexingOverride.APPLY_DEFAULT;
    }

    @Override
    public IndexingOverride onUpdate(Item entity)
    {
        // A hidden item is removed from the index on update instead of skipped, so an item that
        // was indexed and is then hidden does not stay searchable.
        if (!entity.isVisible())
        {
            return IndexingOverride.REMOVE;
        }
        // SKIP leaves any existing index entry as it was.
        if (entity.isDoNotIndex() || !entity.isIndexedType())
        {
            return IndexingOverride.SKIP;
        }
        return IndexingOverride.APPLY_DEFAULT;
    }

    @Override
    public IndexingOverride onDelete(Item entity)
    {
        return IndexingOverride.APPLY_DEFAULT;
    }

    @Override
    public IndexingOverride onCollectionUpdate(Item entity)
    {
        return onUpdate(entity);
    }

}
