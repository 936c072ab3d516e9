/*
 * Removes repeated histories of one type for the same item within a session and keeps the newest.
 * filter sorts the list newest first, splits it into per-user sessions, drops the later
 * duplicates, and then refills the caller's list session by session, so that list must be mutable.
 */
package com.dorrinia.workspace.itemhistoryfilters;

import com.dorrinia.workspace.History;
import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.logs.LogService;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public abstract class KeepLastFilter extends Filter {

	private String historyType;

	public KeepLastFilter(String historyType) {
		super();
		this.historyType = historyType;
	}

	public void filter(List<History> histories) {
		// descending comparator
		Collections.sort(histories, descComparator);
		List<List<History>> splitedHistoriess = split(histories);

		for (List<History> splitedHistories : splitedHistoriess) {
			// Sessions are ordered newest first, so the first history of the type for each item is
			// kept and older ones are removed. Example: updates to item 5 at 10:20 and 10:05 in
			// one session keep only the 10:20 one.
			Set<Long> seenItemIds = new TreeSet<Long>();
			Iterator<History> iterator = splitedHistories.iterator();
			while (iterator.hasNext()) {
				History history = iterator.next();
				Item relatedItem = history.getRelatedItem();
				// We don't compress removed items because they haven't got
				// related items (relatedItem is null)
				if (relatedItem != null) {
					long itemId = relatedItem.getId();
					boolean removeCurrent = false;
					// Histories of other types are never removed.
					if (history.getType().equals(historyType)) {
						if (seenItemIds.contains(itemId)) {
							removeCurrent = true;
						} else {
							seenItemIds.add(itemId);
						}
					}
					if (removeCurrent) {
						iterator.remove();
						LogService.activityLogger().debug("{} hidden from a feed ({}): id {}", new Object[]{History.class.getSimpleName(), historyType, history.getId()});
					}
				}
			}
		}
		
		// The caller's list is rebuilt in session order, so entries end up grouped by user rather
		// than ordered by time alone.
		histories.clear();
		for (List<History> splitedHistories : splitedHistoriess) {
			for (History splitedHistory : splitedHistories) {
				histories.add(splitedHistory);
			}
		}
	}
}
