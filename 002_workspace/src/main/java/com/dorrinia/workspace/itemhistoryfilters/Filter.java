/*
 * Base class for filters that thin out item history lists. split groups histories by actor user in
 * HashMap order and cuts each user's run into sessions wherever consecutive entries are more than
 * an hour apart. Subclasses sort the list first and then work on each session.
 */
package com.dorrinia.workspace.itemhistoryfilters;

import com.dorrinia.workspace.History;
import com.dorrinia.workspace.User;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Filter {

	/**
	 * One hour in milliseconds.
	 */
	private static final long TIME_INTERVAL = 60 * 60 * 1000;

	static Comparator<History> ascComparator = new Comparator<History>() {
		public int compare(History o1, History o2) {
			return o1.getCreatedTime().compareTo(o2.getCreatedTime());
		}
	};

	static Comparator<History> descComparator = new Comparator<History>() {
		public int compare(History o1, History o2) {
			return o2.getCreatedTime().compareTo(o1.getCreatedTime());
		}
	};

	public Filter() {
	}

	public abstract void filter(List<History> histories);

	/**
	 * Expects each user's entries newest first, because the gap is computed as previous time minus
	 * current time. Example: 10:00, 9:30, 8:00 gives the sessions [10:00, 9:30] and [8:00], since
	 * the 90-minute gap exceeds one hour.
	 */
	List<List<History>> split(List<History> histories) {
		List<List<History>> historiess = new ArrayList<List<History>>();
		Map<User, List<History>> historiessByUser = splitByUser(histories);
		long lastCreatedTime = 0;
		for (List<History> historiesByUser : historiessByUser.values()) {
			List<History> list = new ArrayList<History>();
			for (History historyByUser : historiesByUser) {
				long timeInterval = lastCreatedTime - historyByUser.getCreatedTime().getTime();
				if (timeInterval > TIME_INTERVAL) {
					historiess.add(list);
					list = new ArrayList<History>();
				}
				list.add(historyByUser);
				lastCreatedTime = historyByUser.getCreatedTime().getTime();
			}
			historiess.add(list);
		}
		return historiess;
	}

	/**
	 * Keeps each user's histories in input order. Users are HashMap keys, so the grouping relies
	 * on User's equals and hashCode.
	 */
	private Map<User, List<History>> splitByUser(List<History> histories) {
		Map<User, List<History>> historiesByUser = new HashMap<User, List<History>>();
		for (History history : histories) {
			User actorUser = history.getActorUser();
			List<History> historyByUser = historiesByUser.get(actorUser);
			if (historyByUser == null) {
				historyByUser = new ArrayList<History>();
				historiesByUser.put(actorUser, historyByUser);
			}
			historyByUser.add(history);
		}
		return historiesByUser;
	}
}
