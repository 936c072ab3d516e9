package com.dorrinia.workspace.billing;

/**
 * Account status code
 */
public enum AccountStatus {
    /**
     * Account is free
     */
    FREE("free"),

    /**
     * Account is paid
     */
    PAID("paid"),

    /**
     * Account was expired but is in grace period
     */
    EXPIRED_GRACE("expired_grace"),

    /**
     * Account was expired and licence limit was hit
     */
    EXPIRED_LIMIT("expired_limit"),

    /**
     * Account is blocked
     */
    BLOCKED("blocked");

    /**
     * code of account
     */
    private String code;

    /**
     * Constructor
     *
     * @param code account code
     */
    private AccountStatus(String code) {
        this.code = code;
    }

    /**
     * Returns status code
     *
     * @return status code
     */
    public String toString() {
        return code;
    }

    /**
     * Returns true if this is freemium account
     *
     * @return true if this is freemium
     */
    public boolean isFreemium() {
        // Only FREE counts as freemium, so this is always the exact opposite of isPaid.
        return this.equals(AccountStatus.FREE);
    }

    /**
     * Returns true if account is paid
     *
     * @return true if account is paid
     */
    public boolean isPaid() {
        // Every status other than FREE counts as paid, including EXPIRED_GRACE, EXPIRED_LIMIT and
        // BLOCKED.
        return !this.equals(AccountStatus.FREE);
    }

    /**
     * Returns true if account is blocked (either BLOCKED or EXPIRED_LIMIT
     * states)
     *
     * @return true if account is blocked
     */
    public boolean isBlocked() {
        return this.equals(AccountStatus.EXPIRED_LIMIT) ||
                this.equals(AccountStatus.BLOCKED);
    }

    /**
     * Get account status from status code
     *
     * @param value status value
     * @return status
     */
    public static AccountStatus getValueOf(String value) {
        // Accepts either the constant name or the lower-case code, so "PAID" and "paid" both give
        // PAID.
        for (AccountStatus status : AccountStatus.values()) {
            if (status.name().equals(value)
                    || status.toString().equals(value)) {
                return status;
            }
        }

        // A null or unknown value never matches and ends here.
        throw new IllegalArgumentException(String
                .format("No such value %s", value));
    }
}
