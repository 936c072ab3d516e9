package com.dorrinia.workspace.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorrinia.workspace.cloud.ZooKeeperServerRule;
import com.dorrinia.workspace.multitenancy.Tenant;
import com.dorrinia.zilla.util.ZManager;
import com.mirilio.api.object.Account;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * The billing portal's backend and the credit-card form callback, against the billing stand-in with
 * the credentials ZooKeeper holds.
 */
public class BillingApiTest {

    private static final String ZMANAGER = "z_enabled=true\nuse_sandbox=true\nz_password=pw\nz_apikey=api-key\nz_login=";

    @Rule
    public ZooKeeperServerRule zk = new ZooKeeperServerRule();

    private MirilioProvider provider;
    private String accountId;

    @Before
    public void setUp() throws Exception {
        // a billing tenant of this test's own on the stand-in
        zk.put("zmanager/properties", ZMANAGER + "billing-" + UUID.randomUUID());
        provider = new MirilioProvider();
        provider.setZook(zk.zook());
        ZManager zm = provider.getManager();
        zm.connectZApi();
        Account account = new Account();
        account.setField("Name", "Acme");
        account.setField("AccountNumber", "acme");
        account.setField("Status", "Active");
        accountId = zm.getApiHandle().zCreate(account);
    }

    @Test
    public void portalShowsTheTenantsAccount() throws Exception {
        BillingApi api = new BillingApi(provider, new Tenant("acme", "s1", "ws_acme"));
        try {
            JSONObject summary = new JSONObject(api.getCompleteSummary(null).getJSON());
            assertEquals("Acme", summary.getString("name"));
            assertTrue(summary.getBoolean("success"));
        } finally {
            api.close();
        }
    }

    @Test
    public void portalFailsForTenantWithoutAccount() throws Exception {
        try {
            new BillingApi(provider, new Tenant("other", "s1", "ws_other"));
            fail();
        } catch (Exception ex) {
            assertEquals("Failed to load subscription information, please try again later.", ex.getMessage());
        }
    }

    @Test(expected = Exception.class)
    public void billingIsOffUnlessEnabled() throws Exception {
        zk.put("zmanager/properties", ZMANAGER.replace("z_enabled=true\n", "") + "billing-" + UUID.randomUUID());
        provider.getManager();
    }

    @Test
    public void creditCardCallbackNeedsSignatureFreshTimestampAndAccount() throws Exception {
        long now = System.currentTimeMillis();
        assertTrue(verify(callback(now, accountId), null));
        assertFalse(verify(callback(now, accountId), "forged"));
        assertFalse(verify(callback(now - 6 * 60 * 1000, accountId), null));
        assertFalse(verify(callback(now, "no-such-account"), null));
    }

    private Map<String, String> callback(long timestamp, String account) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", "pm-1");
        params.put("tenantId", "10");
        params.put("timestamp", Long.toString(timestamp));
        params.put("token", "tok");
        params.put("field_passthrough1", account);
        params.put("success", "true");
        return params;
    }

    private boolean verify(final Map<String, String> params, String token) throws Exception {
        String signed = "id=pm-1&tenantId=10&timestamp=" + params.get("timestamp") + "&token=tok";
        params.put("responseSignature", Base64.encodeBase64String(DigestUtils.md5Hex(signed + "api-key").getBytes("UTF-8"))
                .replace('+', '-').replace('/', '_'));
        if (token != null) {
            params.put("token", token);
        }
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("getParameter")) {
                            return params.get(args[0]);
                        }
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
        BillingApi api = new BillingApi(provider);
        try {
            return api.verifyCreditCardCallback(request);
        } finally {
            api.close();
        }
    }
}
