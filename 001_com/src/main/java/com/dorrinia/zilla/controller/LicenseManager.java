/*
 * Reads an account's subscription state from the Mirilio API through ZOQL queries and turns it
 * into a License. getCurrentSubscription picks the active subscription. getCurrentLicense builds
 * on it by adding the service end date, the first rate plan that matches a cached product plan,
 * and for paid licenses that plan's charges. getRatePlan and getRatePlanCharge fetch single
 * records for AmendManager's updates and throw when nothing matches. Query failures are logged and
 * rethrown unchanged.
 */
package com.dorrinia.zilla.controller;

import com.dorrinia.zilla.model.License;
import com.dorrinia.zilla.model.LicensePlan;
import com.dorrinia.zilla.model.LicensePlanCharge;
import com.dorrinia.zilla.model.ProductPlan;
import com.dorrinia.zilla.model.ProductPlans;
import com.dorrinia.zilla.util.ZManager;
import com.mirilio.api.QueryResult;
import com.mirilio.api.object.RatePlan;
import com.mirilio.api.object.RatePlanCharge;
import com.mirilio.api.object.Subscription;
import com.mirilio.api.object.ZObject;
import com.mirilio.zilla.controller.InvoiceManager;

import java.util.Calendar;

public class LicenseManager {
		
	private ZManager zm;
	
	public LicenseManager(ZManager zmanager) {
		zm = zmanager;
	}
	
	/*
	 * Escapes a value for use inside a quoted ZOQL literal
	 */
	private static String escape(String value) {
		// A null value stays null, and string concatenation then writes the text null into the
		// query.
		if (value == null) {
			return null;
		}
		// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
		// not doubled again: a'b\c becomes a\'b\\c.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
	
	/**
	 * Returns the first Active subscription found for the account, or null when there is none, and
	 * leaves the caller to decide whether that is an error.
	 */
	public Subscription getCurrentSubscription(String accountId) throws Exception {
		QueryResult qresLastSub = null;
		try {
			qresLastSub = zm.getApiHandle().zQuery(
					"SELECT Id,Status,Version,SubscriptionStartDate,SubscriptionEndDate "
				  + "FROM Subscription "
				  + "WHERE AccountId='" + escape(accountId) + "' "
				  + "AND Status='Active' "
				  + "LIMIT 1");
		} catch(Exception e) {
			ZManager.getLogger().error("Error quering Subscription from Mirilio", e);
			throw e;
		} 
		if (qresLastSub.getSize() == 0) {
			return null;
		}
		Subscription subscription = (Subscription)qresLastSub.getRecords()[0];
		return subscription; 
	}

	/**
	 * Throws unless the account has an active subscription with at least one rate plan that
	 * matches a cached product plan.
	 */
	public License getCurrentLicense(String accountId) throws Exception {
		License license = new License();
		Subscription subscription = getCurrentSubscription(accountId);
		if (subscription == null) {
			throw new Exception("There is no active Subscription");
		}
		license.setSubscriptionId(subscription.getId());
		license.setVersion(subscription.getVersion());
		InvoiceManager im = new InvoiceManager(zm);
		// The end date comes from the account's invoices via InvoiceManager, not from the
		// subscription's own end date.
		Calendar serviceEndDate = im.getServiceEndDate(accountId);
		license.setStartDate(subscription.getSubscriptionStartDate());
		license.setEndDate(serviceEndDate);
		QueryResult activeResult = null;
		try {
			activeResult = zm.getApiHandle().zQuery(
					"SELECT Id,Name,ProductRatePlanId "
				  + "FROM RatePlan "
				  + "WHERE SubscriptionId='" + license.getSubscriptionId() + "'");
		} catch(Exception e) {
			ZManager.getLogger().error("Error quering RatePlan from Mirilio", e);
			throw e;
		}
		if (activeResult.getSize() == 0) {
			throw new Exception("There is no active Rate Plan for subscription");
		}
		ProductPlans productPlans = new ProductPlanManager(zm).getCachedProductPlans();
		LicensePlan activePlan = null;
		ProductPlan activeProductPlan = null; 
		for (ZObject zrp : activeResult.getRecords()) {
			RatePlan rp = (RatePlan)zrp;
			// The inner break ends the product search at the first match, and the outer break
			// stops at the first matching rate plan. Later plans are ignored, and the type and
			// renewal period come from that one product plan.
			for (ProductPlan productPlan : productPlans.getPlans()) {
				if (rp.getProductRatePlanId().equals(productPlan.getId())) {
					activeProductPlan = productPlan;
					activePlan = new LicensePlan();
					activePlan.setId(rp.getId());
					activePlan.setName(rp.getName());
					activePlan.setDescription(productPlan.getDescription());
					activePlan.setProductName(productPlan.getProductName());
					activePlan.setProductSKU(productPlan.getProductSKU());
					activePlan.setProductId(productPlan.getProductId());
					activePlan.setProductPlanId(productPlan.getId());
					license.setType(productPlan.getType().toString());
					license.setRenewalPeriod(productPlan.getRenewalPeriod());
					break;
				}
			}
			if (activePlan != null) {
				break;
			}
		}
		if (activePlan == null || activeProductPlan == null) {
			throw new Exception("There is no known active Rate Plan for subscription");
		}
		// Charge details are read only for paid licenses. Other licenses keep a plan with no
		// charges.
		if (license.getType() == License.LicenseType.PAID) {
			QueryResult chargesResult = null;
			try {
				// IsLastSegment=true restricts the results to each charge's last segment, so its
				// quantity and price are the latest ones.
				chargesResult = zm.getApiHandle().zQuery(
						"SELECT Id,ProductRatePlanChargeId,Quantity,Price "
					  + "FROM RatePlanCharge "
					  + "WHERE RatePlanId='" + activePlan.getId() + "' "
					  + "AND IsLastSegment=true");
			} catch(Exception e) {
				ZManager.getLogger().error("Error quering RatePlanCharge from Mirilio", e);
				throw e;
			}	
			for (ZObject zrpc : chargesResult.getRecords()) {
				RatePlanCharge rpc = (RatePlanCharge)zrpc;	
				if (rpc == null) {
					continue;
				}
				LicensePlanCharge lc = new LicensePlanCharge();
				lc.setId(rpc.getId());
				lc.setUnitPrice(rpc.getPrice());
				lc.setProductPlanChargeId(rpc.getProductRatePlanChargeId());
				lc.setQuantity(rpc.getQuantity());
				activePlan.addCharge(lc);
			}
		}
		license.setActivePlan(activePlan);
		// Resource counts are derived from the product plan's charge definitions, not from the
		// subscription charges read above.
		license.countResources(activeProductPlan.getCharges());
		license.setSuccess(true);
		return license;
	}
	
	/**
	 * Finds this subscription's rate plan created from the given product rate plan. It throws when
	 * there is none, so AmendManager's update stops before building an amendment.
	 */
	public RatePlan getRatePlan(Subscription subscription, String productRatePlanId) throws Exception {
		QueryResult activeResult = null;
		try {
			activeResult = zm.getApiHandle().zQuery(
					"SELECT Id "
				  + "FROM RatePlan "
				  + "WHERE SubscriptionId='" + subscription.getId() + "' "
				  + "AND ProductRatePlanId='" + escape(productRatePlanId) + "' "
				  + "LIMIT 1");
		} catch(Exception e) {
			ZManager.getLogger().error("Error quering RatePlan from Mirilio", e);
			throw e;
		}
		if (activeResult.getSize() == 0) {
			throw new Exception("No active rate plan");
		}
		RatePlan arp = (RatePlan)activeResult.getRecords()[0];
		if (arp == null) {
			throw new Exception("No active rate plan");
		}
		return arp;
	}
	
	/**
	 * Returns the last segment of the charge created from the given product charge within the rate
	 * plan, whose quantity AmendManager then increases. It throws when no such segment exists.
	 */
	public RatePlanCharge getRatePlanCharge(String ratePlanId, String productRatePlanChargeId) throws Exception {
		QueryResult activeResult = null;
		try {
			activeResult = zm.getApiHandle().zQuery(
					"SELECT Id,Quantity "
				  + "FROM RatePlanCharge "
				  + "WHERE RatePlanId='" + escape(ratePlanId) + "' "
				  + "AND ProductRatePlanChargeId='" + escape(productRatePlanChargeId) + "' "
				  + "AND IsLastSegment=true "
				  + "LIMIT 1");
		} catch(Exception e) {
			ZManager.getLogger().error("Error quering RatePlanCharge from Mirilio", e);
			throw e;
		}
		if (activeResult.getSize() == 0) {
			throw new Exception("No active rate plan charge");
		}
		RatePlanCharge arpc = (RatePlanCharge)activeResult.getRecords()[0];
		if (arpc == null) {
			throw new Exception("No active rate plan charge");
		}
		return arpc;
	}
}
