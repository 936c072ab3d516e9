package com.dorrinia.workspace;

import java.util.Properties;

/**
 * Callbacks are fired by Configuration after the file has been written.
 */
public interface ConfigurationChangeListener {

	/**
	 * Called when a single property has changed.
	 * 
	 * If value is null, then the property has been removed from the table
	 * 
	 * @param table
	 * @param property
	 * @param value
	 */
	public void onPropertyChange(String table, String property, String value);

	/**
	 * Called when properties have been replaced by another table
	 * 
	 * @param table
	 * @param properties
	 */
	public void onPropertiesChange(String table, Properties properties);

}
