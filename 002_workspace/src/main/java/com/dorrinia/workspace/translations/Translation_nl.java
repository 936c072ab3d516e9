/*
 * Loads the client and admin nl.js sources and uses the default plural rule.
 */
package com.dorrinia.workspace.translations;

public class Translation_nl extends Translator
{
	protected String[] getSourceNames()
	{
		return new String[] { "WEB-INF/translations/client/nl.js", "WEB-INF/translations/admin/nl.js" };
	}
}
