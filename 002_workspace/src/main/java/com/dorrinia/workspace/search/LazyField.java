/*
 * Base for Lucene fields whose value is produced on demand: it marks the field lazy, turns term
 * vectors off and applies a boost only when one is given.
 */
package com.dorrinia.workspace.search;

import java.io.Reader;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.document.AbstractField;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.Fieldable;

/**
 * Abstract class responsible for lazy fields
 *
 */
public abstract class LazyField extends AbstractField implements Fieldable
{

    /**
     * Cache for the text value; null until a subclass loads it.
     */
    String textContent;

    public LazyField(String name, Field.Store store, Field.Index index, Float boost)
    {
        super(name, store, index, Field.TermVector.NO);
        this.lazy = true;
        if (boost != null)
        {
            this.setBoost(boost);
        }
    }

    /**
     * Binary, reader and token stream values are all null, so the value is only available through
     * stringValue, which subclasses supply.
     */
    public byte[] binaryValue()
    {
        return null;
    }

    @Override
    public Reader readerValue()
    {
        return null;
    }

    @Override
    public TokenStream tokenStreamValue()
    {
        return null;
    }

}
