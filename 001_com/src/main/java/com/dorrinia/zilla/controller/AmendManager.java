/*
 * Turns a checkout summary into subscription amendments and submits them to the Mirilio API in one
 * amend request. upgrade finds the account's active subscription through LicenseManager, then
 * fills a shared amendment list. A NEW operation queues removal of an existing plan followed by a
 * new product plan, while ADD queues one quantity update. The builder methods only append to the
 * caller's list, and nothing reaches the API until commitAmenments sends the whole list in list
 * order, optionally in preview mode. Every amendment is marked Completed and dated five minutes
 * before the current time.
 */
package com.dorrinia.zilla.controller;

import com.dorrinia.zilla.model.CheckoutSummary;
import com.dorrinia.zilla.model.UpgradeOption;
import com.dorrinia.zilla.util.ZManager;
import com.mirilio.api.AmendOptions;
import com.mirilio.api.AmendRequest;
import com.mirilio.api.AmendResult;
import com.mirilio.api.PreviewOptions;
import com.mirilio.api.QueryResult;
import com.mirilio.api.RatePlanChargeData;
import com.mirilio.api.RatePlanData;
import com.mirilio.api.object.Amendment;
import com.mirilio.api.object.ProductRatePlanCharge;
import com.mirilio.api.object.RatePlan;
import com.mirilio.api.object.RatePlanCharge;
import com.mirilio.api.object.Subscription;
import com.mirilio.api.object.ZObject;
import com.mirilio.zilla.model.AmenderResult;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class AmendManager {
	
	/**
	 * API handle shared with every LicenseManager and ProductPlanManager created here.
	 */
	private ZManager zm;
	
	public AmendManager(ZManager zmanager) {
		zm = zmanager;
	}
	
	public AmenderResult upgrade(String accountId, CheckoutSummary summary, boolean preview) throws Exception {
		LicenseManager lm = new LicenseManager(zm);
		Subscription subscription = lm.getCurrentSubscription(accountId);
		if (subscription == null) {
			throw new Exception("Target subscription do not exists");
		}
		List<Amendment> amendments = new ArrayList<Amendment>();
		// NEW appends the removal before the addition, so the amend request carries them in that
		// order. Any other operation leaves the list empty, and the empty list is still committed.
		if (summary.getOperation() == UpgradeOption.OperationType.NEW) {
			clearPlans(subscription, "Remove FREE plans", amendments);
			addPlan(subscription, summary, "Upgrade from FREE to PAID plans", amendments);
		} else if (summary.getOperation() == UpgradeOption.OperationType.ADD) {
			updatePlan(subscription, summary, "Update charges", amendments);
		}
		return commitAmenments(amendments, preview);
	}
	
	/**
	 * Queries the subscription's rate plans and queues a RemoveProduct amendment for each record
	 * returned. Because of LIMIT 1 that is at most one plan, and nothing is queued when the
	 * subscription has none.
	 */
	public void clearPlans(Subscription subscription, String message, List<Amendment> amendments) throws Exception {
		QueryResult activeResult = null;
		try {
			activeResult = zm.getApiHandle().zQuery(
					"SELECT Id,Name,ProductRatePlanId "
				  + "FROM RatePlan "
				  + "WHERE SubscriptionId='" + subscription.getId() + "' "
				  + "LIMIT 1");
		} catch(Exception e) {
			ZManager.getLogger().error("Error quering RatePlan from Mirilio", e);
			throw e;
		}
		if (activeResult.getSize() > 0) {
			for (ZObject zObj : activeResult.getRecords()) {
				RatePlan rp = (RatePlan)zObj;
				removePlan(subscription, rp.getId(), message, amendments);
			}
		}
	}

	/**
	 * The amendment points at the subscription's existing rate plan by its id, not at a product
	 * rate plan, so ratePlanId must belong to this subscription.
	 */
	public void removePlan(Subscription subscription, String ratePlanId, String message, List<Amendment> amendments) throws Exception {
		Amendment amendment = new Amendment();
		amendment.setName(message);
		amendment.setStatus("Completed");
		amendment.setType("RemoveProduct");
		amendment.setSubscriptionId(subscription.getId());
		Calendar today = getEffectiveDate();
		amendment.setContractEffectiveDate(today);
		amendment.setServiceActivationDate(today);
		amendment.setCustomerAcceptanceDate(today);
		amendment.setEffectiveDate(today);
		RatePlanData rpd = new RatePlanData();
		RatePlan rp = new RatePlan();
		rp.setAmendmentSubscriptionRatePlanId(ratePlanId);
		rpd.setRatePlan(rp);
		amendment.setRatePlanData(rpd);
		amendments.add(amendment);		
	}
	
	/**
	 * Looks up the charge's product rate plan, then the subscription's matching rate plan and its
	 * last charge segment, and queues an UpdateProduct amendment carrying the absolute new
	 * quantity. Either lookup throws when the subscription lacks that plan or charge, so nothing
	 * is queued.
	 */
	public void updatePlan(Subscription subscription, CheckoutSummary summary, String message, List<Amendment> amendments) throws Exception {
		Amendment amendment = new Amendment();
		amendment.setName(message);
		amendment.setStatus("Completed");
		amendment.setType("UpdateProduct");
		amendment.setSubscriptionId(subscription.getId());
		Calendar today = getEffectiveDate();
		amendment.setContractEffectiveDate(today);
		amendment.setServiceActivationDate(today);
		amendment.setCustomerAcceptanceDate(today);
		amendment.setEffectiveDate(today);
		ProductRatePlanCharge prpc = new ProductPlanManager(zm).getProductCharge(summary.getChargeId());
		LicenseManager lm = new LicenseManager(zm);
		RatePlan arp = lm.getRatePlan(subscription, prpc.getProductRatePlanId());
		RatePlanCharge arpc = lm.getRatePlanCharge(arp.getId(), prpc.getId());
		// intValue drops any fractional part of the stored quantity.
		int qty = arpc.getQuantity().intValue();
		// For ADD the requested quantity is added to the current one, so a charge at 3 with
		// chargeQty 2 is sent as 5. Any other operation resends the current quantity unchanged.
		if (summary.getOperation() == UpgradeOption.OperationType.ADD) {
			qty += summary.getChargeQty();
		}
		RatePlan rp = new RatePlan();
		rp.setAmendmentSubscriptionRatePlanId(arp.getId());
		RatePlanData rpd = new RatePlanData();
		rpd.setRatePlan(rp);
		RatePlanCharge rpc = new RatePlanCharge();
		rpc.setProductRatePlanChargeId(summary.getChargeId());
		rpc.setQuantity(new BigDecimal(qty));
		RatePlanChargeData rpcd = new RatePlanChargeData();
		rpcd.setRatePlanCharge(rpc);
		ArrayList<RatePlanChargeData> rpcds = new ArrayList<RatePlanChargeData>();
		rpcds.add(rpcd);
		rpd.setRatePlanChargeData(rpcds.toArray(new RatePlanChargeData[rpcds.size()]));
		amendment.setRatePlanData(rpd);
		amendments.add(amendment);
	}
	
	/**
	 * Queues a NewProduct amendment that attaches the product rate plan owning the summary's
	 * charge, with that single charge at the requested quantity.
	 */
	public void addPlan(Subscription subscription, CheckoutSummary summary, String message, List<Amendment> amendments) throws Exception {
		Amendment amendment = new Amendment();
		amendment.setName(message);
		amendment.setStatus("Completed");
		amendment.setType("NewProduct");
		amendment.setSubscriptionId(subscription.getId());
		Calendar today = getEffectiveDate();
		amendment.setContractEffectiveDate(today);
		amendment.setServiceActivationDate(today);
		amendment.setCustomerAcceptanceDate(today);
		amendment.setEffectiveDate(today);
		ProductRatePlanCharge prpc = new ProductPlanManager(zm).getProductCharge(summary.getChargeId());
		RatePlan rp = new RatePlan();
		// New plans are referenced by product rate plan id, whereas removal and update reference
		// the subscription's own rate plan id.
		rp.setProductRatePlanId(prpc.getProductRatePlanId());
		RatePlanData rpd = new RatePlanData();
		rpd.setRatePlan(rp);
		RatePlanCharge rpc = new RatePlanCharge();
		rpc.setProductRatePlanChargeId(summary.getChargeId());
		rpc.setQuantity(new BigDecimal(summary.getChargeQty()));
		RatePlanChargeData rpcd = new RatePlanChargeData();
		rpcd.setRatePlanCharge(rpc);
		ArrayList<RatePlanChargeData> rpcds = new ArrayList<RatePlanChargeData>();
		rpcds.add(rpcd);
		rpd.setRatePlanChargeData(rpcds.toArray(new RatePlanChargeData[rpcds.size()]));
		amendment.setRatePlanData(rpd);
		amendments.add(amendment);
	}
	
	/**
	 * Sends all queued amendments as one request that generates an invoice and processes payment,
	 * or asks for a preview when preview is set. Only the first result of the response is read.
	 */
	private AmenderResult commitAmenments(List<Amendment> amendments, boolean preview) throws Exception {
		AmenderResult amenderRes = new AmenderResult();
		AmendOptions ao = new AmendOptions();
		ao.setGenerateInvoice(true);
		ao.setProcessPayments(true);
		PreviewOptions po = new PreviewOptions();
		po.setEnablePreviewMode(preview);
		po.setNumberOfPeriods(null);
		AmendRequest amReq = new AmendRequest();
		amReq.setAmendments(amendments.toArray(new Amendment[amendments.size()]));
		amReq.setAmendOptions(ao);
		amReq.setPreviewOptions(po);
		try {
			AmendResult[] amResp = zm.getApiHandle().zAmend(new AmendRequest[] { amReq });
			amenderRes.setSuccess(amResp[0].getSuccess());
			if (!amenderRes.isSuccess()) {
				// Only the first error message is kept.
				amenderRes.setError(amResp[0].getErrors()[0].getMessage());
			} else if (amResp[0].getInvoiceDatas() != null
					&& amResp[0].getInvoiceDatas()[0].getInvoice() != null) {
				// The invoice amount is set only when the result carries invoice data whose first
				// entry has an invoice. Otherwise it stays at the AmenderResult default.
				amenderRes.setInvoiceAmount(amResp[0].getInvoiceDatas()[0].getInvoice().getAmount().doubleValue());
			}
			return amenderRes;
		} catch(Exception e) {
			ZManager.getLogger().error("Error commiting Amendments into Mirilio", e);
			throw e;
		}
	}
	
	/*
	 * Current time moved five minutes into the past
	 */
	private Calendar getEffectiveDate() {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		df.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
		Calendar today = Calendar.getInstance();
		// Calendar rolls the other fields over as needed, so 00:03 on the first of a month becomes
		// 23:58 on the last day of the previous month.
		today.add(Calendar.MINUTE, -5);
		return today;
	}
	
}
