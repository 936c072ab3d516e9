/*
 * Collects upgrade options with a success flag, error text and an optional license result. Its two
 * sorts reorder the option list in place.
 */
package com.dorrinia.zilla.model;

import com.dorrinia.zilla.model.ProductPlanCharge.ChargeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class UpgradeOptions {
    private boolean success;
    private String error;
    private List<UpgradeOption> options;
    private LicenseResult license = null;
    
    public UpgradeOptions() {
        options = new ArrayList<UpgradeOption>();        
    }
    
    public boolean isSuccess() {
        return success;
    }
    
    public void setSuccess(boolean success) {
        this.success = success;
    }
    
    public String getError() {
        return error;
    }
    
    public void setError(String error) {
        this.error = error;
    }
    
    @JsonProperty("options")
    public List<UpgradeOption> getOptions() {
        return options;
    }
    
    /**
     * Appends without any check, so duplicates and null are kept in insertion order.
     */
    public void addOption(UpgradeOption option) {
        this.options.add(option);
    }
    
    @JsonProperty("license")
    public LicenseResult getLicense() {
        return license;
    }
    
    public void setLicense(LicenseResult license) {
        this.license = license;
    }
    
    /**
     * Orders by renewal period ascending, e.g. periods 12, 1, 3 become 1, 3, 12.
     */
    public void sortByPeriod() {
        Collections.sort(options, new Comparator<UpgradeOption>() {
            public int compare(UpgradeOption a, UpgradeOption b) {
                return (a.getRenewalPeriod() - b.getRenewalPeriod());
            }
        });        
    }
    
    /**
     * Puts USER charges before STORAGE charges, then orders users ascending by user count and
     * storage ascending by storage amount. Any other pairing of types compares equal.
     * Collections.sort is stable, so calling sortByPeriod first keeps period order among options
     * this comparator treats as equal.
     */
    public void sortByType() {        
        Collections.sort(options, new Comparator<UpgradeOption>() {
            public int compare(UpgradeOption a, UpgradeOption b) {
                if (a.getType().equals(ChargeType.USER) && b.getType().equals(ChargeType.STORAGE)) return -1;
                if (a.getType().equals(ChargeType.STORAGE) && b.getType().equals(ChargeType.USER)) return 1;
                if (a.getType().equals(b.getType()))
                {
                   if (a.getType().equals(ChargeType.USER)) return a.getUsers() - b.getUsers();
                   if (a.getType().equals(ChargeType.STORAGE)) return a.getStorage() - b.getStorage();
                }
                return 0;
            }
        });         
    }
    
}
