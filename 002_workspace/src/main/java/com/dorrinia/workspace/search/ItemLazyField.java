/*
 * Supplies the text of an item's extracted-content file as a Lucene field value, loading it only
 * when the indexer first asks for the string. stringValue reads the file that getTikaFileItem
 * finds, caps it at Searchable.MAX_CHARS_TO_INDEX characters and caches it in textContent.
 * Subclasses only supply the item type used in log messages.
 */
package com.dorrinia.workspace.search;

import com.google.common.base.Strings;
import com.google.common.io.Closeables;
import com.dorrinia.workspace.ApplicationServiceProvider;
import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.ItemFile;
import com.dorrinia.workspace.filestore.FileStoreItem;
import com.dorrinia.workspace.filestore.params.TikaParams;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.utils.FileUtils;

import java.io.IOException;

import org.apache.lucene.document.Field;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * A lazy field extracted from tika file associated with an item
 *
 */
public abstract class ItemLazyField extends LazyField
{

    /**
     * Identifies the item whose extracted content is read; it is also passed to TikaParams to
     * locate the file in the store.
     */
    Long itemId;

    public ItemLazyField(String name, Long itemId, Field.Store store, Field.Index index)
    {
        super(name, store, index, null);
        this.itemId = itemId;
    }

    abstract String getItemType();

    /**
     * Synchronized so concurrent callers do not read the file twice; later calls return the cached
     * text.
     */
    @Override
    public synchronized String stringValue()
    {
        FileStoreItem tikaFileItem = null;
        // The file is read only while textContent is null. If the file is absent or reading fails,
        // it stays null and the next call tries again.
        if (textContent == null)
        {
            LogService.searchDebugLogger().debug("Indexing  lazy {}:{} started", getItemType(), itemId);
            try
            {
                tikaFileItem = getTikaFileItem();
                if (tikaFileItem != null)
                {
                    textContent = FileUtils.readToString(tikaFileItem.getContent(), Searchable.MAX_CHARS_TO_INDEX);
                }
            } catch (IOException ex)
            {
                LogService.mainLogger().warn("Cannot read from reader", ex);
            } finally
            {
                // Runs whether or not reading succeeded, and accepts a null item.
                Closeables.closeQuietly(tikaFileItem);
            }
            LogService.searchDebugLogger().debug("Indexing  lazy {}:{} finished", getItemType(), itemId);
        }

        //Field can't accept null as value
        return Strings.nullToEmpty(textContent);
    }

    private FileStoreItem getTikaFileItem() throws IOException
    {
        // The file store is checked first; the database is only used when the extracted file does
        // not exist there yet.
        FileStoreItem tikaFile = ApplicationServiceProvider.getFileStoreOperations().get(new TikaParams(itemId));
        if (tikaFile.exists())
        {
            return tikaFile;
        }

        // A fresh session with its own transaction is used to load the item.
        Session session = ApplicationServiceProvider.getDatabase().getFreshSession();
        Item item;
        try
        {
            session.beginTransaction();
            item = (Item) session.load(Item.class, itemId);

            if (item.hasType("File"))
            {
                ItemFile currentFile = item.getCurrentFile();
                // For File items the current file's data is fetched inside the open transaction,
                // before commit and before the item is asked for its extracted file.
                currentFile.getFileData();
            }
            session.getTransaction().commit();
            tikaFile = item.getTikaFileItem();
        } catch (Exception e)
        {
            Transaction transaction = session.getTransaction();
            if (transaction != null && transaction.isActive())
            {
                transaction.rollback();
            }
        }
        return tikaFile;
    }
}
