/*
 * Keeps only the newest Item.Update history for each item within each session.
 */
package com.dorrinia.workspace.itemhistoryfilters;

public class UpdateFilter extends KeepLastFilter { 
	public UpdateFilter() {
		super("Item.Update");
	}
}
