/*
 * Loads the client and admin es.js sources and uses the default plural rule.
 */
package com.dorrinia.workspace.translations;

public class Translation_es extends Translator
{
	protected String[] getSourceNames()
	{
		return new String[] { "WEB-INF/translations/client/es.js", "WEB-INF/translations/admin/es.js" };
	}
}
