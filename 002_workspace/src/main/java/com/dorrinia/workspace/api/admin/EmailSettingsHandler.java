/*
 * Sends a test email with SMTP settings given by an administrator, to check that those settings
 * work before they are used. The settings come from the request's "emailSettings" object; when it
 * has no password, the stored one is unscrambled and put in, and then TestMailOptions is built
 * from the object. The subject and body are translated into the requested notification language
 * and sent through MailService. A failed send is classified by its cause chain and rethrown as a
 * WorkspaceServerException with a readable message.
 */
package com.dorrinia.workspace.api.admin;

import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.OSInfo;
import com.dorrinia.workspace.PasswordScrambler;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.login.AdminRole;
import com.dorrinia.workspace.mail.MailOptions;
import com.dorrinia.workspace.mail.MailService;
import com.dorrinia.workspace.mail.options.TestMailOptions;
import com.dorrinia.workspace.translations.NoopTranslator;
import com.dorrinia.workspace.translations.Translator;
import com.dorrinia.workspace.translations.TranslatorFactory;

import javax.inject.Inject;
import javax.mail.AuthenticationFailedException;
import javax.mail.SendFailedException;

import org.apache.commons.mail.EmailException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for API calls related to sending emails.
 * */
public class EmailSettingsHandler extends APIHandler {
    /**
     * Builds and sends the test message; set once at construction.
     */
    private final MailService mailService;
    
    @Inject
    public EmailSettingsHandler(MailService mailService) {
        this.mailService = mailService;
    }
    
    @APICall(method = "EmailSettings.testConnection", adminRole = AdminRole.AUDITOR)
    public void testConnection(JSONObject params) throws JSONException, WorkspaceServerException {
        JSONObject emailSettings = params.getJSONObject("emailSettings");
        
        //load the password from configuration in case it wasn't provided
        if (!emailSettings.has("SmtpPassword")) {
            String pass = configuration.getProperty("Properties", "SmtpPassword");
            if (pass != null) {
                // the stored password goes only to a host that a full administrator tests
                authorizer.checkAdminAuthorizationOfCurrentUser(AdminRole.FULL_ADMIN);
                // The stored value is kept scrambled, so it is unscrambled before going into the
                // settings that TestMailOptions reads.
                pass = PasswordScrambler.unscramblePassword(pass);
                emailSettings.put("SmtpPassword", pass);
            }
        }
        // Built after the password fallback, so the options include a borrowed password.
        MailOptions options = new TestMailOptions(emailSettings, productVersionInfo.getProductName());
        
        String toAddress = emailSettings.optString("ToAddress", "");
        // Without NotificationLanguage the current administrator's language is used.
        String notificationLanguage = emailSettings.optString("NotificationLanguage", getCurrentUser().getAdminLanguage());
        
        // An absent or empty ToAddress both send the message to the logged-in administrator.
        if (toAddress.isEmpty()) {
            //send the mail to logged-in admin
            toAddress = getCurrentUser().getEmailAddress();
        }
        
        try {
            // The message language follows notificationLanguage, which can differ from the
            // administrator's own.
            Translator translator = TranslatorFactory.get(notificationLanguage);
            String subject = translator.ENGINE_TRANSLATE("Test Message From %1", "Email", null, productVersionInfo.getProductName());
            String message = translator.ENGINE_TRANSLATE("This is a test email message sent by %1 at %2", "Email", null, productVersionInfo.getProductName(), OSInfo.getHostName());
            mailService.newMessage(toAddress)
                    .withSubject(subject)
                    .withText(message)
                    .send(options);
        } catch (EmailException ex) {
            Throwable cause = ex.getCause();
            // With no cause there is nothing to classify, so a generic message is thrown.
            if (cause == null) {
                throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, NoopTranslator.ENGINE_TRANSLATE("Connection test failed", "serverMessage"), ex);
            }
            if (cause instanceof AuthenticationFailedException) {
                throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, NoopTranslator.ENGINE_TRANSLATE("Connection test failed: authentication failed", "serverMessage"), ex);
            }
            Throwable nestedCause = null;
            // Only a SendFailedException is searched one level deeper.
            if (cause instanceof SendFailedException) {
                nestedCause = cause.getCause();
            }
            if (nestedCause == null) {
                throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, NoopTranslator.ENGINE_TRANSLATE("Connection test failed: %1", "serverMessage"), ex, cause.getMessage());
            } else {
                // Both messages are joined as "cause (nested)", for example "A (B)" when the cause
                // says A and its nested cause says B.
                throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, NoopTranslator.ENGINE_TRANSLATE("Connection test failed: %1", "serverMessage"), ex,
                        String.format("%s (%s)", cause.getMessage(), nestedCause.getMessage()));
            }
        }
    }
}
