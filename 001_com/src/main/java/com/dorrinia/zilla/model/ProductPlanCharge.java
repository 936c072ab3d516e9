package com.dorrinia.zilla.model;

import com.google.common.base.Strings;

import java.math.BigDecimal;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Catalogue charge of a product plan: the users or storage one unit buys and its unit price.
 */
public class ProductPlanCharge {
    
    /**
     * Tells what one unit buys. isUserCharge is the only test on it here.
     */
    public enum ChargeType {
        USER,
        STORAGE
    };
    
    private ChargeType type;
    private String id;
    private String planId;
    private String productId;
    private String name;
    private String description;
    private String UOM;
    private int users;
    private int storage;
    private boolean selectable;
    private BigDecimal unitPrice;
    
    @JsonProperty("type")
    public ChargeType getType() {
        return type;
    }
    
    public void setType(ChargeType type) {
        this.type = type;
    }
    
    /**
     * False for a null type as well as for STORAGE.
     */
    public boolean isUserCharge() {
        return type == ChargeType.USER;
    }
    
    @JsonProperty("id")
    public String getId() {
        return id;
    }
    
    public void setId(String id) {
        this.id = id;
    }
    
    @JsonProperty("planId")
    public String getPlanId() {
        return planId;
    }
    
    public void setPlanId(String planId) {
        this.planId = planId;
    }
    
    @JsonProperty("productId")
    public String getProductId() {
        return productId;
    }
    
    public void setProductId(String productId) {
        this.productId = productId;
    }
    
    @JsonProperty("name")
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    @JsonProperty("description")
    public String getDescription() {
        return description;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }
    
    @JsonProperty("UOM")
    public String getUOM() {
        return UOM;
    }
    
    public void setUOM(String UOM) {
        this.UOM = UOM;
    }
    
    /**
     * Users one unit of this charge buys.
     */
    @JsonProperty("users")
    public int getUsers() {
        return users;
    }
    
    public void setUsers(int users) {
        this.users = users;
    }
    
    /**
     * The text overloads take the catalogue's custom fields; see toInt for empty and decimal
     * values.
     */
    public void setUsers(String users) {
        this.users = toInt(users);
    }
    
    /**
     * Storage in GB one unit of this charge buys, per user for a USER charge.
     */
    @JsonProperty("storage")
    public int getStorage() {
        return storage;
    }
    
    public void setStorage(int storage) {
        this.storage = storage;
    }
    
    public void setStorage(String storage) {
        this.storage = toInt(storage);
    }
    
    @JsonProperty("selectable")
    public boolean isSelectable() {
        return selectable;
    }
    
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }
    
    /**
     * Null, "yes" or "YES " all leave the charge not selectable.
     */
    public void setSelectable(String selectable) {
        // Only the exact text "YES" selects, as for ProductPlan.
        this.selectable = "YES".equals(selectable);
    }
    
    @JsonProperty("unitPrice")
    public BigDecimal getUnitPrice() {
        return unitPrice;
    }
    
    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }
    
    /**
     * The catalogue's custom fields are text; an empty one counts as 0 and a decimal is cut to
     * its whole part.
     */
    private static int toInt(String value) {
        // Surrounding spaces are trimmed, so " 5 " gives 5 and "10.9" gives 10. Null or "" gives
        // 0. Whitespace only or non-numeric text throws NumberFormatException.
        return Strings.isNullOrEmpty(value) ? 0 : new BigDecimal(value.trim()).intValue();
    }
}
