/*
 * Wraps one billing-service session per request. Each constructor gets a manager from the
 * MirilioProvider and connects it. The tenant constructor also loads the tenant's billing account
 * into the account field, which most actions read for its id. Actions build manager objects on
 * that shared connection and turn the outcome into a JsonResponse. Any exception goes through
 * error, which logs it and wraps it as a JsonErrorResponse, while getLastPdf writes straight to
 * the servlet response. verifyCreditCardCallback is the other path that fills account, without a
 * tenant. close must be called when the caller is done, to release the connections.
 */
package com.dorrinia.workspace.billing;

import com.dorrinia.workspace.api.APITransactionProcessor;
import com.dorrinia.workspace.billing.licensing.CloudTenantLicense;
import com.dorrinia.workspace.billing.licensing.CloudTenantLicenseProvider;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.multitenancy.Tenant;
import com.dorrinia.zilla.controller.AmendManager;
import com.dorrinia.zilla.controller.UpgradeOptionsManager;
import com.dorrinia.zilla.model.CheckoutSummary;
import com.dorrinia.zilla.model.LicenseResult;
import com.dorrinia.zilla.model.UpgradeOptions;
import com.dorrinia.zilla.util.JsonErrorResponse;
import com.dorrinia.zilla.util.JsonResponse;
import com.dorrinia.zilla.util.ZManager;
import com.mirilio.api.object.Account;
import com.mirilio.api.object.Invoice;
import com.mirilio.zilla.controller.AccountManager;
import com.mirilio.zilla.controller.InvoiceManager;
import com.mirilio.zilla.controller.PaymentManager;
import com.mirilio.zilla.model.AmenderResult;
import com.mirilio.zilla.model.PaymentDetail;
import com.mirilio.zilla.model.ResponseAction;
import com.mirilio.zilla.model.SummaryAccount;
import com.mirilio.zilla.model.SummaryContact;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Date;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.DatatypeConverter;

import org.codehaus.jackson.map.ObjectMapper;
import org.hibernate.Session;

public class BillingApi {
    /**
     * Manager shared by every call on this instance; it is connected in the constructors and
     * released only by close.
     */
    private ZManager zm;
    /**
     * Billing account whose id the per-account actions use. It stays null after the one-argument
     * constructor until verifyCreditCardCallback assigns it, so account-based actions need one of
     * those two first.
     */
    private Account account = null;

    /**
     * Connects without loading an account; the card callback uses it, because there the account
     * comes from the request instead of a logged-in tenant.
     */
    public BillingApi(MirilioProvider mirilioProvider) throws Exception {
        this.zm = mirilioProvider.getManager();
        zm.connectZApi();
    }

    public BillingApi(MirilioProvider mirilioProvider, Tenant tenantOfCurrentUser) throws Exception {
        this.zm = mirilioProvider.getManager();
        zm.connectZApi();
        AccountManager am = new AccountManager(zm);
        // The tenant's public id is used as the billing account number, so the lookup depends on
        // the two being kept equal.
        account = am.getAccountByAccountNumber(tenantOfCurrentUser.getPublicId());
        if (account == null) {
            LogService.mainLogger().error(new StringBuilder().
                    append("Company with PublicId=").append(tenantOfCurrentUser.getPublicId()).
                    append(" tried to use SelfServicing but no ").
                    append("Mirilio account was found or it is not Active, ").
                    append("create new Mirilio account for company or run ").
                    append("migration tool.").
                    toString());
            // Only this generic message reaches the caller, while the detailed cause stays in the
            // log; BillingServlet puts this message into its error response.
            throw new Exception("Failed to load subscription information, please try again later.");
        }
    }

    /**
     * Releases the manager's connections; both servlets call this in a finally block after each
     * request.
     */
    public void close() {
        zm.closeConnections();
    }

    public JsonResponse updateContact(HttpServletRequest request) {
        SummaryContact update = new SummaryContact();
        update.setFirstName(request.getParameter("firstName"));
        update.setLastName(request.getParameter("lastName"));
        update.setAddress1(request.getParameter("address"));
        // The form has a single address field, so the second address line is always sent blank.
        update.setAddress2("");
        update.setCity(request.getParameter("city"));
        update.setPostalCode(request.getParameter("postalCode"));
        update.setState(request.getParameter("state"));
        update.setCountry(request.getParameter("country"));
        update.setWorkEmail(request.getParameter("workEmail"));
        update.setWorkPhone(request.getParameter("workPhone"));

        try {
            ResponseAction conResult = new AccountManager(zm).updateContact(
                    account.getId(), update);
            return new JsonResponse(conResult);
        } catch (Exception e) {
            return error("Unable to update Contact", e);
        }
    }

    public JsonResponse setFirstPaymentMethod(HttpServletRequest request) {
        try {
            // Passes null as the second argument; the account id comes from the field, which must
            // already have been set by verifyCreditCardCallback or the tenant constructor.
            ResponseAction result = new AccountManager(zm).
                    setFirstPaymentMethod(account.getId(), null);
            return new JsonResponse(result);
        } catch (Exception e) {
            return error("Unable to set first payment method", e);
        }
    }

    /**
     * Reads license data inside an APITransactionProcessor, whose process method receives a
     * Hibernate session. The outcome comes back through the processor's result: either a
     * LicenseResult or the exception handed to onError. That exception is rethrown here, so
     * callers see an ordinary failure.
     */
    private LicenseResult getLicenseResult(
            final CloudTenantLicenseProvider licenseMananger) throws Exception {
        APITransactionProcessor tp = new APITransactionProcessor() {
            protected void process(Session session) throws Exception {
                LicenseResult licenseResult = new LicenseResult();

                CloudTenantLicense license = licenseMananger.getMirilioLicense();
                // A failed license lookup is not thrown; it yields a LicenseResult with success
                // false and the lookup's error, so callers must check isSuccess.
                if (!license.getMirilioLicense().isSuccess()) {
                    licenseResult.setSuccess(false);
                    licenseResult.setError(license.getMirilioLicense().getError());
                } else {
                    // update is called only on a successful lookup, and before any usage or limit
                    // getter below.
                    license.update();
                    licenseResult.setLicense(license.getMirilioLicense());
                    licenseResult.setUsedStorage(license.getUsedSpaceBytes());
                    licenseResult.setUsedUsers(license.getUsedUsers());
                    licenseResult.setStatus(license.getAccountStatus().toString());
                    licenseResult.setLimitStorage(license.getMaxSpaceBytes());
                    licenseResult.setLimitUsers(license.getMaxUsers());
                    licenseResult.setSuccess(true);
                }

                // Assigns the processor's result, not the local variable declared after start;
                // this is the value read back through getResult below.
                result = licenseResult;
            }

            protected void onError(Exception ex) {
                result = ex;
            }
        };

        tp.start();

        // Holds either the LicenseResult from process or the exception from onError; the cast
        // below assumes nothing else is stored.
        Object result = tp.getResult();
        if (result instanceof Exception) {
            throw (Exception) result;
        } else {
            return (LicenseResult) result;
        }
    }

    public JsonResponse getLicense(CloudTenantLicenseProvider licenseMananger) {
        try {
            return new JsonResponse(getLicenseResult(licenseMananger));
        } catch (Exception e) {
            return error("Unable to get license data from Mirilio", e);
        }
    }

    /**
     * Upgrade options depend on the current license. A failed license lookup yields options with
     * success false that carry the license error. A failure while fetching the options gets its
     * own message, separate from the outer one used for license failures.
     */
    public JsonResponse getUpgradeOptions(
            CloudTenantLicenseProvider licenseMananger) {
        try {
            LicenseResult license = getLicenseResult(licenseMananger);
            UpgradeOptions options;
            if (license.isSuccess()) {
                try {
                    options = new UpgradeOptionsManager(zm).
                            getCachedUpgradeOptions(license);
                } catch (Exception e) {
                    return error("Unable to get upgrade options from Mirilio",
                            e);
                }
            } else {
                options = new UpgradeOptions();
                options.setSuccess(false);
                options.setError(license.getError());
            }
            return new JsonResponse(options);
        } catch (Exception e) {
            return error("Unable to get license data from Mirilio", e);
        }
    }

    /**
     * Builds a CheckoutSummary from the chargeId, chargeQty and operation parameters. On success
     * it adds the invoice amount, default payment method and contact, so one reply holds
     * everything the checkout shows. A missing or non-numeric chargeQty makes parseInt throw,
     * which ends in the generic preview error.
     */
    public JsonResponse previewChargeSummary(HttpServletRequest request) {
        try {
            CheckoutSummary summary = new CheckoutSummary();
            summary.setChargeId(request.getParameter("chargeId"));
            summary.setChargeQty(Integer.parseInt(request.getParameter("chargeQty")));
            summary.setOperation(request.getParameter("operation"));

            // Same AmendManager call as in processChargeSummary except for the final argument,
            // which is true here.
            AmenderResult preview = new AmendManager(zm).upgrade(account.getId(), summary, true);
            if (!preview.isSuccess()) {
                summary.setSuccess(false);
                summary.setError(preview.getError());
            } else {
                summary.setInvoiceAmount(preview.getInvoiceAmount());
                AccountManager am = new AccountManager(zm);
                PaymentDetail payment = am.getDefaultPaymentMethod(account.getId());
                summary.setPayment(payment);
                SummaryContact contact = am.getContact(account.getId());
                summary.setContact(contact);
                summary.setSuccess(true);
            }
            return new JsonResponse(summary);
        } catch (Exception e) {
            return error("Error previewing upgrade summary from Mirilio", e);
        }
    }


    /**
     * The summary comes back as JSON in the chargeSummary parameter, so the client sends the
     * fields that are applied, with false as the final argument.
     */
    public JsonResponse processChargeSummary(HttpServletRequest request) {
        String jsonSummary = request.getParameter("chargeSummary");
        CheckoutSummary summary;
        try {
            ObjectMapper mapper = new ObjectMapper();
            summary = mapper.readValue(jsonSummary, CheckoutSummary.class);
        } catch (Exception e) {
            return error("Error reading upgrade request, malformed request.", e);
        }
        // Jackson returns null when the parameter holds the JSON literal null. That case falls
        // through to the message below, which is not logged because no cause is passed.
        if (summary != null) {
            try {
                AmenderResult result = new AmendManager(zm).upgrade(account.getId(), summary, false);
                return new JsonResponse(result);
            } catch (Exception e) {
                return error("Error while upgrading subscription.", e);
            }
        }
        return error("Unexpected error, please refresh the page.", null);
    }

    public JsonResponse getCompleteSummary(HttpServletRequest request) {
        try {
            SummaryAccount summary = new AccountManager(zm).getCompleteDetail(
                    account.getId());
            return new JsonResponse(summary);
        } catch (Exception e) {
            return error("Error getting complete account summary from Mirilio", e);
        }
    }

    public JsonResponse getPaymentMethodSummary(HttpServletRequest request) {
        try {
            SummaryAccount summary = new AccountManager(zm).getPaymentMethodDetail(
                    account.getId());
            return new JsonResponse(summary);
        } catch (Exception e) {
            return error("Error getting payment method summary from Mirilio", e);
        }
    }

    public JsonResponse getExistingIframeSrc(HttpServletRequest request) {
        // Boolean.valueOf gives true only for the text true, in any letter case; a missing or any
        // other value means false.
        boolean retainValues = Boolean.valueOf(request.getParameter(
                "retainValues"));
        try {
            ResponseAction iframeResp = new PaymentManager(zm).
                    getExistingIframeSrc(account.getId(), retainValues);
            return new JsonResponse(iframeResp);
        } catch (Exception e) {
            return error("Error getting payment method iframe from Mirilio", e);
        }
    }

    public JsonResponse removePaymentMethod(HttpServletRequest request) {
        String pmId = request.getParameter("pmId");
        try {
            ResponseAction resp = new PaymentManager(zm).
                    removePaymentMethod(account.getId(), pmId);
            return new JsonResponse(resp);
        } catch (Exception e) {
            return error("Unable to remove payment method", e);
        }
    }

    public JsonResponse changeDefaultPaymentMethod(HttpServletRequest request) {
        String pmId = request.getParameter("pmId");
        try {
            ResponseAction resp = new PaymentManager(zm).
                    changePaymentMethod(account.getId(), pmId);
            return new JsonResponse(resp);
        } catch (Exception e) {
            return error("Unable to change default payment method", e);
        }
    }

    /**
     * Sends the last invoice as a PDF attachment named after its invoice number, with the body
     * decoded from base64. Returning right after the write keeps the fallback text below from
     * being appended.
     */
    public void getLastPdf(HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        try {
            Invoice inv = new InvoiceManager(zm).getLastInvoicePdf(
                    account.getId());
            if ((inv != null) && (inv.getBody() != null)) {
                response.setContentType("application/pdf");
                response.setHeader("Content-disposition", "attachment; filename=" +
                        inv.getInvoiceNumber() + ".pdf");
                ServletOutputStream pdfOutput = response.getOutputStream();
                pdfOutput.write(ZManager.decodeBase64(inv.getBody()));
                return;
            }
        } catch (Exception e) {
            LogService.mainLogger().error(
                    "Error generating latest invoice PDF from Mirilio", e);
        }
        // Reached when there is no invoice, the invoice has no body, or an exception occurred; the
        // client then gets a plain text message on the same stream.
        ServletOutputStream output = response.getOutputStream();
        output.println("Error generating latest invoice PDF from Mirilio");
    }

    /**
     * Checks a card-form callback in three ways: it rebuilds the signature, checks the timestamp's
     * age and loads the account named in field_passthrough1. As a side effect the loaded account
     * replaces the account field, which setFirstPaymentMethod then uses. It returns true only when
     * all three checks pass.
     */
    public boolean verifyCreditCardCallback(HttpServletRequest request)
            throws Exception {
        String apiSecurityKey = zm.getProperty("z_apikey");
        String accountId = request.getParameter("field_passthrough1");

        /*
         * Concatenate strings required to generate signature
         */
        String queryString = "id=" + request.getParameter("id") + "&" +
                "tenantId=" + request.getParameter("tenantId") + "&" +
                "timestamp=" + request.getParameter("timestamp") + "&" +
                "token=" + request.getParameter("token");

        // The z_apikey value is appended after the id, tenantId, timestamp and token pairs, in
        // that order; changing the order or the separators changes every signature.
        String queryStringToHash = queryString + apiSecurityKey;

        /*
         * Encode using md5 algorithm
         */
        byte[] queryStringToSignInBytes = queryStringToHash.getBytes("UTF-8");
        MessageDigest md5Digester = MessageDigest.getInstance("MD5");
        byte[] hashedQueryString = md5Digester.digest(
                queryStringToSignInBytes);

        /*
         * Base64 needs hex in String, padded to 32 chars and encoded as bytes.
         */
        String hashedStringInHex = new BigInteger(1, hashedQueryString).
                toString(16);
        // BigInteger drops leading zeros, but an MD5 digest is 16 bytes, or 32 hex digits. A
        // digest whose first byte is 0x0a prints as 31 digits starting with a, and is padded back
        // to 0a followed by the rest.
        while (hashedStringInHex.length() < 32) {
            hashedStringInHex = "0" + hashedStringInHex;
        }

        // Base64 is applied to the ASCII bytes of the hex text, not to the raw digest, so 32 hex
        // characters become 44 base64 characters.
        String hashedQueryStringBase64ed = DatatypeConverter.printBase64Binary(
                hashedStringInHex.getBytes());

        /*
         * Replace url unfriendly chars
         */
        hashedQueryStringBase64ed = hashedQueryStringBase64ed.replace('+', '-');
        // Maps to the URL-safe alphabet; any trailing = padding is left as is.
        hashedQueryStringBase64ed = hashedQueryStringBase64ed.replace('/', '_');

        /*
         * Make checks
         */
        boolean signatureClear = hashedQueryStringBase64ed.
                equals(request.getParameter("responseSignature"));
        // Compares epoch milliseconds, so 300000 allows five minutes: a timestamp 299999 ms old
        // passes and one 300001 ms old fails. A missing or non-numeric timestamp makes parseLong
        // throw out of this method.
        boolean timestampClear = new Date().getTime() -
                Long.parseLong(request.getParameter("timestamp")) <= 300000;
        AccountManager am = new AccountManager(zm);
        // Replaces any account loaded earlier on this instance.
        account = am.getAccount(accountId);
        boolean accountClear = account != null;
        return signatureClear && timestampClear && accountClear;
    }

    /**
     * Logs only when there is a cause, so errors built with null reach the client but not the log.
     */
    private JsonResponse error(String error, Exception cause) {
        if (cause != null) {
            LogService.mainLogger().error(error, cause);
        }
        return new JsonErrorResponse(error, cause);
    }
}
