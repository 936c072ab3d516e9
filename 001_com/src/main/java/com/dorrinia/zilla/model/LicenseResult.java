/*
 * Carries the licence screen's answer as JSON: success or error, the licence, a status text, and
 * users and storage both in use and allowed, so the page can set each used value against its
 * limit. The counts are longs because storage is counted in bytes, which can pass the int range.
 */
package com.dorrinia.zilla.model;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Response for the licence screen: the billing licence with the tenant's use and limits.
 */
public class LicenseResult {
    private boolean success;
    private String error;
    private License license;
    private String status;
    /**
     * The used and limit counts start at 0 when no setter is called, so an unset limit reads as 0
     * rather than as missing.
     */
    private long usedUsers;
    private long usedStorage;
    private long limitUsers;
    private long limitStorage;
    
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
    
    @JsonProperty("license")
    public License getLicense() {
        return license;
    }
    
    public void setLicense(License license) {
        this.license = license;
    }
    
    @JsonProperty("status")
    public String getStatus() {
        return status;
    }
    
    public void setStatus(String status) {
        this.status = status;
    }
    
    @JsonProperty("usedUsers")
    public long getUsedUsers() {
        return usedUsers;
    }
    
    public void setUsedUsers(long usedUsers) {
        this.usedUsers = usedUsers;
    }
    
    /**
     * Bytes in use.
     */
    @JsonProperty("usedStorage")
    public long getUsedStorage() {
        return usedStorage;
    }
    
    public void setUsedStorage(long usedStorage) {
        this.usedStorage = usedStorage;
    }
    
    @JsonProperty("limitUsers")
    public long getLimitUsers() {
        return limitUsers;
    }
    
    public void setLimitUsers(long limitUsers) {
        this.limitUsers = limitUsers;
    }
    
    /**
     * Bytes allowed.
     */
    @JsonProperty("limitStorage")
    public long getLimitStorage() {
        return limitStorage;
    }
    
    public void setLimitStorage(long limitStorage) {
        this.limitStorage = limitStorage;
    }
}
