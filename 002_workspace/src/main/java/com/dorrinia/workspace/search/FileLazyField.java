package com.dorrinia.workspace.search;

import org.apache.lucene.document.Field;

/**
 * Lazy field for file items, provides tika content of a file
 * @see ItemLazyField
 */
public class FileLazyField extends ItemLazyField
{

    /**
     * Content comes from the tika file of the item with this id, read when the field value is
     * first needed.
     */
    public FileLazyField(String name, Long itemId, Field.Store store, Field.Index index)
    {
        super(name, itemId, store, index);
    }

    @Override
    String getItemType()
    {
        return "File";
    }

}
