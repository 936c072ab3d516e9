/*
 * Answers, without requiring authentication, whether the current tenant may invite another user.
 * The check runs in the tenant's context through MultitenantEnvironment and inside a
 * TransactionUnit, and reads the account status and user counts from the injected LicenseHolder.
 * An error passed to the transaction's onError is captured and rethrown once start returns.
 */
package com.dorrinia.workspace.api.admin;

import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.billing.AccountStatus;
import com.dorrinia.workspace.licensing.LicenseHolder;
import com.dorrinia.workspace.multitenancy.MultitenantEnvironment;
import com.dorrinia.workspace.multitenancy.MultitenantWorkUnit;
import com.dorrinia.workspace.multitenancy.Tenant;
import com.dorrinia.workspace.multitenancy.TenantStorage;
import com.dorrinia.workspace.utils.TransactionUnit;

import javax.inject.Inject;

import org.hibernate.Session;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudLicensingHandler extends APIHandler {
    private LicenseHolder license;
    private MultitenantEnvironment environment;
    private TenantStorage storage;
    
    @Inject
    public void setCloudProperties(LicenseHolder license) {
        this.license = license;
    }
    
    @Inject
    public void setEnvironment(MultitenantEnvironment environment) {
        this.environment = environment;
    }
    
    @Inject
    public void setTenantStorage(TenantStorage storage) {
        this.storage = storage;
    }
    
    @APICall(method = "User.isInviteAllowed", authRequired = false)
    public JSONObject isInviteAllowed(final JSONObject params) throws JSONException, Exception {
        Tenant tenant = storage.getCurrent();
        JSONObject result = environment.doWorkInContextOf(tenant, new MultitenantWorkUnit<JSONObject>() {
            // Holds the error captured by the inner unit's onError so doWork can rethrow it. It is
            // a field because the anonymous transaction cannot assign to a local variable of
            // doWork.
            Exception exception = null;
            @Override
            public JSONObject doWork(Tenant currentTenant) throws Exception {
                TransactionUnit tu = new TransactionUnit() {
                    private JSONObject result = new JSONObject();
                    
                    @Override
                    protected void process(Session session) throws Exception {
                        AccountStatus accountStatus = license.getAccountStatus();
                        // Freemium accounts are always allowed. Otherwise the account must not be
                        // blocked and must have a free seat; for example, max 10 with 10 current
                        // gives false. The && binds before the ||.
                        result.put("allowed", accountStatus.isFreemium() || !accountStatus.isBlocked() && license.getMaxUsers() > license.getCurrentUsersCount());
                    }

                    @Override
                    public JSONObject getResult() {
                        return result;
                    }
                    
                    @Override
                    protected void onError(Exception ex) {
                        super.onError(ex);
                        exception = ex;
                    }
                };
                
                tu.start();
                // The result is read first, but a captured error still wins and is thrown instead.
                JSONObject result = (JSONObject) tu.getResult();
                if(exception != null) {
                    throw exception;
                }
                return result;
            }
        });
        return result;
    }
}
