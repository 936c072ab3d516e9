/*
 * Lists three debug levels, declared as None, DebugOnly and Db.
 */
package com.sforce.soap.enterprise;

public enum DebugLevel {
	None,
	DebugOnly,
	Db,
}
