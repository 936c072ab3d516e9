package com.dorrinia.workspace;

import java.util.Comparator;

/**
 * Item comparator dependent on the user.
 */
public class SpaceComparator implements Comparator<Item> {

	private User user;

	public SpaceComparator(User user) {
		this.user = user;
	}

	/**
	 * Compares two space or folder names; an item named after the user's
	 * full name (the personal space) is placed first.
	 */
	@Override
	public int compare(Item a, Item b) {
		// Items named exactly after the user's full name sort ahead of all others; ties fall back
		// to plain case-sensitive name order.
		boolean aPer = a.getName().equals(user.getFullName());
		boolean bPer = b.getName().equals(user.getFullName());
		if (aPer != bPer) {
			return aPer ? -1 : 1;
		}
		return a.getName().compareTo(b.getName());
	}

	/**
	 * An overload, not Comparator.equals; it compares item names only and is not used by sorting.
	 */
	public boolean equals(Item a, Item b) {
		return a.getName().equals(b.getName());
	}
}
