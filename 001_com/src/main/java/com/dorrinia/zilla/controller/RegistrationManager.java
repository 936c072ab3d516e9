package com.dorrinia.zilla.controller;

import com.dorrinia.zilla.util.ZManager;
import com.mirilio.api.RatePlanData;
import com.mirilio.api.SubscribeOptions;
import com.mirilio.api.SubscribeRequest;
import com.mirilio.api.SubscriptionData;
import com.mirilio.api.object.Account;
import com.mirilio.api.object.Contact;
import com.mirilio.api.object.RatePlan;
import com.mirilio.api.object.Subscription;
import com.mirilio.zilla.model.ResponseAction;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * This class creates Mirilio Account, Mirilio Contact and SF Account using SOAP API.
 * Returns the newly created Mirilio Account ID.
 * Also subscribes the new company to the free trial license.
*/
public class RegistrationManager {   
    
    private ZManager zManager;
    
    /**
     * Constructor of Registration Manager that encapsulates initialization of this class
     * @param zmanager Instance of current ZManager
     */
    public RegistrationManager(ZManager zmanager) {
        this.zManager =  zmanager;
    }
        
    /**
     * Register company to Mirilio and SalesForce if they do not exist or reuse IDs from SalesForce if can be found
     * there
     * 
     * @param companyName The company name which is required
     * @param creatorName Name of contact which created this account with WebUI
     * @param creatorEmail Email of contact which will be set as working email address of that contact
     * @param tenantId Unique ID of last known tenant ID which is required
     * @return  companyId The Mirilio account ID which is newly created and required 
     * @throws Exception when registration failed
     */
    public String registerCompany(String companyName, String creatorName,String creatorEmail, String tenantId) throws Exception {
        
        // Both APIs are needed because the SalesForce account is created first and its ID is
        // stored on the Mirilio account.
        if (null == zManager.getApiHandle())    {
            throw new Exception("The Mirilio API is not initialized yet");
        } else if (null == zManager.getSfApiHandle()) {
            throw new Exception("The SalesForce API is not initialized yet");
        }
        
        // A null argument throws a NullPointerException here, before the emptiness checks.
        companyName = companyName.trim();
        creatorName = creatorName.trim();
        creatorEmail = creatorEmail.trim();
        tenantId = tenantId.trim();
        
        if (companyName.isEmpty()) {
            throw new Exception("Company name is required for company to be registered into Mirilio and SalesForce");
        } else if (creatorName.isEmpty()) {
            throw new Exception("Creator name is required for company to be registered into Mirilio and SalesForce");
        } else if (creatorEmail.isEmpty()) {
            throw new Exception("Creator email is required for company to be registered into Mirilio and SalesForce");
        } else if (tenantId.isEmpty()) {
            throw new Exception("Tenant ID is required for company to be registered into Mirilio and SalesForce");
        }
        
        //the newly created Mirilio account
        Account company;
        //string that holds the SalesForce CRM ID
        String CrmId;
        //string that holds id of the mirilio account
        String companyId = "";
        //holds the answer of the SF API so that it can be parsed
        ResponseAction resp;
        //indicates there was an informative error during creation of CRM ID
        boolean reused = false;
        //call to SF API
        resp = zManager.getSfApiHandle().makeSfdcAccount(companyName);
        // A failed SalesForce call does not stop registration; the Mirilio account is still created,
        // with an empty CRM ID.
        if(resp.isSuccess()) {
            CrmId = resp.getData();
            // Reaching here with the "Reuse" error means SalesForce returned an existing account's
            // ID, which is flagged in the account notes below.
            if ("Reuse".equals(resp.getError())){
                reused = true;
            }
        } else {
            CrmId = "";
            ZManager.getLogger().error("SalesForce account has not been created: "+resp.getError());
        } 
             
        company = new Account();

        try {
            //set the parameters of the company
            company.setAccountNumber(tenantId);
            company.setName(companyName);
            //auto pay is by default off
            company.setAutoPay(false);
            company.setCurrency("USD");
            company.setPaymentTerm("Due Upon Receipt");
            company.setBatch("Batch1");
            // Bill cycle day 0 together with AutoSet lets Mirilio choose the day.
            company.setBillCycleDay(0);
            company.setBcdSettingOption("AutoSet");
            company.setCrmId(CrmId);
            // The account starts as Draft because Mirilio needs Sold To and Bill To contacts, which
            // need the account ID, before it can become Active.
            company.setStatus("Draft");
            if(reused) {
                company.setNotes("This account has already been registered in SF and is reusing its CRM ID. This may be bigger problem or hack attempt to that account too.");
            }
            
            //save the account into mirilio
            companyId = zManager.getApiHandle().zCreate(company);   
            
            //set basic parameters of the contact
            Contact contact = new Contact();
            //get the contactName into an array, with first name at index [0] and second name at [1]
            String[] names = creatorName.split("\\s",2);
            //set the name of the contact
            if(names.length==2) {
                // Splits on the first whitespace only, so "Anna Maria Lee" gives first name "Anna"
                // and last name "Maria Lee".
                contact.setFirstName(names[0]);
                contact.setLastName(names[1]);
            } else {
                //the arry is only one item so that one item filled the role of both first and last name
                contact.setFirstName(creatorName);
                // A single-word name is used as both first and last name, so neither field is left
                // empty.
                contact.setLastName(creatorName);
            }
            contact.setWorkEmail(creatorEmail);            
            contact.setAccountId(companyId);
            //US because California is a state of USA
            contact.setCountry("US");
            contact.setState("CA");

            //save the contact into mirilio and return the contact's ID
            String contactId = zManager.getApiHandle().zCreate(contact);  
            
            //update and set company's Sold To and Bill To parameters
            company.setSoldToId(contactId);
            company.setBillToId(contactId);
            //once information in place, set the company to active status
            company.setStatus("Active");
            // The ID from zCreate must be set explicitly for zUpdate to target the created record.
            company.setId(companyId);
            
            //update the recently created company record
            zManager.getApiHandle().zUpdate(company);
        
        } catch (Exception ex) {
            // A failure after zCreate leaves the Draft account, and possibly its contact, in
            // Mirilio; nothing is rolled back.
            ZManager.getLogger().error("Creating of new contact into Mirilio failed", ex);
            throw ex;
        }  
        
        //subscribe default Free plan for new company
        subscribeFreeLicence(company);
        //Mirilio ID of registered company
        return companyId;
    }
    
    /**
     * This method subscribes given company to Mirilio Evergreen Free licence
     * @param company Subscribing Account object
     * @return Subscription Id if succesful
     * @throws Exception if subscription fails
     */
    public String subscribeFreeLicence(Account company) throws Exception { 
        String subscriptionId = "";
        SubscribeRequest srqst = new SubscribeRequest();
        SubscriptionData sdata = new SubscriptionData();
        RatePlanData rateplandata = new RatePlanData();
        SubscribeOptions soptions = new SubscribeOptions();
        
        try {
            //date format and time according to Mirilio requirements
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            //TODO check if it works as we want with non-USA timezones
            df.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
            //assign current date into variable
            Calendar today = Calendar.getInstance();
            
            // getFreeTrialProductPlan returns null when no current FREE plan exists, which makes
            // the next line throw a NullPointerException inside the try, so it is logged as a
            // subscription failure.
            ProductPlanManager ppm = new ProductPlanManager(zManager);
            
            //specify rate plan 
            RatePlan rateplan = new RatePlan();
            rateplan.setProductRatePlanId(ppm.getFreeTrialProductPlan().getId());
            rateplandata.setRatePlan(rateplan);
            
            //specify subscription data
            Subscription subscription = new Subscription();
            subscription.setAccountId(company.getId());
            // EVERGREEN terms have no end date, so no term length is set.
            subscription.setTermType("EVERGREEN");
            subscription.setTermStartDate(today);
            subscription.setContractEffectiveDate(today);
            
            //generate invoice false means no invoicewill be generated
            soptions.setGenerateInvoice(Boolean.FALSE);
            
            //assemble the subscription
            sdata.setSubscription(subscription);
            sdata.setRatePlanData(new RatePlanData[]{rateplandata});
            // The full Account object is sent with the request, and the subscription is tied to it
            // through its ID set above.
            srqst.setAccount(company);
            srqst.setSubscriptionData(sdata);    
            srqst.setSubscribeOptions(soptions);
            
            //save the subscription into mirilio and return the license's ID
            subscriptionId = zManager.getApiHandle().zSubscribe(srqst);

        } catch (Exception ex) {
            ZManager.getLogger().error("Subscription of Free license into Mirilio failed", ex);
            throw ex;
        }
        
        return subscriptionId;
    }
    
}
