/*
 * Looks up an account's invoices through the ZManager's API handle, using ZOQL query strings.
 * getLastInvoiceId picks the invoice with the latest CreatedDate, and can first drop invoices that
 * still carry a positive balance. getServiceEndDate and getLastInvoicePdf both start from that id
 * and send a second query: one for the service end dates of the invoice's items, the other for its
 * InvoiceNumber and Body. Query failures are logged and then rethrown to the caller.
 */
package com.mirilio.zilla.controller;

import com.dorrinia.zilla.util.ZManager;
import com.mirilio.api.QueryResult;
import com.mirilio.api.object.Invoice;
import com.mirilio.api.object.InvoiceItem;
import com.mirilio.api.object.ZObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class InvoiceManager {
	private ZManager zm;

	public InvoiceManager(ZManager zm) {
		this.zm = zm;
	}

	/***
	 * Return Invoice Id
	 * @param accountId
	 * @param onlyPaid If true, return only last paid, otherwise last invoice without check of Balance
	 * @return Invoice Id if invoice exists, null otherwise
	 * @throws Exception
	 */
	public String getLastInvoiceId(String accountId, boolean onlyPaid) throws Exception {
		QueryResult qresInvs = null;
		try {
			// accountId goes through escapeZoql so that a quote inside it stays part of the
			// literal.
			qresInvs = zm.getApiHandle().zQuery("SELECT Id,Balance,CreatedDate FROM Invoice WHERE AccountId='" + escapeZoql(accountId) + "'");
		} catch (Exception ex) {
			ZManager.getLogger().error("Error quering Invoice from Mirilio", ex);
			throw ex;
		}
		
		if (qresInvs.getSize() > 0) {
			ArrayList<Invoice> invoices = new ArrayList<>();
			for (ZObject invoice : qresInvs.getRecords()) {
				invoices.add((Invoice) invoice);
			}
			
			if (onlyPaid) {
				Iterator<Invoice> iterator = invoices.iterator();
				while (iterator.hasNext()) {
					// Only a balance above zero removes an invoice, so a zero or negative balance
					// counts as paid.
					if (iterator.next().getBalance().compareTo(BigDecimal.ZERO) > 0) {
						iterator.remove();
					}
				}
			}

			if (invoices.size() > 0) {
				// The ascending sort by CreatedDate puts the newest invoice last. Collections.sort
				// is stable, so invoices with equal dates keep their query order and the
				// later-returned one wins.
				Collections.sort(invoices, new InvoiceCreatedDateComparator());
				Invoice lastInvoice = invoices.get(invoices.size()-1);
				
				return lastInvoice.getId();
			}
		}
		
		// Returned both when the account has no invoices and when every invoice was filtered out
		// as unpaid.
		return null;
	}

	/***
	 * Return date of end service from last paid invoice
	 * @param accountId
	 * @return Date of end service if invoice exists, null otherwise
	 * @throws Exception
	 */
	public Calendar getServiceEndDate(String accountId) throws Exception {
		String invoiceId = getLastInvoiceId(accountId, true);
		if (invoiceId != null) {
			try {
				QueryResult qresItems = zm.getApiHandle().zQuery("SELECT ServiceStartDate,ServiceEndDate FROM InvoiceItem WHERE InvoiceId='" + invoiceId + "'");
				if (qresItems.getSize() > 0) {
					Calendar latest = null;
					for (ZObject record : qresItems.getRecords()) {
						InvoiceItem item = (InvoiceItem) record;
						// Keeps the greatest ServiceEndDate seen so far; null items are skipped.
						if (item != null && (latest == null || latest.compareTo(item.getServiceEndDate()) < 0)) {
							latest = item.getServiceEndDate();
						}
					}

					return latest;
				}
			} catch (Exception ex) {
				ZManager.getLogger().error("Error quering InvoiceItem from Mirilio", ex);
				throw ex;
			}
		}

		// Returned when no paid invoice exists or when the invoice has no items.
		return null;
	}
	
	public Invoice getLastInvoicePdf(String accountId) throws Exception {
		String invoiceId = getLastInvoiceId(accountId, false);
		if (invoiceId != null) {
			try {
				QueryResult qresLastInv = zm.getApiHandle().zQuery("SELECT InvoiceNumber,Body FROM Invoice WHERE Id='" + invoiceId + "'");
				// Only the first record is read; the query matches by a single Id.
				Invoice invoice = (Invoice)qresLastInv.getRecords()[0];

				return invoice;
			} catch (Exception ex) {
				ZManager.getLogger().error("Error quering Invoice from Mirilio", ex);
				throw ex;
			}
		}
		
		return null;
	}

	// Escapes backslashes and single quotes for use inside a quoted ZOQL literal
	private static String escapeZoql(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled before quotes are escaped, so the added backslashes are not
		// doubled again: a'b\ becomes a\'b\\.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
	
	/**
	 * Compares by CreatedDate alone, giving oldest-first order.
	 */
	private class InvoiceCreatedDateComparator implements Comparator<Invoice> {
		@Override
		public int compare(Invoice o1, Invoice o2) {
			return o1.getCreatedDate().compareTo(o2.getCreatedDate());
		}

	}
}
