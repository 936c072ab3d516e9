package com.dorrinia.zilla.controller;

import com.dorrinia.zilla.model.License;
import com.dorrinia.zilla.model.LicenseResult;
import com.dorrinia.zilla.model.ProductPlan;
import com.dorrinia.zilla.model.ProductPlanCharge;
import com.dorrinia.zilla.model.ProductPlans;
import com.dorrinia.zilla.model.UpgradeOption;
import com.dorrinia.zilla.model.UpgradeOptions;
import com.dorrinia.zilla.util.ZManager;

/**
 * Manage available upgrade options for particular license
 * 
 */
public class UpgradeOptionsManager {

    private ZManager zm;
    
    /**
     * Constructor of this Manager
     * @param zmanager Instance of current ZManager
     */
    public UpgradeOptionsManager(ZManager zmanager) {
        zm = zmanager;
    }
    
    /**
     * Retrieve list of currently available upgrade options for specified user data
     * @param license Entity object representing particular user data and his or her current license
     * @return UpgradeOptions object listing all available upgrade options
     * @throws Exception if there is any problem while getting upgrade options
     */
    public UpgradeOptions getCachedUpgradeOptions(LicenseResult license) throws Exception {
        // Goes through the shared one-hour cache, so newly changed plans may not show until it
        // expires or is invalidated.
        ProductPlanManager ppm = new ProductPlanManager(zm);
        ProductPlans plans = ppm.getCachedProductPlans();
        return getUpgradeOptions(plans, license);
    }
    
    /**
     * Retrieve list of currently available upgrade options for specified user data
     * @param license Entity object representing particular user data and his or her current license
     * @return UpgradeOptions object listing all available upgrade options
     * @throws Exception if there is any problem while getting upgrade options
     */
    public UpgradeOptions getUpgradeOptions(LicenseResult license) throws Exception {
        ProductPlanManager ppm = new ProductPlanManager(zm);
        // Bypasses the cache and runs every Mirilio query on each call.
        ProductPlans plans = ppm.getProductPlans();
        return getUpgradeOptions(plans, license);
    }        
    
    /**
     * Retrieve valid upgrade options from provided all plans data for specified account status
     * @param plans All available product plans
     * @param licenseResult The account's license data
     * @return Valid upgrade options from provided plans for given account license
     * @throws Exception if there are no upgrade options
     */
    private UpgradeOptions getUpgradeOptions(ProductPlans plans, LicenseResult licenseResult) throws Exception {
        UpgradeOptions options = new UpgradeOptions();
        License license = licenseResult.getLicense();
        
        // A license that is neither free trial nor paid gets no options and ends in the exception
        // below.
        if (license.isFreeTrial()) {
            for (ProductPlan pp : plans.getPlans()) {
                if (pp.isFreeToPaidUpgradePlan()) {
                    for (ProductPlanCharge ppc : pp.getCharges()) {
                        if (ppc.isUserCharge() && ppc.isSelectable()) {
                            
                            // The cast drops any fractional part of the used user count; the
                            // default and the minimum are both set to it, so a trial cannot
                            // upgrade to fewer users than it already uses.
                            int defaultAmount = (int) licenseResult.getUsedUsers();
                            UpgradeOption option = new UpgradeOption(ppc);
                            option.setRenewalPeriod(pp.getRenewalPeriod());
                            option.setDefaultAmount(defaultAmount);
                            option.setMinAmount(defaultAmount);
                            option.setQuantifiable(true);
                            option.setOperation(UpgradeOption.OperationType.NEW);
                            options.addOption(option);
                        }
                    }
                }
            }
            // Trial options are ordered by renewal period, while paid options are ordered by type.
            options.sortByPeriod();
        } else if (license.isPaid()) {
            for (ProductPlan pp : plans.getPlans()) {
                if (pp.isPaidUpgradePlan(license)) {
                    for (ProductPlanCharge ppc : pp.getCharges()) {
                        if (ppc.isSelectable()) {
                            UpgradeOption option = new UpgradeOption(ppc);
                            // Paid upgrades take the unit price from the license's own pricing
                            // instead of the catalog tier price.
                            option.setUnitPrice(license.getUserUnitPrice(ppc));                            
                            option.setRenewalPeriod(pp.getRenewalPeriod());
                            // ADD operations buy extra units on top of the current license, so at
                            // least one unit is required.
                            option.setDefaultAmount(1);
                            option.setMinAmount(1);
                            option.setQuantifiable(true);
                            option.setOperation(UpgradeOption.OperationType.ADD);
                            options.addOption(option);
                        }
                    }
                }
            }
            options.sortByType();
        }
        
        // An empty list is treated as an error rather than returned, so callers must handle an
        // exception for "no options".
        if (options.getOptions().isEmpty()) {
            throw new Exception("There are no known Upgrade Options to be selected");
        }
        
        options.setSuccess(true);
        options.setLicense(licenseResult);
        return options;
    }   
}
