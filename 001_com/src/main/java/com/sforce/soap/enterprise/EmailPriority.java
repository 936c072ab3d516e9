/*
 * Five email priority levels, declared from Highest down to Lowest.
 */
package com.sforce.soap.enterprise;

public enum EmailPriority {
	Highest,
	High,
	Normal,
	Low,
	Lowest,
}
