/*
 * A ResourceBundle whose instances read JSON translation sources, which each subclass names, when
 * they are constructed. The files are found through a static ServletContext that setServletContext
 * must supply before any bundle is created. Nothing is served through ResourceBundle's own lookup.
 * Instead, ENGINE_TRANSLATE searches the sources in order by context and message, picks a plural
 * form through the overridable getGrammarCategory, and fills in the %1, %2 placeholders. Errors
 * are logged and return null.
 */
package com.dorrinia.workspace.translations;

import com.google.common.base.Strings;
import com.dorrinia.workspace.logs.LogService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Translator extends ResourceBundle
{
	private static final String PLACEHOLDER_TOKEN = "%";
	private static final String DEFAULT_CONTEXT = "common";
	
	/**
	 * Shared by all instances; the constructor resolves each relative source name against the web
	 * application through it.
	 */
	private static ServletContext servletContext;
	
	public static void setServletContext(ServletContext servletContext)
	{
		Translator.servletContext = servletContext;
	}
	
	public enum GrammarCategory
	{
		/**
		 * Each label is the JSON key that holds that plural form inside a plural entry.
		 */
		SINGULAR("k_singular"),
		DUAL("k_dual"),
		PLURAL("k_plural");

		private String label;

		private GrammarCategory(String label)
		{
			this.label = label;
		}

		@Override
		public String toString()
		{
			return label;
		}
	}
	
	/**
	 * Default rule: exactly 1 is SINGULAR, everything else, 0 included, is PLURAL; language
	 * subclasses override it.
	 */
	protected GrammarCategory getGrammarCategory(int amount)
	{
		if (amount == 1)
			return GrammarCategory.SINGULAR;
		else
			return GrammarCategory.PLURAL;
	}
	
	protected abstract String[] getSourceNames();
	
	/**
	 * Holds one JSONObject for each source that loaded, in getSourceNames order; during lookup an
	 * earlier source takes precedence over a later one.
	 */
	private List<JSONObject> lookupArrays = new ArrayList<JSONObject>();
	
	public Translator()
	{
		String[] sourceNames = getSourceNames();
		for (String sourceName : sourceNames)
		{
			try {
				File transFile = new File(servletContext.getRealPath(sourceName));
				Reader reader = new InputStreamReader(new FileInputStream(transFile), "UTF-8");

				BufferedReader br = new BufferedReader(reader);

				StringBuilder sb = new StringBuilder();
				String line;
				// Lines are joined without separators, so line breaks vanish from the text.
				// Everything before the first "{", such as a script assignment prefix, is then cut
				// away.
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}

				// strip everything before the JSON object
				int jsonStart = sb.indexOf("{");
				sb.delete(0, jsonStart);

				lookupArrays.add(new JSONObject(sb.toString()));
			} catch (Exception ex) {
				// A source that fails to load is logged and skipped, and the remaining sources
				// still load.
				LogService.mainLogger().error("Translator error: error getting translation resource " + sourceName, ex);

			}
		}
	}
	
	/**
	 * Entries are not exposed through ResourceBundle keys or getObject; translations are read only
	 * through ENGINE_TRANSLATE.
	 */
	public Enumeration<String> getKeys()
	{
		return null;
	}
	
	@Override
	protected Object handleGetObject(String string)
	{
		return null;
	}
	
	public String ENGINE_TRANSLATE(String message, String context) {
		return ENGINE_TRANSLATE(message, context, null);
	}
	
	/**
	 * pluralityBy chooses the plural form when the entry is a JSON object. options fill %1, %2 and
	 * so on by position. An empty or null message comes back unchanged.
	 */
	public String ENGINE_TRANSLATE(String message, String context, Integer pluralityBy, Object... options) {
		if (Strings.isNullOrEmpty(message))
			return message;
		
		if (context == null)
			context = DEFAULT_CONTEXT;

		// If no source has the message under the context, the message text itself is used as the
		// translation.
		Object translationObj = message; // we start by default translation as the defined message
		String translatedString = null;
		
		for (JSONObject lookup : lookupArrays)
		{
			if (!lookup.has(context))
				continue;

			try {
				// Plural entries are JSON objects and are taken as they are; other entries are
				// read as strings.
				Object entry = lookup.getJSONObject(context).get(message);
				if (entry instanceof JSONObject)
				{
					translationObj = entry;
					break;
				}
				translatedString = lookup.getJSONObject(context).getString(message);
			} catch (JSONException ex) {
				// message is not translated in this lookup
			}
			if (translatedString != null)
			{
				translationObj = translatedString;
				break;
			}
		}

		boolean pluralityDefined = pluralityBy != null;
		boolean pluralityRequired = translationObj instanceof JSONObject;

		// A plural entry needs a count to choose its form, so without one the result is null.
		if (pluralityRequired && !pluralityDefined)
		{
			// plurality is required but not defined...
			logError("plurality required", context, message);
			return null;
		}

		if (pluralityRequired && pluralityDefined)
		{
			GrammarCategory gc = getGrammarCategory(pluralityBy);
			// optString gives null when the entry lacks the label for the chosen category, for
			// example no k_dual key.
			translationObj = ((JSONObject) translationObj).optString(gc.toString(), null);

			if (translationObj == null)
			{
				logError(gc.toString() + " not defined", context, message);
				return null;
			}
		}

		StringBuilder k_translation = new StringBuilder((String) translationObj);
		boolean k_placeholdersRequired = k_translation.indexOf(PLACEHOLDER_TOKEN) != -1;
		// With no extra arguments, options is an empty array rather than null. So this check fires
		// only for an explicit null array, and an empty array leaves the % markers in place.
		boolean k_placeholdersDefined = options != null;

		if (k_placeholdersRequired && !k_placeholdersDefined)
		{
			logError("parameters required", context, message);
			return null;
		}
		
		if (k_placeholdersRequired && k_placeholdersDefined)
		{
			for (int k_i = 0; k_i < options.length; k_i++)
			{
				// Example: text "%1 of %2" with options ("a", 3) becomes "a of 3". Only the first
				// occurrence of each placeholder is replaced, and a null option becomes an empty
				// string.
				String placeHolder = PLACEHOLDER_TOKEN + (k_i + 1);
				int start = k_translation.indexOf(placeHolder);
				if (start != -1)
				{
					int end = placeHolder.length() + start;
					k_translation.replace(start, end, options[k_i] == null ? "" : options[k_i].toString());
				}
			}
		}
		
		return k_translation.toString();
	}
	
	private static void logError(String reason, String context, String message)
	{
		// The three values fill the {} markers of the message in order.
		LogService.mainLogger().error("Translator error: {} (context={}, message={})", new Object[] { reason, context, message });
	}
}
