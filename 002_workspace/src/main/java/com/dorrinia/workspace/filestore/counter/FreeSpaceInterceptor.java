/*
 * Turns Item changes seen during flushes into storage deltas and applies them only after the
 * transaction commits. onFlushDirty compares an item's old and new visibility and current file,
 * computes the byte change, and adds it to a per-transaction AtomicLong in a shared map.
 * afterTransactionCompletion passes that total to the FreeSpaceCounter when the transaction
 * committed and drops it otherwise, removing the map entry in both cases. Both methods lock the
 * map, so concurrent flushes do not lose updates.
 */
package com.dorrinia.workspace.filestore.counter;

import com.dorrinia.workspace.Database;
import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.ItemFile;
import com.dorrinia.workspace.logs.LogService;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.hibernate.EmptyInterceptor;
import org.hibernate.Transaction;
import org.hibernate.engine.transaction.spi.LocalStatus;
import org.hibernate.type.Type;

public class FreeSpaceInterceptor extends EmptyInterceptor {
	/**
	 * Keyed by the session's current Transaction; an entry exists only after some nonzero delta
	 * was recorded for it.
	 */
	private final Map<Transaction, AtomicLong> unfinishedTransactions = Collections.synchronizedMap(new HashMap<Transaction, AtomicLong>());
	private final FreeSpaceCounter freeSpaceCounter;
	private final Database database;

	public FreeSpaceInterceptor(FreeSpaceCounter freeSpaceCounter, Database database) {
		this.freeSpaceCounter = freeSpaceCounter;
		this.database = database;
	}

	@Override
	public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState, String[] propertyNames, Type[] types) {
		super.onFlushDirty(entity, id, currentState, previousState, propertyNames, types);
		if (isItem(entity)) {
			Item item = (Item) entity;
			// Items without a current file are ignored.
			if (item.getCurrentFile() != null) {
				boolean prevVisible = isVisible(previousState, propertyNames);
				ItemFile prevCurrentFile = getCurrentFile(previousState, propertyNames);

				long delta;
				// Hiding an item subtracts its current file size and showing it adds that size.
				// Otherwise the delta is the new current file size minus the old one; for example,
				// replacing a 300-byte file with a 500-byte one gives 200.
				if (prevVisible && !item.isVisible()) {
					delta = -item.getCurrentFile().getSize();
				} else if (!prevVisible && item.isVisible()) {
					delta = item.getCurrentFile().getSize();
				} else {
					if (prevCurrentFile == null) {
						delta = item.getCurrentFile().getSize();
					} else {
						delta = item.getCurrentFile().getSize() - prevCurrentFile.getSize();
					}					
				}
				if (delta != 0) {
					LogService.licensingDebugLogger().trace("Conditionally added {} bytes of updated item {}", delta, item.getName());
					Transaction currentTransaction = database.getSession().getTransaction();
					// The get, create and put must happen under one lock, or two flushes could
					// each create a fresh counter and one delta would be lost.
					synchronized (unfinishedTransactions) {
						AtomicLong al = unfinishedTransactions.get(currentTransaction);
						if (al == null) {
							al = new AtomicLong();
						}
						al.addAndGet(delta);
						unfinishedTransactions.put(currentTransaction, al);
					}
				}
			}
		}
		// Returning false tells Hibernate the entity state arrays were not modified.
		return false;
	}

	private boolean isItem(Object entity) {
		if (entity == null) {
			return false;
		}
		return Item.class.isAssignableFrom(entity.getClass());
	}

	private boolean isVisible(Object[] state, String[] propertyNames) {
		String visibleProperty = "visible";
		return (Boolean) getProperty(state, propertyNames, visibleProperty);
	}

	private ItemFile getCurrentFile(Object[] state, String[] propertyNames) {
		String currentFileProperty = "currentFile";
		return (ItemFile) getProperty(state, propertyNames, currentFileProperty);
	}

	/**
	 * Properties are matched by name in Hibernate's parallel arrays; a missing name throws instead
	 * of returning null.
	 */
	private Object getProperty(Object[] state, String[] propertyNames, String property) {
		for (int i = 0; i < propertyNames.length; i++) {
			if (property.equals(propertyNames[i])) {
				return state[i];
			}
		}
		throw new RuntimeException(property + " property not found");
	}

	public void afterTransactionCompletion(Transaction tx) {
		synchronized (unfinishedTransactions) {
			AtomicLong al = unfinishedTransactions.get(tx);
			if (al != null) {
				long delta = al.get();
				// Transactions that did not commit discard their delta, so the counter only
				// absorbs changes that reached the database.
				if (tx.getLocalStatus() == LocalStatus.COMMITTED) { // we have to add/substract the deltas from counters
					freeSpaceCounter.addAndGetStorageOccupation(delta);
					LogService.licensingDebugLogger().debug("Added {} bytes", delta);
				} else {
					LogService.licensingDebugLogger().trace("Rejected {} bytes", delta);
				}
				unfinishedTransactions.remove(tx);
			}
		}
	}
}
