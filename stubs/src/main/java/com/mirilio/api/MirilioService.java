/*
 * Stand-in for the billing service behind com.mirilio.api, which no registry serves. It keeps one store per endpoint
 * and login and acts on it for the calls the client (com.mirilio.zilla.util.ZApi) makes: create, update,
 * delete, query (select fields, from one object type, where comparisons joined by AND/OR, limit), subscribe and
 * amend. It takes no payments: every invoice it raises stays unpaid (balance = amount) and no payment method exists
 * unless a caller creates one. The stores are kept in memory, and in the file that the system property
 * com.mirilio.api.store names, if set, so that several programs share them: read at login, written after each change.
 */
package com.mirilio.api;

import com.mirilio.api.object.Account;
import com.mirilio.api.object.Amendment;
import com.mirilio.api.object.Invoice;
import com.mirilio.api.object.InvoiceItem;
import com.mirilio.api.object.RatePlan;
import com.mirilio.api.object.RatePlanCharge;
import com.mirilio.api.object.Subscription;
import com.mirilio.api.object.ZObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MirilioService implements Serializable {

    private static final String STORE_FILE = System.getProperty("com.mirilio.api.store");
    private static final Map<String, MirilioService> services = new HashMap<String, MirilioService>();
    /** When the store file was last read or written here */
    private static long storeModified;

    private final String key;
    private final String password;
    private final Map<String, List<ZObject>> store = new HashMap<String, List<ZObject>>();
    private int invoiceCount = 0;

    private MirilioService(String key, String password) {
        this.key = key;
        this.password = password;
    }

    /**
     * The first login of a user on an endpoint opens its store; later logins must give the same password.
     */
    public static synchronized MirilioService login(String endpoint, String user, String password) throws Exception {
        if (user == null || user.isEmpty() || password == null || password.isEmpty()) {
            throw new Exception("Invalid login. User name and password do not match.");
        }
        if (STORE_FILE != null && new File(STORE_FILE).lastModified() != storeModified) {
            // another program has written the file
            services.clear();
            services.putAll(read());
            storeModified = new File(STORE_FILE).lastModified();
        }
        String key = endpoint + " " + user;
        MirilioService service = services.get(key);
        if (service == null) {
            service = new MirilioService(key, password);
            services.put(key, service);
        } else if (!service.password.equals(password)) {
            throw new Exception("Invalid login. User name and password do not match.");
        }
        return service;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, MirilioService> read() throws Exception {
        if (!new File(STORE_FILE).exists()) {
            return new HashMap<String, MirilioService>();
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(STORE_FILE))) {
            return (Map<String, MirilioService>) in.readObject();
        }
    }

    /*
     * Writes this store into the store file, keeping the others the file holds
     */
    private void save() throws Exception {
        if (STORE_FILE == null) {
            return;
        }
        synchronized (MirilioService.class) {
            Map<String, MirilioService> saved = read();
            saved.put(key, this);
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(STORE_FILE))) {
                out.writeObject(saved);
            }
            storeModified = new File(STORE_FILE).lastModified();
        }
    }

    public synchronized String create(ZObject obj) throws Exception {
        if (obj.getId() != null) {
            throw new Exception("Id must not be set on create");
        }
        ZObject stored = copy(obj, obj.getFieldNames());
        stored.setId(UUID.randomUUID().toString().replace("-", ""));
        if (stored.getField("CreatedDate") == null) {
            stored.setField("CreatedDate", Calendar.getInstance());
        }
        records(type(obj)).add(stored);
        save();
        return stored.getId();
    }

    /**
     * Sets the fields the object carries; fields it leaves unset keep their values.
     */
    public synchronized String update(ZObject obj) throws Exception {
        ZObject stored = find(type(obj), obj.getId());
        for (String field : obj.getFieldNames()) {
            stored.setField(field, obj.getField(field));
        }
        save();
        return stored.getId();
    }

    public synchronized void delete(String type, String id) throws Exception {
        records(type).remove(find(type, id));
        save();
    }

    /**
     * Answers "SELECT f1,f2 FROM Type [WHERE f op value {AND|OR} ...] [LIMIT n]" (AND binds before OR) with copies
     * holding only the selected fields. Values are quoted strings with backslash escapes, or true, false, null and
     * numbers; a quoted value compared with a date field is read as yyyy-MM-dd['T'HH:mm:ss].
     */
    public synchronized QueryResult query(String zoql) throws Exception {
        Tokens q = new Tokens(zoql);
        q.expect("SELECT");
        List<String> fields = new ArrayList<String>();
        do {
            fields.add(q.next());
        } while (q.accept(","));
        q.expect("FROM");
        String type = q.next();
        List<List<String[]>> where = new ArrayList<List<String[]>>();
        if (q.accept("WHERE")) {
            List<String[]> and = new ArrayList<String[]>();
            where.add(and);
            while (true) {
                and.add(new String[] { q.next(), q.next(), q.next() });
                if (q.accept("OR")) {
                    and = new ArrayList<String[]>();
                    where.add(and);
                } else if (!q.accept("AND")) {
                    break;
                }
            }
        }
        int limit = q.accept("LIMIT") ? Integer.parseInt(q.next()) : Integer.MAX_VALUE;
        if (q.hasNext()) {
            throw new Exception("Unexpected '" + q.next() + "' in query");
        }
        List<ZObject> found = new ArrayList<ZObject>();
        for (ZObject obj : records(type)) {
            if (found.size() < limit && matches(obj, where)) {
                found.add(copy(obj, fields));
            }
        }
        return new QueryResult(found.toArray(new ZObject[found.size()]));
    }

    /**
     * Creates the subscription (Active, version 1, starting at its contract effective date) with a rate plan per
     * rate plan data, and the account first when it has no id yet.
     */
    public synchronized String subscribe(SubscribeRequest request) throws Exception {
        SubscriptionData data = request.getSubscriptionData();
        for (RatePlanData ratePlanData : data.getRatePlanData()) {
            find("ProductRatePlan", ratePlanData.getRatePlan().getProductRatePlanId());
        }
        Account account = request.getAccount();
        String accountId = account.getId() == null ? create(account) : find("Account", account.getId()).getId();
        Subscription subscription = (Subscription) copy(data.getSubscription(), data.getSubscription().getFieldNames());
        Calendar start = (Calendar) subscription.getField("ContractEffectiveDate");
        if (start == null) {
            start = Calendar.getInstance();
        }
        subscription.setAccountId(accountId);
        subscription.setField("Status", "Active");
        subscription.setField("Version", 1);
        subscription.setField("SubscriptionStartDate", start);
        String subscriptionId = create(subscription);
        List<InvoiceItem> items = new ArrayList<InvoiceItem>();
        for (RatePlanData ratePlanData : data.getRatePlanData()) {
            newProduct(subscriptionId, ratePlanData, start, true, items);
        }
        SubscribeOptions options = request.getSubscribeOptions();
        if (options != null && Boolean.TRUE.equals(options.getGenerateInvoice()) && !items.isEmpty()) {
            invoice(accountId, items, true);
        }
        return subscriptionId;
    }

    /**
     * Each request is checked in full before it changes anything; in preview mode it changes nothing and only
     * reports the invoice it would raise. A failed request answers its first error.
     */
    public synchronized AmendResult[] amend(AmendRequest[] requests) {
        AmendResult[] results = new AmendResult[requests.length];
        for (int i = 0; i < requests.length; i++) {
            AmendRequest request = requests[i];
            try {
                boolean preview = request.getPreviewOptions() != null
                        && Boolean.TRUE.equals(request.getPreviewOptions().getEnablePreviewMode());
                String accountId = null;
                List<InvoiceItem> items = new ArrayList<InvoiceItem>();
                for (boolean commit : preview ? new boolean[] { false } : new boolean[] { false, true }) {
                    items.clear();
                    for (Amendment amendment : request.getAmendments()) {
                        accountId = amend(amendment, commit, items);
                    }
                }
                if (!preview) {
                    save();
                }
                InvoiceData[] invoices = null;
                if (request.getAmendOptions() != null && Boolean.TRUE.equals(request.getAmendOptions().getGenerateInvoice())
                        && !items.isEmpty()) {
                    // payments are never processed: no payment gateway stands behind this service
                    invoices = new InvoiceData[] { new InvoiceData(invoice(accountId, items, !preview)) };
                }
                results[i] = new AmendResult(true, null, invoices);
            } catch (Exception e) {
                results[i] = new AmendResult(false, new Error[] { new Error(e.getMessage()) }, null);
            }
        }
        return results;
    }

    private String amend(Amendment amendment, boolean commit, List<InvoiceItem> items) throws Exception {
        ZObject subscription = find("Subscription", (String) amendment.getField("SubscriptionId"));
        if (!"Active".equals(subscription.getField("Status"))) {
            throw new Exception("Subscription " + subscription.getId() + " is not active");
        }
        Calendar start = (Calendar) amendment.getField("EffectiveDate");
        if (start == null) {
            start = Calendar.getInstance();
        }
        RatePlanData data = amendment.getRatePlanData();
        String type = (String) amendment.getField("Type");
        if ("NewProduct".equals(type)) {
            newProduct(subscription.getId(), data, start, commit, items);
        } else if ("UpdateProduct".equals(type)) {
            ZObject ratePlan = ratePlanOf(subscription.getId(), data.getRatePlan().getAmendmentSubscriptionRatePlanId());
            for (RatePlanChargeData chargeData : data.getRatePlanChargeData()) {
                RatePlanCharge requested = chargeData.getRatePlanCharge();
                ZObject charge = null;
                for (ZObject c : where("RatePlanCharge", "RatePlanId", ratePlan.getId())) {
                    if (c.getField("ProductRatePlanChargeId").equals(requested.getProductRatePlanChargeId())) {
                        charge = c;
                    }
                }
                if (charge == null) {
                    throw new Exception("Invalid ProductRatePlanChargeId " + requested.getProductRatePlanChargeId());
                }
                BigDecimal added = requested.getQuantity().subtract((BigDecimal) charge.getField("Quantity"));
                bill(find("ProductRatePlanCharge", requested.getProductRatePlanChargeId()), added,
                        (BigDecimal) charge.getField("Price"), start, items);
                if (commit) {
                    charge.setField("Quantity", requested.getQuantity());
                }
            }
        } else if ("RemoveProduct".equals(type)) {
            ZObject ratePlan = ratePlanOf(subscription.getId(), data.getRatePlan().getAmendmentSubscriptionRatePlanId());
            if (commit) {
                records("RatePlanCharge").removeAll(where("RatePlanCharge", "RatePlanId", ratePlan.getId()));
                records("RatePlan").remove(ratePlan);
            }
        } else {
            throw new Exception("Unsupported amendment type " + type);
        }
        if (commit) {
            subscription.setField("Version", (Integer) subscription.getField("Version") + 1);
        }
        return (String) subscription.getField("AccountId");
    }

    /**
     * Adds the product rate plan with all its charges, at the quantity the charge data asks for or else 1, each
     * priced per unit at its first tier.
     */
    private void newProduct(String subscriptionId, RatePlanData data, Calendar start, boolean commit,
            List<InvoiceItem> items) throws Exception {
        ZObject productPlan = find("ProductRatePlan", data.getRatePlan().getProductRatePlanId());
        RatePlan ratePlan = new RatePlan();
        ratePlan.setField("Name", productPlan.getField("Name"));
        ratePlan.setProductRatePlanId(productPlan.getId());
        ratePlan.setField("SubscriptionId", subscriptionId);
        String ratePlanId = commit ? create(ratePlan) : null;
        for (ZObject productCharge : where("ProductRatePlanCharge", "ProductRatePlanId", productPlan.getId())) {
            BigDecimal quantity = BigDecimal.ONE;
            if (data.getRatePlanChargeData() != null) {
                for (RatePlanChargeData chargeData : data.getRatePlanChargeData()) {
                    if (productCharge.getId().equals(chargeData.getRatePlanCharge().getProductRatePlanChargeId())) {
                        quantity = chargeData.getRatePlanCharge().getQuantity();
                    }
                }
            }
            BigDecimal price = BigDecimal.ZERO;
            List<ZObject> tiers = where("ProductRatePlanChargeTier", "ProductRatePlanChargeId", productCharge.getId());
            if (!tiers.isEmpty()) {
                price = (BigDecimal) tiers.get(0).getField("Price");
            }
            RatePlanCharge charge = new RatePlanCharge();
            charge.setField("RatePlanId", ratePlanId);
            charge.setProductRatePlanChargeId(productCharge.getId());
            charge.setField("Name", productCharge.getField("Name"));
            charge.setQuantity(quantity);
            charge.setField("Price", price);
            charge.setField("IsLastSegment", true);
            if (commit) {
                create(charge);
            }
            bill(productCharge, quantity, price, start, items);
        }
    }

    /*
     * One invoice item for one billing period of the charge from start
     */
    private void bill(ZObject productCharge, BigDecimal quantity, BigDecimal price, Calendar start, List<InvoiceItem> items) {
        InvoiceItem item = new InvoiceItem();
        item.setField("ChargeName", productCharge.getField("Name"));
        item.setField("Quantity", quantity);
        item.setField("UnitPrice", price);
        item.setField("ChargeAmount", price.multiply(quantity));
        item.setField("ServiceStartDate", start);
        Calendar end = (Calendar) start.clone();
        String period = (String) productCharge.getField("BillingPeriod");
        if ("Specific Months".equals(period)) {
            end.add(Calendar.MONTH, ((Long) productCharge.getField("SpecificBillingPeriod")).intValue());
        } else {
            end.add(Calendar.MONTH, "Annual".equals(period) ? 12 : "Semi-Annual".equals(period) ? 6 : "Quarter".equals(period) ? 3 : 1);
        }
        item.setField("ServiceEndDate", end);
        items.add(item);
    }

    /*
     * The invoice of the items, unpaid; stored with its items unless only previewed
     */
    private Invoice invoice(String accountId, List<InvoiceItem> items, boolean store) throws Exception {
        BigDecimal amount = BigDecimal.ZERO;
        for (InvoiceItem item : items) {
            amount = amount.add((BigDecimal) item.getField("ChargeAmount"));
        }
        Invoice invoice = new Invoice();
        invoice.setField("AccountId", accountId);
        invoice.setField("Amount", amount);
        invoice.setField("Balance", amount);
        invoice.setField("Status", "Posted");
        if (store) {
            invoice.setField("InvoiceNumber", String.format("INV%08d", ++invoiceCount));
            String invoiceId = create(invoice);
            for (InvoiceItem item : items) {
                item.setField("InvoiceId", invoiceId);
                create(item);
            }
            invoice.setId(invoiceId);
        }
        return invoice;
    }

    private ZObject ratePlanOf(String subscriptionId, String ratePlanId) throws Exception {
        ZObject ratePlan = find("RatePlan", ratePlanId);
        if (!subscriptionId.equals(ratePlan.getField("SubscriptionId"))) {
            throw new Exception("Rate plan " + ratePlanId + " is not part of subscription " + subscriptionId);
        }
        return ratePlan;
    }

    private ZObject find(String type, String id) throws Exception {
        for (ZObject obj : records(type)) {
            if (obj.getId().equals(id)) {
                return obj;
            }
        }
        throw new Exception("Invalid " + type + " Id " + id);
    }

    private List<ZObject> where(String type, String field, Object value) throws Exception {
        List<ZObject> found = new ArrayList<ZObject>();
        for (ZObject obj : records(type)) {
            if (value != null && value.equals(obj.getField(field))) {
                found.add(obj);
            }
        }
        return found;
    }

    private List<ZObject> records(String type) throws Exception {
        objectClass(type);
        List<ZObject> records = store.get(type.toLowerCase());
        if (records == null) {
            records = new ArrayList<ZObject>();
            store.put(type.toLowerCase(), records);
        }
        return records;
    }

    private static Class<?> objectClass(String type) throws Exception {
        try {
            return Class.forName(ZObject.class.getPackage().getName() + "." + type);
        } catch (ClassNotFoundException e) {
            throw new Exception("Invalid object type " + type);
        }
    }

    private static String type(ZObject obj) {
        return obj.getClass().getSimpleName();
    }

    private static ZObject copy(ZObject obj, Collection<String> fields) throws Exception {
        ZObject copy = obj.getClass().getDeclaredConstructor().newInstance();
        for (String field : fields) {
            copy.setField(field, obj.getField(field));
        }
        return copy;
    }

    private static boolean matches(ZObject obj, List<List<String[]>> where) throws Exception {
        if (where.isEmpty()) {
            return true;
        }
        for (List<String[]> and : where) {
            boolean all = true;
            for (String[] condition : and) {
                all = all && compare(obj.getField(condition[0]), condition[1], condition[2]);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    /*
     * A quoted literal keeps its leading quote from the tokenizer
     */
    private static boolean compare(Object value, String op, String literal) throws Exception {
        boolean quoted = literal.startsWith("'");
        String text = quoted ? literal.substring(1) : literal;
        if (!quoted && text.equalsIgnoreCase("null")) {
            return op.equals("=") == (value == null);
        }
        if (value == null) {
            return false;
        }
        int cmp;
        if (value instanceof Calendar) {
            cmp = ((Calendar) value).compareTo(date(text));
        } else if (value instanceof Number) {
            cmp = new BigDecimal(value.toString()).compareTo(new BigDecimal(text));
        } else if (value instanceof Boolean) {
            cmp = value.equals(Boolean.valueOf(text)) ? 0 : 1;
        } else {
            cmp = value.toString().compareTo(text);
        }
        if (op.equals("=")) {
            return cmp == 0;
        } else if (op.equals("!=") || op.equals("<>")) {
            return cmp != 0;
        } else if (op.equals("<")) {
            return cmp < 0;
        } else if (op.equals("<=")) {
            return cmp <= 0;
        } else if (op.equals(">")) {
            return cmp > 0;
        } else if (op.equals(">=")) {
            return cmp >= 0;
        }
        throw new Exception("Invalid operator " + op);
    }

    /*
     * Date literals are read in the service's own time zone, Pacific time
     */
    private static Calendar date(String text) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyy-MM-dd");
        format.setTimeZone(java.util.TimeZone.getTimeZone("America/Los_Angeles"));
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(format.parse(text));
        } catch (ParseException e) {
            throw new Exception("Invalid date " + text);
        }
        return calendar;
    }

    /*
     * Words, operators, commas and quoted strings (kept with their leading quote, escapes resolved)
     */
    private static class Tokens {
        private final List<String> tokens = new ArrayList<String>();
        private int pos = 0;

        Tokens(String s) throws Exception {
            int i = 0;
            while (i < s.length()) {
                char c = s.charAt(i);
                int j = i + 1;
                if (Character.isWhitespace(c)) {
                    i = j;
                    continue;
                } else if (c == '\'') {
                    StringBuilder sb = new StringBuilder("'");
                    while (true) {
                        if (j >= s.length()) {
                            throw new Exception("Unterminated string in query");
                        }
                        char d = s.charAt(j++);
                        if (d == '\\' && j < s.length()) {
                            sb.append(s.charAt(j++));
                        } else if (d == '\'') {
                            break;
                        } else {
                            sb.append(d);
                        }
                    }
                    tokens.add(sb.toString());
                } else if ("<>=!".indexOf(c) >= 0) {
                    if (j < s.length() && "=>".indexOf(s.charAt(j)) >= 0) {
                        j++;
                    }
                    tokens.add(s.substring(i, j));
                } else if (c == ',') {
                    tokens.add(",");
                } else {
                    j = i;
                    while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || "_.-".indexOf(s.charAt(j)) >= 0)) {
                        j++;
                    }
                    if (j == i) {
                        throw new Exception("Unexpected '" + c + "' in query");
                    }
                    tokens.add(s.substring(i, j));
                }
                i = j;
            }
        }

        boolean hasNext() {
            return pos < tokens.size();
        }

        String next() throws Exception {
            if (!hasNext()) {
                throw new Exception("Unexpected end of query");
            }
            return tokens.get(pos++);
        }

        boolean accept(String word) {
            if (hasNext() && tokens.get(pos).equalsIgnoreCase(word)) {
                pos++;
                return true;
            }
            return false;
        }

        void expect(String word) throws Exception {
            if (!accept(word)) {
                throw new Exception("Expected " + word + " in query");
            }
        }
    }
}
