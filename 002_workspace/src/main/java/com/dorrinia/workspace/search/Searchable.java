package com.dorrinia.workspace.search;

import com.dorrinia.workspace.Item;

/**
 * Interface for mandatory methods of the item types that are searchable by indexing service
 */
public interface Searchable {


	/**
	 * String constants for index field names.
	 * Used both for building the index and consequently for reading specific fields in search results.
	 */
	public static final String FN_UPDATED_BY = "author";
	/**
	 * Field names must match the names used when the index was built, or lookups and highlighting
	 * find nothing.
	 */
	public static final String FN_NAME = "name";
	public static final String FN_FILE_NAME = "filename";
	public static final String FN_FILE_OR_FOLDER_NAME = "fileorfoldername";
	public static final String FN_TEXT = "text";
	public static final String FN_TITLE = "title";
	public static final String FN_EXT = "ext";
	public static final String FN_ID = "id";

	/** Index this amount of characters */
	public static final int MAX_CHARS_TO_INDEX = 100000;


	/**
	 * Get the representative item for this searchable entry to display to the user
	 * @return
	 */
	Item getSearchResultItem();

	/**
	 * Get the item owning this searchable (it may be this item for example for Item class).
	 * 
	 * @return
	 */
	Item getSearchOwningItem();

	/**
	 * Get plain text item name to use in highlighting.
	 * As this method is possibly 'expensive' to call (get item name from database or cache), use get method only if really needed.
	 * @return 
	 */
	public String getIndexedNameForHighlight();

	/**
	 * Get plain text content to use in highlighting.
	 * As this method is possibly 'expensive' to call (get content from database or cache), use get method only if really needed.
	 * @return 
	 */
	public String getIndexedTextForHighlight();

}
