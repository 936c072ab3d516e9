/*
 * Answers GET with one line of JavaScript that loads the translation script for a single language.
 * The language comes from the signed-in user's settings, then from the request's preferred locale.
 * It falls back to "en" when neither yields a language supported by the requested module. The
 * module parameter picks the application type, and the guessed client type picks the mobile or
 * standard asset folder.
 */
package com.dorrinia.workspace;

import com.google.inject.Singleton;
import com.dorrinia.workspace.app.ApplicationType;
import com.dorrinia.workspace.app.ClientType;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Locale;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Returns a script that loads the translation for the user's language.
 */
@Singleton
public class TranslationsListServlet extends BaseServlet
{
	
	private final RequestContext context;

	@Inject
	public TranslationsListServlet(RequestContext context) 
	{
		super(true);
		this.context = context;
	}

	@Override
	protected void doGet(final HttpServletRequest request,
            final HttpServletResponse response) throws ServletException, IOException {

        String lang = null;

		try {
			// getSession(false) never creates a session; without one, neither the user's settings
			// nor the browser locale is consulted, so the language ends as "en".
			HttpSession session = request.getSession(false);
			if (session != null)
            {
                User currentUser = context.getCurrentUser();
                String settingsString = currentUser.getSettings();
                if (settingsString != null)
                {
                    JSONObject settings = new JSONObject(settingsString);
                    try
                    {
                        // Settings without a language entry fall through to the browser locale.
                        lang = settings.getString("language");
                    }
                    catch (JSONException ex)
                    {
                        // ignore
                    }
                }
                if (lang == null)
                {
                    // Only the first, most preferred locale is used.
                    Enumeration languageList = request.getLocales();
                    if (languageList != null && languageList.hasMoreElements())
                    {
                        Locale locale = (Locale)languageList.nextElement();
                        lang = locale.getLanguage();
                    }
                }
                
                database.commitTransaction();
			}
		} catch (JSONException ex) {
		}

        String app = request.getParameter("module");
        
        ApplicationType appType;
        
        try
        {
			// A missing module makes toUpperCase throw and an unknown name makes valueOf throw;
			// both fall back to CLIENT.
			appType = ApplicationType.valueOf(app.toUpperCase());
		} catch (Exception ignore)
		{
			appType = ApplicationType.CLIENT;
		}
		
        if (lang == null || !HttpUtils.getSupportedLanguages(appType).contains(lang))
        {
            lang = "en";
        }

        String scriptPath = "";
        String relativePath = "";
		ClientType cl = HttpUtils.guessClient(request);
		relativePath = ClientType.MOBILE.equals(cl) ? "/assets/mobile/translations" : "/assets/translations";
		// For example, language "de" from a mobile client gives /assets/mobile/translations/de.js.
		scriptPath = relativePath + "/" + lang + ".js";

        response.getWriter().write("dorrinia.ws.loadJs('" + scriptPath + "');\n");
    }
}
