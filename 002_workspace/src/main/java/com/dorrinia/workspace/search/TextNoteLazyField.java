/*
 * Lazy field for TextNote items; passes name, item id and Lucene store and index options to
 * ItemLazyField, reporting type "TextNote".
 */
package com.dorrinia.workspace.search;

import org.apache.lucene.document.Field;

public class TextNoteLazyField extends ItemLazyField {

	public TextNoteLazyField( String name, Long itemId, Field.Store store, Field.Index index ) {
		super( name, itemId, store, index );
	}


	@Override
	String getItemType() {
		return "TextNote";
	}

	
}
