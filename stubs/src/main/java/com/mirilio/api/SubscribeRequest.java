/*
 * Stand-in for the billing service's SubscribeRequest call object, which no registry serves (see MirilioService).
 */
package com.mirilio.api;

import com.mirilio.api.object.Account;

public class SubscribeRequest {

    private Account account;
    private SubscribeOptions subscribeOptions;
    private SubscriptionData subscriptionData;

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public SubscribeOptions getSubscribeOptions() {
        return subscribeOptions;
    }

    public void setSubscribeOptions(SubscribeOptions subscribeOptions) {
        this.subscribeOptions = subscribeOptions;
    }

    public SubscriptionData getSubscriptionData() {
        return subscriptionData;
    }

    public void setSubscriptionData(SubscriptionData subscriptionData) {
        this.subscriptionData = subscriptionData;
    }
}
